/*
 * Keeps the update prompt in step with update info from the server. parseUpdateInfo turns a JSON
 * body into an UpdateInfo, and applyUpdateInfo decides whether to show, hold or hide it.
 * showUpdate and hideUpdate record pendingUpdate before they open or close the single AlertDialog
 * kept in dialog. A required update is held in requiredUpdate and its dialog cannot be cancelled.
 * An optional update is skipped once its version code is at or below the stored
 * dismissed_latest_version_code. readBody caps a response body at MAX_CONTROL_RESPONSE_BYTES.
 */
package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.R;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Android shell update contract. */
public final class UpdateManager {
    /**
     * Response cap of 64 KiB; readBody accepts exactly 65536 bytes and throws at 65537.
     */
    private static final int MAX_CONTROL_RESPONSE_BYTES = 64 * 1024;
    public final LauncherActivity activity;
    /**
     * Bound to the main looper, so work posted here runs on the UI thread, where dialogs must be
     * touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so submitted tasks run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final String baseUrl;
    public final String channel = "direct_android";
    public final int versionCode = 30;
    public boolean checkInFlight;
    /** Held required update, applied again on every resume. */
    public UpdateInfo requiredUpdate;
    /** Update whose dialog is meant to be showing; UpdateCheckTask shows it again after a dismissal. */
    public UpdateInfo pendingUpdate;
    public AlertDialog dialog;
    public long lastCheckElapsed;
    /**
     * Once true, isActivityGone reports the activity as gone, so showUpdateDialog and
     * applyUpdateInfo do nothing.
     */
    public boolean closed;

    public UpdateManager(LauncherActivity activity, String baseUrl) {
        this.activity = activity;
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    /**
     * A missing status becomes "none" and a missing version code becomes 0. Input that is not a
     * JSON object gives null, which applyUpdateInfo ignores.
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

    public static String optTrimmedString(JSONObject object, String name) {
        // Gives null for an absent key, a JSON null, or a value that is blank after trimming, so "
        // " counts as unset.
        if (!object.has(name) || object.isNull(name)) return null;
        String value = object.optString(name, "").trim();
        return value.isEmpty() ? null : value;
    }

    /** Reads the whole stream as UTF-8, failing past the size limit; always closes the stream. */
    public static String readBody(InputStream in) throws IOException {
        // Try-with-resources closes the caller's stream even when the size cap throws.
        try (InputStream input = in; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                total += count;
                // The check runs before the write, so the chunk that crosses the cap is never
                // buffered.
                if (total > MAX_CONTROL_RESPONSE_BYTES) throw new IllegalStateException("response too large");
                output.write(buffer, 0, count);
            }
            // Decoding only after the whole body is read keeps a multi-byte character that is
            // split across two reads intact.
            return output.toString("UTF-8");
        }
    }

    public final void cancelPending() {
        if (dialog != null) {
            // The listener is removed before dismissing, so this dismissal does not reach the
            // listener set for required updates.
            dialog.setOnDismissListener(null);
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }

    public final void showUpdateDialog(UpdateInfo info) {
        // If a dialog is already showing, that dialog stays up, even when info differs from the
        // one it shows.
        if (isActivityGone() || (dialog != null && dialog.isShowing())) return;
        boolean required = "required".equals(info.status);
        // A blank title or message falls back to the string resources, and required updates get
        // their own default message.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(info.title == null || info.title.trim().isEmpty() ? activity.getString(R.string.update_title) : info.title)
            .setMessage(info.message == null || info.message.trim().isEmpty() ?
                activity.getString(required ? R.string.update_required_message : R.string.update_message) : info.message)
            .setCancelable(!required)
            .setPositiveButton(R.string.update_download, new DialogClickListener(this, 0, info));
        // A required dialog has no "later" button and cannot be cancelled by back or by an outside
        // touch.
        if (!required) builder.setNegativeButton(R.string.update_later, new DialogClickListener(this, 1, info));
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!required);
        if (required) dialog.setOnDismissListener(new UpdateDismissListener(this));
        dialog.show();
    }

    /**
     * Once closed is set this reports gone, so no dialog is shown.
     */
    public final boolean isActivityGone() { return closed || activity.isFinishing() || activity.isDestroyed(); }

    /**
     * Shows a required update (and holds it), offers an optional one newer than the version the
     * user put off, and hides the dialog otherwise.
     */
    public final void applyUpdateInfo(UpdateInfo updateInfo) {
        if (updateInfo == null || isActivityGone()) return;
        String status = updateInfo.status;
        if ("required".equals(status)) {
            this.requiredUpdate = updateInfo;
            showUpdate(updateInfo);
        } else {
            // Leaving the required state drops the held update and closes its dialog first, so a
            // non-cancelable dialog is not left on screen.
            boolean hadRequiredUpdate = this.requiredUpdate != null;
            this.requiredUpdate = null;
            if (hadRequiredUpdate) {
                hideUpdate();
            }
            // Any status other than "optional" (for example the default "none") closes the dialog.
            if (!"optional".equals(status)) {
                hideUpdate();
            } else if (!isDismissed(updateInfo)) {
                showUpdate(updateInfo);
            } else {
                hideUpdate();
            }
        }
    }

    public final void showUpdate(UpdateInfo info) {
        // pendingUpdate is set even when showUpdateDialog returns early, so it records the dialog
        // that should be showing.
        pendingUpdate = info;
        showUpdateDialog(info);
    }

    public final void hideUpdate() {
        pendingUpdate = null;
        cancelPending();
    }

    /** True when the pending update is optional and the user put off this version or a newer one. */
    public final boolean isDismissedLatest() {
        return pendingUpdate != null && isDismissed(pendingUpdate);
    }

    private boolean isDismissed(UpdateInfo info) {
        // A required update never counts as dismissed. With 29 stored, an optional version 30 is
        // shown and version 29 is hidden. With nothing stored (0), every optional update with a
        // positive version is shown.
        return !"required".equals(info.status) && info.versionCode <= activity.getSharedPreferences("zenlenix_update_gate", Context.MODE_PRIVATE).getInt("dismissed_latest_version_code", 0);
    }
}
