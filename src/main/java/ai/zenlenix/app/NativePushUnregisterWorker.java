/*
 * Tells the push API to drop this device's secret after the user signs out. It sends a request
 * only when the signed_out flag is set and the stored secret passes the format check; otherwise it
 * ends with success. Statuses 408, 429 and 5xx and IOException retry, other non-2xx statuses fail,
 * and a success re-applies sign-out if signed_out_at moved during the request.
 */
package ai.zenlenix.app;

import model.PushConfig;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.bridge.NativePushRegistry;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class NativePushUnregisterWorker extends Worker {
    public NativePushUnregisterWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        PushConfig config = NativePushRegistry.loadPushConfig(context);
        boolean signedOut = context.getApplicationContext().getSharedPreferences("zenlenix_native_push", Context.MODE_PRIVATE)
            .getBoolean("signed_out", false);
        String deviceSecret = config.deviceSecret;
        boolean validSecret = NativePushRegistry.isValidCodeFormat(deviceSecret);
        if (!signedOut || !validSecret) return Result.success();

        // Snapshot taken before the request, to compare with the value read after it.
        long signOutAtMs = NativePushRegistry.preferences(context).getLong("signed_out_at", 0L);
        try {
            JSONObject body = new JSONObject().put("device_secret", deviceSecret);
            int statusCode = NativePushSyncWorker.postJson(context, "/push/android/unregister", body).statusCode;
            boolean success = statusCode >= 200 && statusCode < 300;
            // Unlike the sync worker, 425 is not treated as transient here and ends with
            // failure.
            boolean transientFailure = statusCode >= 500 || statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || statusCode == 429;
            // For example, 404 ends in failure and 503 in retry.
            if (!success && !transientFailure) return Result.failure();
            if (transientFailure) return Result.retry();

            long currentSignOutAtMs = NativePushRegistry.preferences(context).getLong("signed_out_at", 0L);
            // Another sign-out happened while the request was in flight.
            if (currentSignOutAtMs != signOutAtMs) NativePushRegistry.signOut(context);
            return Result.success();
        } catch (IOException error) {
            return Result.retry();
        } catch (Exception ignored) {
            return Result.failure();
        }
    }
}
