/*
 * Keeps native-push pairing state in the private preference file zenlenix_native_push and starts
 * provider registration. savePendingPairing saves a pairing code with a timestamp;
 * isPairingPending accepts it for 24 hours; saveDeviceSecret replaces it with a device secret, or
 * clearPendingPairing drops it. startPushRegistration reads the pending code and tries the FCM
 * path or the HMS path, and FCM falls back to HMS on a runtime error. saveProvider records the
 * provider and installation id and enqueues the sync worker, and loadConfig reads everything back
 * as one snapshot.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.NativePushSyncWorker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * نگهداری کد جفت‌سازی، رمز دستگاه و شناسهٔ ارائه‌دهنده در SharedPreferences
 * و ثبت اعلان‌ها با FCM یا HMS.
 */
public abstract class PushSupport {
    public static final long SYNC_INTERVAL_MS = TimeUnit.HOURS.toMillis(24);
    public static final long PAIRING_TIMEOUT_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * Allows letters, digits, underscore and hyphen, 32 to 128 characters, so a 31-character code
     * fails. The same pattern also gates device secrets in saveDeviceSecret.
     */
    public static final Pattern PAIRING_CODE_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{32,128}$");
    public static final SecureRandom random = new SecureRandom();
    /**
     * A single worker thread means that HMS BackgroundTask jobs from tryHmsRegistration run one
     * after another.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));

    /**
     * Blank means empty after trimming: "  " gives null, while " a " is returned as is, untrimmed.
     */
    public static String nonBlankOrNull(final String value) {
        return value == null || value.trim().isEmpty() ? null : value;
    }

    public static void clearDeviceSecret(final Context context) {
        PushSupport.getPrefs(context)
                .edit()
                .remove("device_secret")
                .putLong("last_sync_at", System.currentTimeMillis())
                .apply();
    }

    /**
     * Clears only when the given code is still the stored one, so an older flow cannot erase a
     * newer pending code; a null code changes nothing.
     */
    public static void clearPendingPairing(final Context context, final String code) {
        final SharedPreferences prefs = PushSupport.getPrefs(context);
        if (code == null || !code.equals(prefs.getString("pending_pairing_code", null))) return;
        prefs.edit()
                .remove("pending_pairing_code")
                .remove("pending_pairing_created_at")
                .apply();
    }

    public static long getAppVersionCode(final LauncherActivity activity) {
        try {
            final PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (final PackageManager.NameNotFoundException ignored) {
            // -1 signals that the package lookup failed.
            return -1L;
        }
    }

    /**
     * True only when the code matches the stored one and its timestamp is recent. Saved at t and
     * checked at t+23h, it gives true; at exactly t+24h the age equals PAIRING_TIMEOUT_MS and it
     * gives false. A missing timestamp (0) or a clock moved back (negative age) also gives false.
     */
    public static boolean isPairingPending(final Context context, final String code) {
        if (!PushSupport.isValidPairingCode(code)) return false;
        final SharedPreferences prefs = PushSupport.getPrefs(context);
        if (!code.equals(prefs.getString("pending_pairing_code", null))) return false;
        final long createdAt = prefs.getLong("pending_pairing_created_at", 0L);
        final long age = System.currentTimeMillis() - createdAt;
        return createdAt > 0L
                && age >= 0
                && age < PAIRING_TIMEOUT_MS;
    }

    public static boolean isValidPairingCode(final String code) {
        return code != null && PAIRING_CODE_PATTERN.matcher(code).matches();
    }

    /**
     * Unknown providers and blank ids return without storing or scheduling, and a null
     * installationId throws NullPointerException at trim. A sync is scheduled only after a
     * successful store.
     */
    public static void saveProvider(final Context context, final String provider, final String installationId) {
        if (!"fcm".equals(provider) && !"hms".equals(provider)) return;
        if (installationId.trim().isEmpty()) return;
        PushSupport.getPrefs(context)
                .edit()
                .putString("provider", provider)
                .putString("installation_id", installationId)
                .apply();
        schedulePushSync(context);
    }

    public static SharedPreferences getPrefs(final Context context) {
        // Mode 0 is MODE_PRIVATE. Going through the application context gives every caller the
        // same file, whatever Context it passes.
        return context.getApplicationContext().getSharedPreferences("zenlenix_native_push", 0);
    }

    /**
     * Builds a request for NativePushSyncWorker that requires a CONNECTED network and uses
     * exponential backoff, then enqueues it under the unique name zenlenix-native-push-sync.
     */
    public static void schedulePushSync(final Context context) {
        final Object networkRequestDefaults = X.e_2.b;
        final LinkedHashSet triggers = new LinkedHashSet<>();
        final O.D_2 networkType = O.D_2.CONNECTED;
        final X.e_2 networkRequest = new X.e_2(null);
        final Set contentTriggers = Build.VERSION.SDK_INT >= 24 ? g2.g_2.N(triggers) : g2.q_2.a;
        final O.e_2 constraints = new O.e_2(networkRequest, networkType, false, false, false, false, -1L, -1L, contentTriggers);
        final O.E_2 requestBuilder = new O.E_2(NativePushSyncWorker.class);
        ((W.p_2) requestBuilder.c).j = constraints;
        final O.a_2 backoffPolicy = O.a_2.EXPONENTIAL;
        final TimeUnit unit = TimeUnit.SECONDS;
        s2.h_2.e(unit, "timeUnit");
        requestBuilder.a = true;
        final W.p_2 workSpec = (W.p_2) requestBuilder.c;
        workSpec.l = backoffPolicy;
        // 30 s is 30,000 ms, inside the 10,000 to 18,000,000 ms range, so neither warning fires
        // and the clamp leaves the value unchanged.
        final long backoffMillis = unit.toMillis(30L);
        final String logTag = W.p_2.z;
        if (backoffMillis > 18000000L) {
            O.C_2.e().h(logTag, "Backoff delay duration exceeds maximum value");
        }
        if (backoffMillis < 10000L) {
            O.C_2.e().h(logTag, "Backoff delay duration less than minimum value");
        }
        // تأخیر بین ۱۰ ثانیه و ۵ ساعت محدود می‌شود
        workSpec.m = O.M_2.e(backoffMillis, 10000L, 18000000L);
        final O.F_2 request = requestBuilder.a();
        final Context applicationContext = context.getApplicationContext();
        s2.h_2.e(applicationContext, "context");
        final P.x_2 workManager = P.x_2.B(applicationContext);
        // With APPEND_OR_REPLACE and a fixed unique name, repeated calls from saveProvider are
        // attached to the same named work instead of creating unrelated entries.
        final O.o_2 existingWorkPolicy = O.o_2.APPEND_OR_REPLACE;
        final List requests = J2.b_2.w(request);
        new P.q_2(workManager, "zenlenix-native-push-sync", existingWorkPolicy, requests).A();
    }

    /**
     * A new valid code overwrites any earlier one and restarts its 24-hour window, while invalid
     * codes are ignored. The method names the same file that getPrefs opens.
     */
    public static void savePendingPairing(final Activity activity, final String code) {
        if (!PushSupport.isValidPairingCode(code)) return;
        activity.getApplicationContext()
                .getSharedPreferences("zenlenix_native_push", 0)
                .edit()
                .putString("pending_pairing_code", code)
                .putLong("pending_pairing_created_at", System.currentTimeMillis())
                .apply();
    }

    /**
     * In the snapshot, blank strings become null, a missing or unknown provider becomes fcm, and
     * last_sync_at is 0 when it was never written.
     */
    public static push.PushState loadConfig(final Context context) {
        final SharedPreferences prefs = PushSupport.getPrefs(context);
        String provider = PushSupport.nonBlankOrNull(prefs.getString("provider", null));
        if (!"fcm".equals(provider) && !"hms".equals(provider)) provider = "fcm";

        return new push.PushState(
                PushSupport.nonBlankOrNull(prefs.getString("pending_pairing_code", null)),
                PushSupport.nonBlankOrNull(prefs.getString("device_secret", null)),
                provider,
                PushSupport.nonBlankOrNull(prefs.getString("installation_id", null)),
                prefs.getLong("last_sync_at", 0L)
        );
    }

    /**
     * Gets the FirebaseMessaging instance under the class lock, submits work to the instance's
     * executor and registers two P.r instances, built from the context, on the resulting task. It
     * returns true once they are registered, before any token arrives; any RuntimeException on the
     * way falls back to tryHmsRegistration.
     */
    public static boolean tryFcmRegistration(final Context context) {
        try {
            final h1.A_2 messagingStore = FirebaseMessaging.m;
            final FirebaseMessaging fm;
            synchronized (FirebaseMessaging.class) {
                fm = FirebaseMessaging.getInstance(M0.g_2.b());
            }
            fm.g();
            if (!fm.d.d()) {
                A0.b_2.l(new IllegalStateException("API disabled. Please enable it by adding {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} to your app's manifest."));
            } else {
                final K0.h_2 idSource = new K0.h_2();
                fm.g.execute(new h1.n_2(fm, idSource, 0));
            }
            final K0.o_2 tokenTask;
            if (fm.d.d()) {
                tokenTask = A0.b_2.l(new IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."));
            } else {
                final K0.h_2 tokenSource = new K0.h_2();
                fm.g.execute(new h1.n_2(fm, tokenSource, 1));
                tokenTask = tokenSource.a;
            }
            final P.r successListener = new P.r(context);
            final K0.n_2 callbackExecutor = K0.i_2.a;
            tokenTask.c(callbackExecutor, successListener);
            tokenTask.b(callbackExecutor, new P.r(context));
            return true;
        } catch (final RuntimeException ignored) {
            return tryHmsRegistration(context);
        }
    }

    /**
     * Returns true only when the availability check returns 0 and a non-blank client/app_id is
     * read; true then means the BackgroundTask was queued on the single-thread executor, not that
     * it finished. A RuntimeException in either lookup yields false.
     */
    public static boolean tryHmsRegistration(final Context context) {
        boolean hmsAvailable = false;
        try {
            hmsAvailable = HuaweiApiAvailability.getInstance()
                    .isHuaweiMobileServicesAvailable(context) == 0;
        } catch (final RuntimeException ignored) {
        }
        if (!hmsAvailable) return false;
        final String appId;
        try {
            appId = ((n1.c_2) m1.a_2.d(context)).b("client/app_id");
        } catch (final RuntimeException ignored) {
            return false;
        }
        if (appId == null || appId.trim().isEmpty()) return false;
        executor.execute(new BackgroundTask(context, appId));
        return true;
    }

    /**
     * Needs a valid pending code and a passing a.a_2.E check. When the availability lookup returns
     * 0, the FCM path runs, which may itself fall back to HMS; otherwise, or when the lookup
     * throws, HMS is tried directly.
     */
    public static boolean startPushRegistration(final ContextWrapper activity) {
        final String code = PushSupport.nonBlankOrNull(
                activity.getApplicationContext()
                        .getSharedPreferences("zenlenix_native_push", 0)
                        .getString("pending_pairing_code", null)
        );
        if (PushSupport.isValidPairingCode(code) == false) return false;
        if (!a.a_2.E(activity)) return false;

        final Context context = activity.getApplicationContext();
        boolean playServicesAvailable;
        try {
            playServicesAvailable = r0.d_2.d.b(context, r0.e_2.a) == 0;
        } catch (final RuntimeException ignored) {
            playServicesAvailable = false;
        }
        if (playServicesAvailable) {
            return tryFcmRegistration(context);
        }
        return tryHmsRegistration(context);
    }

    /**
     * The secret must match the pairing-code pattern, and it is stored only if code is still the
     * pending one. A single apply swaps the pending code for the secret and stamps last_sync_at. A
     * null code throws NullPointerException at equals.
     */
    public static void saveDeviceSecret(final Context context, final String code, final String deviceSecret) {
        if (!PushSupport.isValidPairingCode(deviceSecret)) return;
        final SharedPreferences prefs = PushSupport.getPrefs(context);
        if (!code.equals(prefs.getString("pending_pairing_code", null))) return;
        prefs.edit()
                .putString("device_secret", deviceSecret)
                .remove("pending_pairing_code")
                .remove("pending_pairing_created_at")
                .putLong("last_sync_at", System.currentTimeMillis())
                .apply();
    }

}
