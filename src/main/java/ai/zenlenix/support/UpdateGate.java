package ai.zenlenix.support;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.R;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Android shell update contract. */
public final class UpdateGate {
    /**
     * Response cap of 64 KiB; readLimitedResponse accepts exactly 65536 bytes and throws at 65537.
     */
    private static final int MAX_CONTROL_RESPONSE_BYTES = 64 * 1024;
    public final LauncherActivity activity;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final String baseUrl;
    public final String platform = "direct_android";
    public final int minVersion = 25;
    public boolean checking;
    public UpdateInfo updateInfo;
    public AlertDialog dialog;
    public long timestamp;
    public boolean allowAnyState;

    public UpdateGate(LauncherActivity activity, String baseUrl) {
        this.activity = activity;
        // Trailing slashes are stripped, so "api//" becomes "api" and paths can be appended with a
        // single slash.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    /**
     * Any parse failure, including malformed JSON, yields null rather than throwing. A missing
     * status reads as "none" and a missing version code as 0.
     */
    public static UpdateInfo parseUpdateInfo(String input) {
        try {
            JSONObject object = new JSONObject(input);
            return new UpdateInfo(object.optString("status", "none"), object.optInt("latest_version_code", 0),
                optTrimmedString(object, "title"), optTrimmedString(object, "message"), optTrimmedString(object, "url"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Absent, JSON null and blank-after-trim all become null, so callers test only for null.
     */
    public static String optTrimmedString(JSONObject object, String name) {
        if (!object.has(name) || object.isNull(name)) return null;
        String value = object.optString(name, "").trim();
        return value.isEmpty() ? null : value;
    }

    /** Reads the whole stream as UTF-8, failing past the size limit; always closes the stream. */
    public static String readLimitedResponse(InputStream in) throws IOException {
        // Aliasing in as input makes try-with-resources close the caller's stream even on the size
        // error.
        try (InputStream input = in; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                total += count;
                // Checked before writing, so no more than the cap is ever buffered.
                if (total > MAX_CONTROL_RESPONSE_BYTES) throw new IllegalStateException("response too large");
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            // The listener is removed before dismissing, so a programmatic dismiss never runs
            // UpdateDismissListener.
            dialog.setOnDismissListener(null);
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }

    public final void showUpdateDialog(UpdateInfo info) {
        // At most one dialog is shown at a time; a second call while one is visible does nothing.
        if (isActivityGone() || (dialog != null && dialog.isShowing())) return;
        boolean required = "required".equals(info.channel);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(info.store == null || info.store.trim().isEmpty() ? activity.getString(R.string.update_title) : info.store)
            .setMessage(info.versionName == null || info.versionName.trim().isEmpty() ?
                activity.getString(required ? R.string.update_required_message : R.string.update_message) : info.versionName)
            .setCancelable(!required)
            .setPositiveButton(R.string.update_download, new UpdateDialogClickListener(this, info, 0));
        // A required update offers no "later" button, cannot be cancelled and ignores outside
        // touches.
        if (!required) builder.setNegativeButton(R.string.update_later, new UpdateDialogClickListener(this, info, 1));
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!required);
        if (required) dialog.setOnDismissListener(new UpdateDismissListener(this));
        dialog.show();
    }

    /**
     * While allowAnyState is true this reports gone, so no dialog is shown.
     */
    public final boolean isActivityGone() { return allowAnyState || activity.isFinishing() || activity.isDestroyed(); }
}
