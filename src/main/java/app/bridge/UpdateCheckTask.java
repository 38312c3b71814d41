package app.bridge;

import app.runner.TaskRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Runnable used by UpdateManager: action 0 checks for an update, any other action
 * shows the pending update dialog again.
 */
public final class UpdateCheckTask implements Runnable {

    public final UpdateManager updateChecker;
    public final int action;

    public UpdateCheckTask(UpdateManager updateChecker, int action) {
        this.action = action;
        this.updateChecker = updateChecker;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Fetches /app/update off the main thread and posts the result to the handler.
                UpdateInfo info = null;
                HttpURLConnection conn = null;
                try {
                    // Only the channel needs URL-encoding; the version code is a plain decimal
                    // int.
                    String query = "channel=" + URLEncoder.encode(updateChecker.channel, "UTF-8") + "&version_code=" + updateChecker.versionCode;
                    conn = (HttpURLConnection) new URL(updateChecker.baseUrl + "/app/update?" + query).openConnection();
                    conn.setConnectTimeout(8_000);
                    conn.setReadTimeout(8_000);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setUseCaches(false);
                    // Only 200 is parsed; every other status leaves info null.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        info = UpdateManager.parseUpdateInfo(UpdateManager.readBody(conn.getInputStream()));
                    }
                } catch (Exception ignored) {
                    // any failure leaves info null -> no update
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // Posted even when info is null, so the handler learns about failures too and sees
                // the result on its own thread.
                updateChecker.handler.post(new TaskRunner(updateChecker, 12, info));
                return;
            default:
                // Shows the pending update dialog unless this version was dismissed.
                // Read at run time, so a dismissal stored after this task was queued is still
                // honoured.
                if (updateChecker.pendingUpdate == null || updateChecker.isDismissedLatest()) return;
                updateChecker.showUpdateDialog(updateChecker.pendingUpdate);
                return;
        }
    }
}
