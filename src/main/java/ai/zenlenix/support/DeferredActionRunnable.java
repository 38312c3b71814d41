/*
 * Runs one of three deferred UI actions picked by kind, with payload and value as its inputs. Kind
 * 0 shows a long toast on the payload Context, using value as the string resource id. Kind 1 shows
 * that resource through the LauncherActivity behind a MediaSaver's host. Any other kind lists
 * files for a FileListRequest, passing value as the lister's third argument, and delivers the list
 * to the request's target.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.LauncherActivity;

import java.util.List;

public final class DeferredActionRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final int value;

    public DeferredActionRunnable(Object payload, int value, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.value = value;
    }

    @Override
    public final void run() {
        int i = this.value;
        Object obj = this.payload;
        switch (this.kind) {
            case 0:
                android.widget.Toast.makeText((android.content.Context) obj, i, 1).show();
                return;
            case 1:
                compat.HostBridge host = ((MediaSaver) obj).host;
                ((LauncherActivity) host.target).showToast(i);
                return;
            default:
                FileListRequest request = (FileListRequest) obj;
                List files = storage.FileLister.list(request.source, request.query, i);
                LauncherActivity.deliverFileList(request.target, files);
                return;
        }
    }
}
