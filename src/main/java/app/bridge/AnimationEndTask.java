package app.bridge;

import android.view.View;

/**
 * Animation end steps, chosen by kind. Kind 2 ends the splash fade: the view is hidden and its
 * alpha reset, as setSplashVisible(false) does at once.
 */
public final class AnimationEndTask implements Runnable {
    public final int kind;
    public final Object target;

    public AnimationEndTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (this.kind == 2) {
            View view = (View) this.target;
            view.setVisibility(View.GONE);
            view.setAlpha(1.0f);
        }
    }
}
