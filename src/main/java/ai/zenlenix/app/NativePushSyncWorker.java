/*
 * Runs under WorkManager to sync this install with the push API. doWork loads PushConfig: with a
 * pairing code pending it posts to the complete endpoint and stores the returned device secret;
 * otherwise, if a secret is stored and the user is not signed out, it posts to the refresh
 * endpoint and records last_sync_at. Both paths note the start time and compare it with
 * signed_out_at afterwards, so a sign-out during the request wins. postJson and readBody are
 * static so the unregister worker reuses them.
 */
package ai.zenlenix.app;

import model.PushConfig;

import http.HttpResult;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.bridge.GeneralUtils;
import app.bridge.NativePushRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Completes a pending pairing or refreshes a paired device with the push API. IOException and
 * statuses 408, 425, 429 and 5xx return Result.retry(). Other failures return Result.failure().
 */
public final class NativePushSyncWorker extends Worker {
    public NativePushSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns the status and a body of up to 16384 characters; IOException from connecting or
     * writing goes to the caller, and disconnect runs in every case. For example, a base ending in
     * "//" loses both slashes before path is appended.
     */
    public static HttpResult postJson(Context context, String path, JSONObject body) throws IOException {
        // Base URL of the push API, without trailing slashes.
        String baseUrl = context.getString(R.string.push_api_base_url).replaceAll("/+$", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(GeneralUtils.concat(baseUrl, path)).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Sends a Content-Length header instead of buffering; it must be set before
            // getOutputStream is called.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(bytes);
            }
            int responseCode = connection.getResponseCode();
            // Status 2xx and 3xx read the normal stream, others the error stream, which can be
            // null; readBody then returns "".
            InputStream stream = responseCode >= 200 && responseCode < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            return new HttpResult(responseCode, readBody(stream));
        } finally {
            connection.disconnect();
        }
    }

    // Reads at most 16384 characters of the response.
    public static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[1024];
            while (true) {
                int read = reader.read(buffer);
                // Once 16384 characters are held, the loop still reads one more chunk, then stops
                // without keeping it.
                if (read == -1 || builder.length() >= 16384) {
                    break;
                }
                // Trims the last chunk to the cap: with 16000 held and 1024 read, only 384 are
                // appended.
                builder.append(buffer, 0, Math.min(read, 16384 - builder.length()));
            }
        }
        return builder.toString();
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        PushConfig config = NativePushRegistry.loadPushConfig(context);
        String installationId = config.installationId;
        // With no installation id there is nothing to sync, so success ends the work without a
        // retry.
        if (installationId == null) return Result.success();
        String provider = config.provider;
        String deviceSecret = config.deviceSecret;

        String pairingCode = config.pairingCode;
        if (pairingCode != null) {
            // Taken before the request so a sign-out recorded while it runs can be detected
            // afterwards.
            long syncStartedAtMs = System.currentTimeMillis();
            try {
                JSONObject body = new JSONObject()
                    .put("pairing_code", pairingCode)
                    .put("provider", provider)
                    .put("installation_id", installationId);
                // A secret already held is sent along, so pairing again from a registered device
                // includes it.
                if (deviceSecret != null) body.put("device_secret", deviceSecret);
                HttpResult response = postJson(context, "/push/android/complete", body);
                int statusCode = response.statusCode;
                if (statusCode >= 200 && statusCode < 300) {
                    // A body that is not JSON throws, and the generic catch below turns that into
                    // failure.
                    JSONObject data = new JSONObject(response.body);
                    String nextDeviceSecret = data.optString("device_secret", "");
                    // A missing secret gives "" from optString, which fails the format check and
                    // leads to a retry.
                    if (!NativePushRegistry.isValidCodeFormat(nextDeviceSecret)) return Result.retry();
                    long signOutAtMs = NativePushRegistry.preferences(context).getLong("signed_out_at", 0L);
                    // The user signed out while the request was in flight.
                    boolean signedOutAfterRequest = signOutAtMs != 0L && syncStartedAtMs < signOutAtMs;
                    // For example, a start at 1000 and signed_out_at 1500 means the sign-out came
                    // later, so the secret is not stored; 0 means no sign-out was recorded.
                    if (signedOutAfterRequest) {
                        NativePushRegistry.signOut(context);
                    } else {
                        NativePushRegistry.completePairing(context, pairingCode, nextDeviceSecret);
                    }
                    return Result.success();
                }
                // 408 is HTTP_CLIENT_TIMEOUT; these statuses are treated as transient.
                if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || statusCode == 425 || statusCode == 429 || statusCode >= 500) {
                    return Result.retry();
                }
                // Runs with attempt count 0 to 4 return retry. The sixth run ends with success and does
                // not clear the code.
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND && NativePushRegistry.isPairingCodeValid(context, pairingCode)) {
                    if (getRunAttemptCount() < 5) {
                        return Result.retry();
                    }
                    return Result.success();
                }
                // Any other non-2xx status drops the pending code that was sent and ends without
                // retry.
                NativePushRegistry.clearPendingPairingCode(context, pairingCode);
                return Result.failure();
            } catch (IOException error) {
                return Result.retry();
            } catch (Exception ignored) {
                return Result.failure();
            }
        }

        // Reached only when no pairing code is pending; a device with no secret or a signed-out
        // user has nothing to refresh.
        if (deviceSecret == null || NativePushRegistry.preferences(context).getBoolean("signed_out", false)) {
            return Result.success();
        }

        long syncStartedAtMs = System.currentTimeMillis();
        try {
            JSONObject body = new JSONObject()
                .put("device_secret", deviceSecret)
                .put("provider", provider)
                .put("installation_id", installationId);
            HttpResult response = postJson(context, "/push/android/refresh", body);
            int statusCode = response.statusCode;
            if (statusCode >= 200 && statusCode < 300) {
                // Written only on 2xx. Application compares this against ONE_DAY_MS before
                // scheduling.
                context.getApplicationContext().getSharedPreferences("zenlenix_native_push", Context.MODE_PRIVATE).edit()
                    .putLong("last_sync_at", System.currentTimeMillis())
                    .apply();
                long signOutAtMs = NativePushRegistry.preferences(context).getLong("signed_out_at", 0L);
                // The user signed out while the request was in flight.
                boolean signedOutAfterRequest = signOutAtMs != 0L && syncStartedAtMs < signOutAtMs;
                if (signedOutAfterRequest) NativePushRegistry.signOut(context);
                return Result.success();
            }
            if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || statusCode == 425 || statusCode == 429 || statusCode >= 500) {
                return Result.retry();
            }
            // A 404 drops the stored secret unless the user is signed out by now; the work then
            // still ends in failure.
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND && !NativePushRegistry.preferences(context).getBoolean("signed_out", false)) {
                NativePushRegistry.clearDeviceSecret(context);
            }
            return Result.failure();
        } catch (IOException error) {
            return Result.retry();
        } catch (Exception ignored) {
            return Result.failure();
        }
    }
}
