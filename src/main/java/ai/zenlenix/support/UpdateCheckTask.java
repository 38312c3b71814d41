/*
 * Runnable with two modes chosen by taskType. Mode 0 queries the update endpoint, then posts a
 * TaskRunner to the UpdateManager's handler with the parsed result, or with null on any failure.
 * Every other value re-shows the pending update dialog unless the latest version was dismissed.
 */
package ai.zenlenix.support;

import app.bridge.UpdateManager;
import app.bridge.UpdateInfo;
import app.runner.TaskRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class UpdateCheckTask implements Runnable {
    public final int taskType;
    public final UpdateManager checker;

    public UpdateCheckTask(final UpdateManager checker, final int flag) {
        this.taskType = flag;
        this.checker = checker;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                final UpdateManager gate = checker;
                HttpURLConnection connection = null;
                UpdateInfo info = null;
                try {
                    // With channel "cafe_bazaar" and versionCode 42, the URL becomes baseUrl +
                    // "/app/update?channel=cafe_bazaar&version_code=42"; the channel is
                    // URL-encoded and the version is not.
                    final String query = "channel=" + URLEncoder.encode(gate.channel, "UTF-8")
                            + "&version_code=" + gate.versionCode;
                    connection = (HttpURLConnection) new URL(gate.baseUrl + "/app/update?" + query).openConnection();
                    // Connect and read limits of 8 seconds each bound how long a stalled server
                    // can hold up the check.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setUseCaches(false);
                    // Any status other than 200 leaves info null without throwing.
                    if (connection.getResponseCode() == 200) {
                        info = UpdateManager.parseUpdateInfo(UpdateManager.readBody(connection.getInputStream()));
                    }
                } catch (final Exception ignored) {
                    // در صورت خطا نتیجهٔ خالی ارسال می‌شود
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Posted after disconnect even when info is null, so a TaskRunner is queued for
                // every check.
                gate.handler.post(new TaskRunner(gate, 12, info));
                return;
            }
            default: {
                final UpdateManager gate = checker;
                // Type 1, as posted by UpdateDismissListener, lands here; nothing happens without
                // a pending update or once the latest version was dismissed.
                if (gate.pendingUpdate != null && gate.isDismissedLatest() == false) {
                    gate.showUpdateDialog(gate.pendingUpdate);
                }
            }
        }
    }
}
