/*
 * Chrome client that routes a WebView's browser-level requests to LauncherActivity, reading and
 * writing the activity's fields directly. Popups opened by a user gesture become navigations in
 * the main view, and fullscreen video is attached to the window's decor view. Permission and
 * geolocation prompts are posted to the UI thread, and file chooser requests are numbered in the
 * activity's CallbackRegistry. Before the system picker opens, files from PickRecovery are
 * filtered against the page's accept types and, if any match, offered in a dialog first.
 */
package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.R;
import app.runner.TaskRunner;
import recovery.RecoveryResult;
import tasks.GeoPromptTask;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LauncherChromeClient extends WebChromeClient {
    public final LauncherActivity activity;

    public LauncherChromeClient(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final Bitmap getDefaultVideoPoster() {
        LauncherActivity launcherActivity = this.activity;
        // The 1x1 poster is created on first use and cached on the activity, so later calls return
        // the same bitmap.
        if (launcherActivity.cachedBitmap == null) {
            launcherActivity.cachedBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return launcherActivity.cachedBitmap;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        String url;
        // Only popups opened by a user gesture and carrying a WebViewTransport are handled;
        // returning false means no window is created.
        if (!isUserGesture || !(message.obj instanceof WebView.WebViewTransport)) {
            return false;
        }
        WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) message.obj;
        WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        if (hitTestResult == null) {
            url = null;
        } else {
            url = hitTestResult.getExtra();
        }
        LauncherActivity launcherActivity = this.activity;
        // When the hit test yields a link URL, the main activity navigates to it and no popup is
        // created.
        if (url != null) {
            LauncherActivity.handleNavigation(launcherActivity, url);
            return false;
        }
        // No link target known yet: let a throwaway WebView catch the popup's URL.
        WebView popupWebView = new WebView(launcherActivity);
        popupWebView.setWebViewClient(new PopupWebViewClient(this));
        webViewTransport.setWebView(popupWebView);
        // Sending the message delivers the transport's WebView as the new window;
        // PopupWebViewClient then redirects its first real URL.
        message.sendToTarget();
        return true;
    }

    @Override
    public final void onGeolocationPermissionsHidePrompt() {
        LauncherActivity launcherActivity = this.activity;
        // Both pending geolocation fields are cleared together when WebView hides the prompt.
        launcherActivity.geoCallback = null;
        launcherActivity.pendingGeoOrigin = null;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // GeoPromptTask runs on the UI thread with this client, the origin and the callback.
        this.activity.runOnUiThread(new GeoPromptTask(this, origin, callback, 5));
    }

    @Override
    public final void onHideCustomView() {
        this.activity.exitCustomView();
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        this.activity.runOnUiThread(new TaskRunner(this, 8, permissionRequest));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        LauncherActivity launcherActivity = this.activity;
        // The reference comparison clears the pending request only when it is the one being
        // cancelled, so a newer pending request survives.
        if (launcherActivity.pendingPermissionRequest == permissionRequest) {
            launcherActivity.pendingPermissionRequest = null;
        }
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        LauncherActivity launcherActivity = this.activity;
        ProgressBar progressBar = launcherActivity.progressBar;
        if (progressBar == null) {
            return;
        }
        progressBar.setProgress(newProgress);
        // At 100 or above the bar is hidden; any lower value, including a new load restarting near
        // 0, shows it again.
        if (newProgress >= 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        LauncherActivity launcherActivity = this.activity;
        // Only one custom view at a time: a second request is refused at once by telling its
        // callback the view is hidden.
        if (launcherActivity.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        // View and callback are stored on the activity; onHideCustomView leaves the undo to
        // exitCustomView.
        launcherActivity.customView = view;
        launcherActivity.customViewCallback = customViewCallback;
        view.setBackgroundColor(Color.BLACK);
        ((ViewGroup) launcherActivity.getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = launcherActivity.getWindow();
        WindowInsetsControllerCompat insetsHelper = new WindowInsetsControllerCompat(window, launcherActivity.getWindow().getDecorView());
        // Fullscreen video: hide the system bars; a swipe shows them for a moment.
        insetsHelper.hide(WindowInsetsCompat.Type.systemBars());
        insetsHelper.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // Fullscreen video may rotate.
        launcherActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        PendingCallback pendingCallback;
        // Returning false without a callback or params tells WebView no chooser is shown.
        if (valueCallback == null || fileChooserParams == null) {
            return false;
        }
        LauncherActivity launcherActivity = this.activity;
        CallbackRegistry callbackRegistry = launcherActivity.pickState;
        if (callbackRegistry.launchedId != 0L) {
            // A chooser is already running: this request is answered with null right away.
            pendingCallback = new PendingCallback(0L, valueCallback);
        } else {
            // Otherwise the callback previously held by the registry is taken out and the new
            // request gets the next id.
            Object previousCallback = callbackRegistry.takeCurrent();
            long lastId = callbackRegistry.lastId;
            callbackRegistry.lastId = lastId + 1L;
            // 0 means "no request", so it is skipped on overflow.
            if (callbackRegistry.lastId == 0L) {
                // Example: lastId -1 becomes 0 after the increment, so it is set to -1 + 2 = 1
                // instead.
                callbackRegistry.lastId = lastId + 2L;
            }
            long newId = callbackRegistry.lastId;
            // The new callback is stored with its id and the registry's current generation.
            callbackRegistry.pending = new PendingChooser(newId, valueCallback, callbackRegistry.generation);
            pendingCallback = new PendingCallback(newId, previousCallback);
        }
        // Whichever callback ended up in pendingCallback, the rejected new one or the previously
        // held one, is passed to deliverFileChooserResult with a null result.
        LauncherActivity.deliverFileChooserResult((ValueCallback) pendingCallback.callback, null);
        long requestId = pendingCallback.id;
        // Id 0 marks the rejected case, which needs nothing more.
        if (requestId != 0L) {
            // Recovered picks are read with the current time; their files are offered only if they
            // fit this chooser's accept types.
            RecoveryResult recoveryResult = PickRecovery.recoverPicks(launcherActivity, System.currentTimeMillis());
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            ArrayList<PickedFile> matchingFiles = new ArrayList<>();
            for (PickedFile recoveredFile : (List<PickedFile>) recoveryResult.files) {
                String mimeType = recoveredFile.mimeType;
                String name = recoveredFile.file.getName();
                boolean accepted;
                if (acceptTypes == null) {
                    accepted = true;
                } else {
                    String extension = "";
                    String normalizedMime = mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.US);
                    String normalizedName = name == null ? "" : name.toLowerCase(Locale.US);
                    // The extension includes the dot and is lowercased: "Scan.PDF" gives ".pdf"; a
                    // name with no dot leaves it empty.
                    int lastDot = normalizedName.lastIndexOf('.');
                    if (lastDot >= 0) {
                        extension = normalizedName.substring(lastDot);
                    }
                    // A file passes if any accept entry matches it, or if no entry restricts the type.
                    boolean restricted = false;
                    accepted = false;
                    scan:
                    for (String acceptType : acceptTypes) {
                        if (acceptType == null) {
                            continue;
                        }
                        for (String part : acceptType.split(",")) {
                            String type = part.trim().toLowerCase(Locale.US);
                            if (type.isEmpty()) {
                                continue;
                            }
                            if ("*/*".equals(type)) {
                                accepted = true;
                                break scan;
                            }
                            if (type.startsWith(".")) {
                                if (type.equals(extension)) {
                                    accepted = true;
                                    break scan;
                                }
                            } else if (type.endsWith("/*")) {
                                if (!normalizedMime.isEmpty()
                                        && normalizedMime.startsWith(type.substring(0, type.length() - 1))) {
                                    accepted = true;
                                    break scan;
                                }
                            } else if (type.equals(normalizedMime)) {
                                accepted = true;
                                break scan;
                            }
                            // Reached only when a non-empty type failed to match, marking the
                            // chooser as restricted.
                            restricted = true;
                        }
                    }
                    if (!accepted) {
                        accepted = !restricted;
                    }
                }
                if (accepted) {
                    matchingFiles.add(recoveredFile);
                }
            }
            // The dialog is shown only when something matched and the activity is not finishing;
            // otherwise the system chooser opens directly below.
            if (!matchingFiles.isEmpty() && !launcherActivity.isFinishing()) {
                boolean allowsMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
                // A one-element array lets the three dialog listeners share one mutable flag for
                // this request.
                boolean[] handled = {false};
                String recoveryKey = (String) recoveryResult.recoveryKey;
                new AlertDialog.Builder(launcherActivity).setTitle(R.string.pick_recovery_title).setMessage(R.string.pick_recovery_message)
                        .setPositiveButton(R.string.pick_recovery_use, new UseRecoveredListener(launcherActivity, handled, requestId, recoveryKey, matchingFiles, allowsMultiple))
                        .setNegativeButton(R.string.pick_recovery_new, new PickNewListener(launcherActivity, handled, requestId, recoveryKey, fileChooserParams))
                        .setOnDismissListener(new DialogDismissListener(launcherActivity, handled, requestId)).show();
                return true;
            }
            launcherActivity.openFileChooser(pendingCallback.id, fileChooserParams);
        }
        return true;
    }
}
