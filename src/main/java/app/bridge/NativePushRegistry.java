/*
 * Keeps push-registration state in one private SharedPreferences file: a short-lived pairing code,
 * the device secret that replaces it, the push provider and its installation id, and sign-out and
 * sync timestamps. A pairing code is created or reused, then checked against the stored one and
 * swapped for a device secret by completePairing. signOut drops the pending code and, when a valid
 * secret is stored, queues unregister work. tryRegister proceeds only while a valid pending code
 * exists and notifications may be posted, then asks Firebase or HMS for a token asynchronously;
 * saveInstallation stores the resulting id and queues sync work. Every method is static and shares
 * the preferences file, the random source and a single-thread executor.
 */
package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.NativePushSyncWorker;
import ai.zenlenix.app.NativePushUnregisterWorker;
import ai.zenlenix.support.NamedThreadFactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import listeners.RegistrationCallback;
import model.PushConfig;

public abstract class NativePushRegistry {
    private static final String DEFAULT_PROVIDER = "fcm";
    public static final long ONE_DAY_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * Pairing codes older than this are treated as expired by both getOrCreatePairingCode and
     * isPairingCodeValid.
     */
    public static final long PENDING_PAIRING_TTL_MS = TimeUnit.HOURS.toMillis(24);
    public static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * HMS token prefetches run here one at a time, in the order they are submitted.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    /**
     * Both pairing codes and device secrets must match this: 32 to 128 letters, digits,
     * underscores or hyphens, which is the URL-safe Base64 alphabet without padding.
     */
    public static final Pattern SECRET_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{32,128}$");

    public static void clearDeviceSecret(final Context context) {
        final SharedPreferences preferences = preferences(context);
        // Stamping last_sync_at in the same edit records when the secret was dropped; apply writes
        // to disk asynchronously.
        preferences.edit().remove("device_secret")
            .putLong("last_sync_at", System.currentTimeMillis())
            .apply();
    }

    public static String getOrCreatePairingCode(final Context context) {
        final SharedPreferences preferences = preferences(context);

        final String existingCode = blankToNull(preferences.getString("pending_pairing_code", null));
        final long existingCreatedAt = preferences.getLong("pending_pairing_created_at", 0L);
        final long currentAge = System.currentTimeMillis() - existingCreatedAt;
        // The age check rejects creation times in the future, such as after the clock is set back,
        // as well as expired codes; a code created 25 hours ago has an age over the 24-hour limit
        // and is replaced.
        if (isValidCodeFormat(existingCode) && existingCreatedAt > 0L && currentAge >= 0L && currentAge < PENDING_PAIRING_TTL_MS) {
            return existingCode;
        }

        final byte[] randomBytes = new byte[32];
        SECURE_RANDOM.nextBytes(randomBytes);
        // 32 bytes encode to 43 characters without padding, inside the 32–128 range, so
        // savePendingPairingCode accepts the code and also restarts its creation time.
        final String code = Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        savePendingPairingCode(context, code);
        return code;
    }

    public static boolean isPairingCodeValid(final Context context, final String pairingCode) {
        if (!isValidCodeFormat(pairingCode)) {
            return false;
        }

        final SharedPreferences preferences = preferences(context);
        // Only the single stored code is accepted; if nothing is stored, equals sees null and
        // returns false.
        if (!pairingCode.equals(preferences.getString("pending_pairing_code", null))) {
            return false;
        }

        final long createdAt = preferences.getLong("pending_pairing_created_at", 0L);
        final long age = System.currentTimeMillis() - createdAt;
        return createdAt > 0L && age >= 0L && age < PENDING_PAIRING_TTL_MS;
    }

    public static void completePairing(final Context context, final String pairingCode, final String deviceSecret) {
        if (!isValidCodeFormat(deviceSecret)) {
            return;
        }

        final SharedPreferences preferences = preferences(context);
        // The code is matched by equality only; its age is not checked again here.
        if (!pairingCode.equals(preferences.getString("pending_pairing_code", null))) {
            return;
        }

        // Removing the pending code means it cannot complete pairing a second time, and clearing
        // signed_out marks the device as paired again.
        preferences.edit()
            .putString("device_secret", deviceSecret)
            .remove("pending_pairing_code")
            .remove("pending_pairing_created_at")
            .remove("signed_out")
            .putLong("last_sync_at", System.currentTimeMillis())
            .apply();
    }

    public static void clearPendingPairingCode(final Context context, final String pairingCode) {
        final SharedPreferences preferences = preferences(context);
        // Clearing only on an exact match leaves alone any newer code created since the caller got
        // theirs; a null code changes nothing.
        if (pairingCode != null && pairingCode.equals(preferences.getString("pending_pairing_code", null))) {
            preferences.edit()
                .remove("pending_pairing_code")
                .remove("pending_pairing_created_at")
                .apply();
        }
    }

    public static void signOut(final Context context) {
        final SharedPreferences preferences = preferences(context);

        final String deviceSecret = blankToNull(preferences.getString("device_secret", null));
        // The secret is read before the edit, and this edit does not remove device_secret.
        final boolean hadDeviceSecret = isValidCodeFormat(deviceSecret);
        preferences.edit()
            .remove("pending_pairing_code")
            .remove("pending_pairing_created_at")
            .putBoolean("signed_out", true)
            .putLong("signed_out_at", System.currentTimeMillis())
            .apply();

        // Without a valid secret there is nothing to unregister, so only the local flags change.
        if (!hadDeviceSecret) {
            return;
        }

        final Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NativePushUnregisterWorker.class)
            .setConstraints(constraints)
            .build();
        // With KEEP, if unregister work under this name is still pending or running, this new
        // request is dropped.
        WorkManager.getInstance(context.getApplicationContext())
            .enqueueUniqueWork("zenlenix-native-push-unregister", ExistingWorkPolicy.KEEP, request);
    }

    public static void saveInstallation(final Context context, final String provider, final String installationId) {
        // Only "fcm" and "hms" are stored; any other provider is ignored without error.
        if (!DEFAULT_PROVIDER.equals(provider) && !"hms".equals(provider)) {
            return;
        }
        if (installationId.trim().isEmpty()) {
            return;
        }
        preferences(context).edit()
            .putString("provider", provider)
            .putString("installation_id", installationId)
            .apply();
        // Sync work is queued after every accepted save.
        enqueueSyncWork(context);
    }

    public static PushConfig loadPushConfig(final Context context) {
        final SharedPreferences preferences = preferences(context);
        // Blank strings read back as null, and a missing or unknown provider reads back as "fcm".
        return new PushConfig(
            blankToNull(preferences.getString("pending_pairing_code", null)),
            blankToNull(preferences.getString("device_secret", null)),
            normalizeProvider(blankToNull(preferences.getString("provider", null))),
            blankToNull(preferences.getString("installation_id", null)),
            preferences.getLong("last_sync_at", 0L)
        );
    }

    public static long getAppVersionCode(final LauncherActivity activity) {
        try {
            final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists only from API 28, so older devices use the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        // Reached only when the package lookup throws NameNotFoundException.
        return -1L;
    }

    public static boolean tryRegister(final Context context) {
        final String pendingPairingCode = blankToNull(preferences(context).getString("pending_pairing_code", null));
        // Registration needs a valid pending pairing code and a passing canPostNotifications
        // check; otherwise nothing is requested.
        if (!isValidCodeFormat(pendingPairingCode) || !PushUtils.canPostNotifications(context)) {
            return false;
        }

        final Context appContext = context.getApplicationContext();
        // Prefer FCM when Google Play services are usable, otherwise fall back to HMS.
        boolean playServicesAvailable;
        try {
            // A RuntimeException from the availability check counts as unavailable and sends the
            // call to HMS.
            playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS;
        } catch (RuntimeException ignored) {
            playServicesAvailable = false;
        }
        if (playServicesAvailable) {
            return registerFirebaseInstallation(appContext);
        }
        return registerHmsInstallation(appContext);
    }

    public static boolean registerFirebaseInstallation(final Context context) {
        try {
            final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // The token arrives asynchronously, and both success and failure go to a
            // RegistrationCallback on the main thread, so returning true means only that the
            // request was started.
            Task<String> installationIdTask = messaging.getToken();

            installationIdTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new RegistrationCallback(context));
            installationIdTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new RegistrationCallback(context));
            return true;
        } catch (RuntimeException ignored) {
            // If FirebaseMessaging throws synchronously, registration falls back to HMS.
            return registerHmsInstallation(context);
        }
    }

    public static boolean registerHmsInstallation(final Context context) {
        boolean hmsAvailable;
        try {
            hmsAvailable = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS;
        } catch (RuntimeException ignored) {
            hmsAvailable = false;
        }
        if (!hmsAvailable) {
            return false;
        }

        final String appId;
        try {
            // The HMS app id comes from the AGConnect config; a thrown exception, a null id or a
            // blank id returns false without scheduling work.
            appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
        } catch (RuntimeException ignored) {
            return false;
        }
        if (appId == null || appId.trim().isEmpty()) {
            return false;
        }
        // The prefetch runs off the caller's thread on EXECUTOR, so true means only that it was
        // queued.
        EXECUTOR.execute(new PrefetchTask(context, appId));
        return true;
    }

    private static String normalizeProvider(final String provider) {
        // For example, null or "apns" becomes "fcm", while "hms" is kept.
        return DEFAULT_PROVIDER.equals(provider) || "hms".equals(provider) ? provider : DEFAULT_PROVIDER;
    }

    public static boolean isValidCodeFormat(final String value) {
        return value != null && SECRET_PATTERN.matcher(value).matches();
    }

    public static void savePendingPairingCode(final Context context, final String pairingCode) {
        if (!isValidCodeFormat(pairingCode)) {
            return;
        }
        preferences(context).edit()
            .putString("pending_pairing_code", pairingCode)
            .putLong("pending_pairing_created_at", System.currentTimeMillis())
            .apply();
    }

    public static SharedPreferences preferences(final Context context) {
        // Using the application context means any Context passed in reaches the same file.
        return context.getApplicationContext().getSharedPreferences("zenlenix_native_push", Context.MODE_PRIVATE);
    }

    public static String blankToNull(final String value) {
        // Whitespace-only becomes null, so "  " gives null, while " a " is returned untrimmed.
        return value == null || value.trim().isEmpty() ? null : value;
    }

    public static void enqueueSyncWork(final Context context) {
        final Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NativePushSyncWorker.class)
            .setConstraints(constraints)
            .build();
        WorkManager.getInstance(context.getApplicationContext())
            .enqueueUniqueWork("zenlenix-native-push-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

}
