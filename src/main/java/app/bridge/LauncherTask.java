package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.R;

import android.widget.Toast;

/**
 * LauncherActivity's posted tasks, chosen by kind. Kind 2 is the 25 s page-load timeout: a load
 * still running then is stopped and the error page shown. Kind 3 is the pick progress toast, shown
 * while a pick is still being copied.
 */
public final class LauncherTask implements Runnable {
    public final Object target;
    public final int kind;

    public LauncherTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        LauncherActivity activity = (LauncherActivity) this.target;
        if (this.kind == 2) {
            if (activity.webView != null && !activity.errorShown) {
                activity.webView.stopLoading();
                activity.showErrorPage(activity.webView.getUrl());
            }
            return;
        }
        if (activity.pickCount > 0 && !activity.isFinishing()) {
            if (activity.toast != null) {
                activity.toast.cancel();
            }
            activity.toast = Toast.makeText(activity, R.string.pick_progress, Toast.LENGTH_LONG);
            activity.toast.show();
        }
    }
}
