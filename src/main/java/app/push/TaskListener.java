/*
 * Listener with a success callback that takes a ConfigResult and a finish callback that takes no
 * arguments.
 */
package app.push;

import config.ConfigResult;

public interface TaskListener {
    void onSuccess(ConfigResult result);

    void onFinished();
}
