/*
 * Connects the WebView's chrome events to LauncherActivity state: video poster, popups,
 * geolocation and permission prompts, fullscreen custom views, progress and file choosers. Most
 * callbacks write activity fields or hand work to the UI thread. The file chooser path registers
 * the callback in pendingChoosers, offers recovered staged picks in a dialog when any match the
 * accept types, and otherwise launches the system chooser. Each accepted request gets a nonzero id
 * that the dialog listeners later use to find its callback.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.LauncherActivity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class LauncherWebChromeClient extends WebChromeClient {
    public final LauncherActivity activity;

    public LauncherWebChromeClient(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Bitmap getDefaultVideoPoster() {
        // The 1x1 bitmap is built once and kept on the activity, so later calls return the same
        // instance.
        LauncherActivity activity = this.activity;
        if (activity.videoPoster == null) {
            activity.videoPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return activity.videoPoster;
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, android.os.Message resultMsg) {
        // A popup is allowed only from a user gesture, and only when the message carries a
        // WebViewTransport that can take a view back.
        if (!userGesture || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
            return false;
        }
        String url = view.getHitTestResult() == null ? null : view.getHitTestResult().getExtra();
        LauncherActivity activity = this.activity;
        // When the tapped link's URL is known, it opens outside the app and no window is created.
        // Otherwise a throwaway WebView is handed back, so PopupWebViewClient can catch the first
        // URL it loads.
        if (url != null) {
            LauncherActivity.openExternally(activity, url);
            return false;
        }
        WebView popup = new WebView(activity);
        popup.setWebViewClient(new PopupWebViewClient(this));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public final void onGeolocationPermissionsHidePrompt() {
        LauncherActivity activity = this.activity;
        activity.geolocationCallback = null;
        activity.geolocationOrigin = null;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The prompt and its callback are handed to the UI thread;
        // onGeolocationPermissionsHidePrompt clears what gets stored.
        this.activity.runOnUiThread(new core.PendingReply(this, origin, callback, 5));
    }

    @Override
    public final void onHideCustomView() {
        this.activity.hideCustomView();
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        this.activity.runOnUiThread(new app.runner.TaskRunner(this, 8, request));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest request) {
        LauncherActivity activity = this.activity;
        // The field is cleared only when the cancelled request is the one still pending, so a
        // newer request is not dropped.
        if (activity.pendingPermissionRequest == request) {
            activity.pendingPermissionRequest = null;
        }
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        LauncherActivity activity = this.activity;
        if (activity.progressBar == null) {
            return;
        }
        activity.progressBar.setProgress(progress);
        // The bar hides once progress reaches 100 and shows for any lower value.
        activity.progressBar.setVisibility(progress >= 100 ? 8 : 0);
    }

    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        LauncherActivity activity = this.activity;
        // Only one custom view is kept at a time; a second one is refused by telling its callback
        // it is hidden.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        view.setBackgroundColor(Color.BLACK);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(-1, -1));
        Window window = activity.getWindow();
        View decorView = activity.getWindow().getDecorView();
        compat.HostBridge bridge = new compat.HostBridge(decorView);
        int sdk = Build.VERSION.SDK_INT;
        // The system bar controller is chosen by SDK level (30 and up, 26 to 29, or below 26)
        // before the bars are hidden for fullscreen.
        insets.SystemBarsController controller = sdk >= 30 ? new bars.InsetsControllerImpl(window, bridge, 1) : sdk >= 26 ? new bars.InsetsControllerApi26(window, bridge, 0) : new bars.InsetsControllerImpl(window, bridge, 0);
        controller.hideSystemBars();
        controller.applyImmersiveBehavior();
        activity.setRequestedOrientation(13);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (filePathCallback == null || fileChooserParams == null) {
            return false;
        }
        LauncherActivity activity = this.activity;
        PendingChoosers pendingChoosers = activity.pendingChoosers;
        ChooserToken token;
        // If a chooser is already launched, this call gives up at once: the token has id 0 and
        // carries the new callback as the one to answer. Otherwise the previous pending callback
        // is displaced and a fresh id is issued.
        if (pendingChoosers.launchedId != 0L) {
            token = new ChooserToken(0L, filePathCallback);
        } else {
            Object displaced = pendingChoosers.takeCallback();
            long lastId = pendingChoosers.lastId;
            // 0 means "no request", so skip it on wrap-around
            if ((pendingChoosers.lastId = 1L + lastId) == 0L) {
                // For example, a lastId of -1 would give 0, so the id becomes 1 instead.
                pendingChoosers.lastId = lastId + 2L;
            }
            long newId;
            pendingChoosers.current = new PendingChooser(newId = pendingChoosers.lastId, filePathCallback, pendingChoosers.owner);
            token = new ChooserToken(newId, displaced);
        }
        // The displaced or refused callback is answered with null before anything new is shown.
        LauncherActivity.deliverFileChooserResult((ValueCallback) token.displacedCallback, null);
        long requestId = token.id;
        if (requestId != 0) {
            long now = System.currentTimeMillis();
            model.RecoveryResult recovery = StagingCleaner.recoverPicks(activity, now);
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            ArrayList matchingPicks = new ArrayList();
            for (PickedFile pick : (List<PickedFile>) recovery.picks) {
                // The pick's name field is compared as its MIME type, and the file's name supplies
                // the extension.
                String mimeType = pick.name;
                String displayName = pick.file.getName();
                boolean matches = true;
                if (acceptTypes != null) {
                    String lower = mimeType == null ? "" : mimeType.trim().toLowerCase(java.util.Locale.US);
                    String lowerName = displayName == null ? "" : displayName.toLowerCase(java.util.Locale.US);
                    int dot = lowerName.lastIndexOf('.');
                    String ext = dot >= 0 ? lowerName.substring(dot) : "";
                    boolean matchedAny = false;
                    boolean sawType = false;
                    for (String accept : acceptTypes) {
                        if (accept != null) {
                            for (String token2 : accept.split(",")) {
                                String lowercased = token2.trim().toLowerCase(java.util.Locale.US);
                                if (!lowercased.isEmpty()) {
                                    sawType = true;
                                    if ("*/*".equals(lowercased)) {
                                        matchedAny = true;
                                    } else if (lowercased.startsWith(".")) {
                                        if (lowercased.equals(ext)) matchedAny = true;
                                    } else if (lowercased.endsWith("/*")) {
                                        if (!lower.isEmpty() && lower.startsWith(lowercased.substring(0, lowercased.length() - 1))) matchedAny = true;
                                    } else if (lowercased.equals(lower)) {
                                        matchedAny = true;
                                    }
                                }
                                if (matchedAny) break;
                            }
                        }
                        if (matchedAny) break;
                    }
                    // accept lists without any non-empty entry do not restrict the pick
                    matches = matchedAny || !sawType;
                }
                if (matches) {
                    matchingPicks.add(pick);
                }
            }
            boolean dialogShown = false;
            // When nothing matches or the activity is finishing, no dialog is shown and the system
            // chooser opens directly.
            if (!matchingPicks.isEmpty() && !activity.isFinishing()) {
                // A mode of 1 is FileChooserParams' multiple-file mode.
                boolean allowMultiple = fileChooserParams.getMode() == 1;
                String recoveryKey = (String) recovery.token;
                // The one-element array lets the three listeners share whether a button was
                // pressed, so dismissal alone cancels the request only when none was.
                boolean[] clicked = {false};
                new AlertDialog.Builder(activity).setTitle(2131427474).setMessage(2131427472).setPositiveButton(2131427475, new RecoveredPicksConfirmListener(activity, clicked, requestId, recoveryKey, matchingPicks, allowMultiple)).setNegativeButton(2131427473, new FilePickerCancelListener(activity, clicked, requestId, recoveryKey, fileChooserParams)).setOnDismissListener(new FilePickerDismissListener(activity, clicked, requestId)).show();
                dialogShown = true;
            }
            if (!dialogShown) {
                activity.launchFileChooser(requestId, fileChooserParams);
            }
        }
        // true is returned even for a refused request, because its callback has already been
        // answered.
        return true;
    }
}
