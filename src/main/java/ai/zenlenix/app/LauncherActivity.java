/*
 * Hosts the app's web UI in one WebView and handles on the native side what the page cannot do
 * itself: loading URLs or handing them to other apps, file picking, downloads, runtime
 * permissions, full-screen custom views and push pairing. onCreate builds the bridge objects
 * first. initWebView then wires clients and message listeners into the view, and only after that
 * is a start URL resolved and loaded. A static weak reference to the live instance lets static
 * helpers reach it without keeping a destroyed activity alive. File picks are tracked by id in the
 * shared CallbackRegistry, so a result that arrives after recreation or after a second request can
 * be matched or rejected. onDestroy releases each bridge and answers any pending pick or
 * permission request.
 */
package ai.zenlenix.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.bridge.AnimationEndTask;
import app.bridge.UpdateManager;
import app.bridge.BridgeMessageListener;
import app.bridge.CallbackDispatcher;
import app.bridge.AttributionBridge;
import app.bridge.CallbackRegistry;
import app.bridge.DeferredTask;
import app.bridge.DownloadTask;
import app.bridge.ExtensionMap;
import app.bridge.LauncherChromeClient;
import app.bridge.LauncherClickListener;
import app.bridge.LauncherTask;
import app.bridge.LauncherWebViewClient;
import app.bridge.NativeDownloads;
import app.bridge.NativePushRegistry;
import app.bridge.PaymentBridge;
import app.bridge.PickRecovery;
import app.bridge.PickResult;
import app.bridge.PickSource;
import app.bridge.PrefetchTask;
import app.bridge.PushUtils;
import app.bridge.ThemeColors;
import app.bridge.UpdateCheckTask;
import app.bridge.UriFileCopier;
import app.bridge.WebDownloadListener;
import app.bridge.WebViewSettingsHelper;
import app.bridge.WindowHolder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.huawei.hms.api.HuaweiApiAvailability;

import downloads.DownloadRequest;

import jobs.PickResultHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import model.PushConfig;

import shell.HostBridge;

import transfer.PickCopyTask;

public final class LauncherActivity extends ComponentActivity {

	/**
	 * Request code for the picker.
	 */
	private static final int REQUEST_FILE_CHOOSER = 4201;
	/**
	 * Request code for the legacy storage permission. onRequestPermissionsResult then starts or
	 * drops pendingDownload.
	 */
	private static final int REQUEST_STORAGE_PERMISSION = 4202;
	/**
	 * Points at the most recently created instance. onDestroy clears it only while it still refers
	 * to that same instance, so a newer activity created before the old one is destroyed keeps its
	 * reference.
	 */
	public static WeakReference activityRef;
	/**
	 * Main-looper handler for static code. showErrorMessages posts its DeferredTask here when no
	 * live activity is available.
	 */
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public NoZoomWebView webView;
	public ProgressBar progressBar;
	public View errorView;
	public Toast toast;
	public TextView errorText;
	public ImageView splashImage;
	/**
	 * True when the current chooser was opened in multiple mode. For a matched pick,
	 * onActivityResult keeps only the first URI when this is false.
	 */
	public boolean fileChooserMultiple;
	/**
	 * Incremented once for each batch handed to processPickedUris.
	 */
	public int pickCount;
	/**
	 * URL the error screen can reload. showErrorPage stores it only for app or auth hosts, and
	 * every successful load path resets it to null.
	 */
	public String retryUrl;
	/**
	 * retryPending is raised in onStart while a deferred start URL is loaded, and dropped when
	 * rebuilding the WebView fails. started follows onStart and onStop. errorShown is true while
	 * the error page is visible.
	 */
	public boolean retryPending, started, errorShown;
	public Bitmap cachedBitmap;
	/**
	 * Download parked until the storage permission result arrives. onRequestPermissionsResult
	 * either starts it or drops it, and startDownload clears it on success and on failure.
	 */
	public DownloadRequest pendingDownload;
	/**
	 * WebView media request waiting on request code 4203. Only the audio-capture resource is ever
	 * granted back, and onDestroy denies the request if it is still pending.
	 */
	public PermissionRequest pendingPermissionRequest;
	/**
	 * Geolocation callback and origin are held together until request code 4204 is answered. Both
	 * are cleared before the callback is invoked.
	 */
	public GeolocationPermissions.Callback geoCallback;
	public String pendingGeoOrigin;
	public NativeDownloads downloadBridge;
	public PaymentBridge paymentBridge;
	public CallbackDispatcher pushBridge;
	// Set when the push bridge listener was installed; otherwise the pairing code goes into the URL fragment.
	public boolean pushBridgeReady;
	public AttributionBridge attributionBridge;
	/**
	 * Full-screen view attached to the decor view. While it is set, back presses leave full screen
	 * instead of navigating.
	 */
	public View customView;
	public WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Start URL kept while no WebView exists. When it is set, onStart and onNewIntent rebuild the
	 * WebView, and onSaveInstanceState saves it in place of the WebView's URL.
	 */
	public String pendingStartUrl;
	/**
	 * Text of R.raw.zenlenix_download_hook, or null if reading it failed. initWebView installs the
	 * download bridge only when this is non-null.
	 */
	public String initialScript;
	public WindowHolder chromeBridge;
	public UpdateManager updateManager;
	/**
	 * File-chooser bookkeeping. launchedId is the pick whose chooser activity is open, with 0
	 * meaning none. lastId is the highest id handed out. generation is incremented every time the WebView
	 * or the activity is torn down.
	 */
	public final CallbackRegistry pickState = new CallbackRegistry();
	public final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * The page-load timeout and the pick progress toast. cancelLoadTimeout removes the first;
	 * processPickedUris reschedules the second 400 ms ahead, and onDestroy removes it.
	 */
	public final LauncherTask loadTimeoutTask = new LauncherTask(this, 2);
	public final LauncherTask pickProgressTask = new LauncherTask(this, 3);

	/**
	 * Shows one long toast for each pick source in the list, choosing the message resource by enum
	 * ordinal. activityRef is read again on every pass; when the activity is gone, finishing or
	 * destroyed, the message is posted to mainHandler with the application context, so this still
	 * works after the activity has ended. An empty list shows nothing.
	 */
	public static void showErrorMessages(Context appContext, List errors) {
		for (PickSource pickSource : (List<PickSource>) errors) {
			final int errorMsg;
			// message resource per pick source, by ordinal
			switch (pickSource.ordinal()) {
				// Ordinals 0 to 4 each have their own message; ordinal 5 and above share the
				// default.
				case 0: errorMsg = R.string.pick_too_large; break;
				case 1: errorMsg = R.string.pick_failed_all; break;
				case 2: errorMsg = R.string.pick_failed_some; break;
				case 3: errorMsg = R.string.pick_recovered; break;
				case 4: errorMsg = R.string.pick_recovery_failed; break;
				default: errorMsg = R.string.pick_no_file; break;
			}
			final LauncherActivity activity;
			WeakReference activityWr = activityRef;
			if (activityWr == null) {
				activity = null;
			} else {
				activity = (LauncherActivity) activityWr.get();
			}
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				mainHandler.post(new DeferredTask(appContext, errorMsg, 0));
			} else {
				activity.showToast(errorMsg);
			}
		}
	}

	/**
	 * Loads a non-empty URL other than about:blank inside the WebView when PushUtils accepts its
	 * host, and hands any other URL to openExternal. Empty strings and about:blank are ignored. An
	 * accepted URL is dropped without notice if the WebView is already gone.
	 */
	public static void handleNavigation(LauncherActivity activity, String url) {
		if (!url.isEmpty() && !"about:blank".equals(url)) {
			if (PushUtils.isAppOrAuthHost(url)) {
				WebView wv = activity.webView;
				if (wv != null) {
					wv.loadUrl(url);
				}
			} else {
				activity.openExternal(Uri.parse(url));
			}
		}
	}

	/**
	 * Returns true when the WebView must not load the URL itself. The order matters: rewritten
	 * zenlenix URLs are reloaded first, then foreign hosts are sent out, and only app, auth,
	 * about:blank or accepted blob URLs reach the final fragment check. Returning false lets the
	 * original navigation go on.
	 */
	public static boolean shouldOverrideUrl(LauncherActivity activity, String url) {
		// A null or empty URL is blocked outright.
		if (url == null || url.isEmpty()) {
			return true;
		}
		// When rewriteLegacyUrl changes the URL, the new form is loaded with any push-pair fragment
		// removed and zenlenix_app added. The original navigation is cancelled even if the WebView is
		// null.
		String rewritten = PushUtils.rewriteLegacyUrl(url);
		if (rewritten != null && !rewritten.equals(url)) {
			WebView wv = activity.webView;
			String stripped = stripPushPairFragment(rewritten);
			if (stripped != null) {
				rewritten = stripped;
			}
			if (wv != null) {
				wv.loadUrl(appendAppParam(Uri.parse(rewritten)).toString());
			}
			return true;
		}
		if (!PushUtils.isAppOrAuthHost(url) && !"about:blank".equalsIgnoreCase(url)) {
			// blob: URLs from a trusted origin stay inside the WebView
			boolean trustedBlob = false;
			// URLs longer than 16384 characters are never parsed, so they count as non-blob and
			// are opened externally. A URISyntaxException has the same effect.
			if (url.length() <= 16384) {
				try {
					URI uri = new URI(url);
					trustedBlob = "blob".equalsIgnoreCase(uri.getScheme())
							&& PushUtils.isTrustedBlobOrigin(uri.getRawSchemeSpecificPart());
				} catch (URISyntaxException e) {
				}
			}
			if (!trustedBlob) {
				activity.openExternal(Uri.parse(url));
				return true;
			}
		}
		// An app-host URL that still carries a push-pair fragment is reloaded without it. Any
		// other URL, or a null WebView, falls through to false.
		String stripped = stripPushPairFragment(url);
		WebView wv = activity.webView;
		if (stripped != null && wv != null) {
			wv.loadUrl(stripped);
			return true;
		}
		return false;
	}

	public static Intent buildFileChooserIntent(WebChromeClient.FileChooserParams params) {
		String[] acceptTypes = params.getAcceptTypes();
		ArrayList<String> mimeTypes = new ArrayList<>();
		List<String> selected = mimeTypes;
		scan:
		{
			if (acceptTypes != null) {
				for (String accept : acceptTypes) {
					if (accept == null) {
						continue;
					}
					for (String part : accept.split(",")) {
						String mime = null;
						if (part != null) {
							String candidate = part.trim().toLowerCase(Locale.US);
							if (!candidate.isEmpty()) {
								if (candidate.startsWith(".")) {
									// file extension: map it to a MIME type
									mime = (String) ExtensionMap.mimeByExtension.get(candidate.substring(1));
								} else {
									int slash = candidate.indexOf('/');
									// Requires exactly one slash that is neither first nor last:
									// image/png passes, while /png, image/ and a/b/c are rejected.
									if (slash > 0 && slash == candidate.lastIndexOf('/') && slash != candidate.length() - 1) {
										boolean validChars = true;
										for (int i = 0; i < candidate.length(); i++) {
											char c = candidate.charAt(i);
											if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '/' && c != '*'
													&& c != '.' && c != '+' && c != '-' && c != '_') {
												validChars = false;
												break;
											}
										}
										if (validChars) {
											String type = candidate.substring(0, slash);
											String subtype = candidate.substring(slash + 1);
											if ((!type.contains("*") || "*/*".equals(candidate))
													&& (!subtype.contains("*") || "*".equals(subtype))) {
												mime = candidate;
											}
										}
									}
								}
							}
						}
						if (mime != null) {
							if ("*/*".equals(mime)) {
								selected = Collections.singletonList("*/*");
								break scan;
							}
							if (!mimeTypes.contains(mime)) {
								mimeTypes.add(mime);
							}
						}
					}
				}
			}
			if (mimeTypes.isEmpty()) {
				selected = Collections.singletonList("*/*");
			}
		}
		Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
		intent.addCategory("android.intent.category.OPENABLE");
		intent.setType(selected.size() == 1 ? selected.get(0) : "*/*");
		if (selected.size() > 1) {
			intent.putExtra("android.intent.extra.MIME_TYPES", selected.toArray(new String[0]));
		}
		if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
			intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
		}
		return intent;
	}

	/**
	 * Returns the URL without its fragment only when it is an app HTTPS URI whose encoded fragment
	 * PushUtils recognises as a push-pair marker. Otherwise it returns null, which callers read as
	 * no change needed. The whole fragment is removed, not just the pairing entry.
	 */
	public static String stripPushPairFragment(String url) {
		if (url != null) {
			Uri uri = Uri.parse(url);
			if (PushUtils.isAppHttpsUri(uri) && PushUtils.isPushPairUrl(uri.getEncodedFragment())) {
				return uri.buildUpon().fragment(null).build().toString();
			}
		}
		return null;
	}

	/**
	 * Sends the picked URIs, or null for no selection, to the WebView callback. A null callback is
	 * ignored and a RuntimeException from the callback is swallowed, so teardown paths can call
	 * this unconditionally.
	 */
	public static void deliverFileChooserResult(ValueCallback callback, Uri[] uris) {
		if (callback != null) {
			try {
				callback.onReceiveValue(uris);
			} catch (RuntimeException e) {
			}
		}
	}

	public final void showToast(int msgResId) {
		Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before any other setup, so static helpers reach this instance even if a later
		// step fails.
		activityRef = new WeakReference(this);
		// Restores the id of a pick whose chooser was open when the previous instance saved its
		// state, and keeps lastId no smaller than that id. A saved value of 0 means no pick and is
		// skipped.
		if (savedInstanceState != null) {
			CallbackRegistry callbackRegistry = this.pickState;
			long savedId = savedInstanceState.getLong("zenlenix_launched_pick", 0L);
			if (savedId != 0) {
				callbackRegistry.launchedId = savedId;
				if (savedId > callbackRegistry.lastId) {
					callbackRegistry.lastId = savedId;
				}
			}
		}
		Window window = getWindow();
		// Needed for the status and navigation bar colours set below to take effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		int bgColor = ThemeColors.resolveColor(this, R.attr.colorSurface);
		window.setStatusBarColor(bgColor);
		window.setNavigationBarColor(bgColor);
		// User portrait is requested only above API 26, and no orientation otherwise.
		// exitCustomView reapplies the same choice after full screen ends.
		if (Build.VERSION.SDK_INT > 26) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		this.chromeBridge = new WindowHolder(getWindow());
		this.updateManager = new UpdateManager(this, getString(R.string.push_api_base_url));
		String script;
		// Reads the raw hook script in 8 KB chunks and decodes it as UTF-8. Any IO or runtime
		// failure leaves initialScript null, and initWebView then skips the download bridge.
		try (InputStream inputStream = getResources().openRawResource(R.raw.zenlenix_download_hook);
				ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
			byte[] buf = new byte[8192];
			while (true) {
				int n = inputStream.read(buf);
				if (n == -1) {
					break;
				}
				bout.write(buf, 0, n);
			}
			script = new String(bout.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			script = null;
		}
		this.initialScript = script;
		// The bridges must exist before initWebViewOrFallback runs, because initWebView registers
		// message listeners only for bridges that are non-null.
		this.downloadBridge = new NativeDownloads(this, new HostBridge(9, this));
		this.paymentBridge = new PaymentBridge();
		this.pushBridge = new CallbackDispatcher(this);
		this.attributionBridge = new AttributionBridge();
		// If the WebView cannot be built, the fallback screen stays up, and nothing is loaded,
		// prefetched or requested.
		if (initWebViewOrFallback()) {
			String savedUrl;
			if (savedInstanceState == null) {
				savedUrl = null;
			} else {
				savedUrl = savedInstanceState.getString("zenlenix_current_url");
			}
			// A saved app or auth URL is reloaded without its fragment and with zenlenix_app added,
			// which bypasses withPushFragment. Anything else, including the first launch, starts
			// from the intent.
			if (!PushUtils.isAppOrAuthHost(savedUrl) || this.webView == null) {
				loadUrl(resolveIntentUri(getIntent()), null);
			} else {
				this.errorShown = false;
				this.retryUrl = null;
				hideErrorView();
				this.webView.loadUrl(appendAppParam(Uri.parse(savedUrl).buildUpon().fragment(null).build()).toString());
			}
			// The background PrefetchTask jobs receive only the application context, so they never
			// hold this activity.
			PickRecovery.executor.execute(new PrefetchTask(getApplicationContext(), 1));
			UriFileCopier.executor.execute(new PrefetchTask(getApplicationContext(), 3));
			requestNotificationPermission();
		}
	}

	/**
	 * Asks for POST_NOTIFICATIONS at most once per app version code, and only on API 33 and above,
	 * when the permission is not yet held and a push service is available. The attempted version
	 * is saved before asking, so a dismissed dialog is not shown again until the version changes.
	 * When it asks, registration waits for code 4102 in onRequestPermissionsResult. In every other
	 * case, including older APIs, it registers at once.
	 */
	public final void requestNotificationPermission() {
		if (isFinishing()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 33) {
			boolean runtimePermissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
			// Long.MIN_VALUE is the default and stands for no attempt recorded.
			boolean notAskedForThisVersion = getApplicationContext().getSharedPreferences("zenlenix_native_push", MODE_PRIVATE)
					.getLong("automatic_notification_permission_attempt_version", Long.MIN_VALUE)
					!= NativePushRegistry.getAppVersionCode(this);
			boolean pushAvailable = false;
			try {
				// Push counts as available when Play services answer success or, failing that, Huawei Mobile
				// Services reports success. An exception from either check counts as unavailable.
				if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS) {
					pushAvailable = true;
				}
			} catch (RuntimeException e) {
			}
			if (!pushAvailable) {
				try {
					if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
						pushAvailable = true;
					}
				} catch (RuntimeException e) {
				}
			}
			if (!runtimePermissionGranted && notAskedForThisVersion && pushAvailable) {
				getApplicationContext().getSharedPreferences("zenlenix_native_push", MODE_PRIVATE).edit().putLong("automatic_notification_permission_attempt_version", NativePushRegistry.getAppVersionCode(this)).apply();
				NativePushRegistry.preferences(this).edit().putBoolean("notification_permission_asked", true).apply();
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 4102);
				return;
			}
		}
		NativePushRegistry.tryRegister(this);
	}

	/**
	 * Returns true when initWebView completes. On any RuntimeException the half-built WebView
	 * reference is dropped, and a vertical, centred layout with a title, a body, a retry button
	 * and a close button replaces the content view, and false tells callers to skip loading. The
	 * padding is 32 dp in pixels; at density 2.75 that is 88 px, and the body gets 44 px above and
	 * below.
	 */
	public final boolean initWebViewOrFallback() {
		try {
			initWebView();
			return true;
		} catch (RuntimeException e) {
			this.webView = null;
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			int pad = Math.round(32.0f * getResources().getDisplayMetrics().density);
			layout.setPadding(pad, pad, pad, pad);
			layout.setBackgroundColor(ThemeColors.resolveColor(this, R.attr.colorSurface));
			TextView titleView = new TextView(this);
			titleView.setText(R.string.web_engine_error_title);
			titleView.setTextColor(Color.WHITE);
			titleView.setTextSize(20.0f);
			titleView.setGravity(Gravity.CENTER);
			layout.addView(titleView);
			TextView bodyView = new TextView(this);
			bodyView.setText(R.string.web_engine_error_body);
			bodyView.setTextColor(ThemeColors.resolveColor(this, R.attr.colorContentPrimary));
			bodyView.setTextSize(15.0f);
			bodyView.setGravity(Gravity.CENTER);
			bodyView.setPadding(0, pad / 2, 0, pad / 2);
			layout.addView(bodyView);

			Button retryButton = new Button(this);
			retryButton.setText(R.string.web_engine_error_retry);
			retryButton.setOnClickListener(new LauncherClickListener(this, 0));
			layout.addView(retryButton);

			Button closeButton = new Button(this);
			closeButton.setText(R.string.web_engine_error_close);
			closeButton.setOnClickListener(new LauncherClickListener(this, 1));
			layout.addView(closeButton);
			setContentView(layout);
			return false;
		}
	}

	public final void cancelLoadTimeout() {
		this.uiHandler.removeCallbacks(this.loadTimeoutTask);
	}

	public final void processPickedUris(final long id, final Uri[] rawUris) {
		// The input array is cloned, and the array given to the copier is cloned again, so later
		// writes to any of these arrays do not reach the others.
		final Uri[] uris = rawUris.clone();
		final int[] sourceCodes = new int[uris.length];
		for (int i = 0; i < uris.length; i++) {
			int sourceCode;
			List<String> pathSegments = uris[i].getPathSegments();
			String authority = uris[i].getAuthority();
			String firstSegment;
			if (pathSegments == null || pathSegments.isEmpty()) {
				firstSegment = null;
			} else {
				firstSegment = pathSegments.get(0);
			}
			// A missing authority or path becomes the empty string, so the comparisons below never
			// see null.
			String authorityLower = "";
			String pathLower = firstSegment == null ? authorityLower : firstSegment.toLowerCase(Locale.US);
			if (authority != null) {
				authorityLower = authority.toLowerCase(Locale.US);
			}
			if (authorityLower.contains("photopicker")) {
				sourceCode = 4;
			} else {
				if ("media".equals(authorityLower)) {
					sourceCode = (!pathLower.startsWith("picker")) ? 1 : 4;
				} else {
					if ("com.android.providers.media.documents".equals(authorityLower)) {
						sourceCode = 1;
					} else {
						if ("com.android.externalstorage.documents".equals(authorityLower)) {
							sourceCode = 2;
						} else {
							if (!"com.android.providers.downloads.documents".equals(authorityLower)) {
								sourceCode = "downloads".equals(authorityLower) ? 3 : 5;
							} else {
								sourceCode = 3;
							}
						}
					}
				}
			}
			sourceCodes[i] = sourceCode;
		}
		// Each batch restarts the 400 ms pickProgressTask. Removing it first means overlapping
		// batches leave a single pending run.
		this.pickCount++;
		this.uiHandler.removeCallbacks(this.pickProgressTask);
		this.uiHandler.postDelayed(this.pickProgressTask, 400L);
		PickResultHandler onReady = new PickResultHandler(this, id, uris, sourceCodes);
		Context ctx = getApplicationContext();
		UriFileCopier copier;
		// Creates the shared UriFileCopier on first use, rooted at the cache directory's
		// picked-uploads folder. The class lock makes the null check and the creation one step for
		// callers that lock the same way.
		synchronized (UriFileCopier.class) {
			if (UriFileCopier.instance == null) {
				File cacheDir = ctx.getApplicationContext().getCacheDir();
				File uploadDir = new File(cacheDir, "picked-uploads");
				UriFileCopier.instance = new UriFileCopier(UriFileCopier.sessionId, uploadDir);
			}
			copier = UriFileCopier.instance;
		}
		ContentResolver contentResolver = ctx.getContentResolver();
		// The PickCopyTask job gets a second copy of the URIs, the resolver, the copier, uiHandler and the
		// PickResultHandler built from the pick id, the URIs and their source codes. Id 0 is used for results
		// that have no matched pick.
		UriFileCopier.executor.execute(new PickCopyTask(uris.clone(), contentResolver, copier, this.uiHandler, onReady, 2));
	}

	/**
	 * Tears down in an order that leaves nothing pending. First the load timeout is cancelled, the
	 * generation is advanced and the current chooser callback is answered with null. The field is
	 * then cleared so other code sees no view. Finally loading stops, the view is detached and its
	 * clients are removed before destroy. A second call finds the field null and returns after the
	 * pick cleanup.
	 */
	public final void destroyWebView() {
		cancelLoadTimeout();
		CallbackRegistry callbackRegistry = this.pickState;
		callbackRegistry.generation++;
		deliverFileChooserResult((ValueCallback) callbackRegistry.takeCurrent(), null);
		NoZoomWebView view = this.webView;
		this.webView = null;
		if (view == null) {
			return;
		}
		view.stopLoading();
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
		view.setWebChromeClient(null);
		view.setWebViewClient(null);
		view.destroy();
	}

	/**
	 * Enqueues the request with DownloadManager with a visible notification and roaming disabled,
	 * into the public directory that NativeDownloads picks from the MIME type and name, under an
	 * Example subfolder. The file name is also the title, a missing MIME type counts as
	 * octet-stream when choosing the category, and the User-Agent is optional. Any RuntimeException, including a missing DownloadManager, ends in the failure
	 * toast.
	 */
	public final void startDownload(DownloadRequest downloadRequest) {
		try {
			String url = downloadRequest.url;
			String fileName = downloadRequest.fileName;
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setTitle(fileName).setDescription(getString(R.string.download_notification_desc)).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setAllowedOverRoaming(false);
			String mimeType = downloadRequest.mimeType;
			request.setDestinationInExternalPublicDir(NativeDownloads.directoryForMimeType(NativeDownloads.resolveMimeType((mimeType == null ? "application/octet-stream" : mimeType), fileName)), "Example/" + fileName);
			request.allowScanningByMediaScanner();
			if (mimeType != null) {
				request.setMimeType(mimeType);
			}
			String userAgent = downloadRequest.userAgent;
			if (userAgent != null) {
				request.addRequestHeader("User-Agent", userAgent);
			}
			String cookie = CookieManager.getInstance().getCookie(url);
			String sanitizedCookieHeader = null;
			if (cookie != null) {
				// CR and LF are removed so the cookie value stays on one header line. An empty
				// result adds no Cookie header.
				String cookieHeader = cookie.replace("\r", "").replace("\n", "").trim();
				if (!cookieHeader.isEmpty()) {
					sanitizedCookieHeader = cookieHeader;
				}
			}
			if (sanitizedCookieHeader != null) {
				request.addRequestHeader("Cookie", sanitizedCookieHeader);
			}
			DownloadManager downloadService = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			if (downloadService == null) {
				throw new IllegalStateException("DownloadManager unavailable");
			}
			downloadService.enqueue(request);
			this.pendingDownload = null;
			showToast(R.string.download_started);
		} catch (RuntimeException e) {
			this.pendingDownload = null;
			showToast(R.string.download_failed);
		}
	}

	/**
	 * Clears both fields before doing anything, so a second call does nothing. It then removes the
	 * view from the decor view, shows the system bars again, reapplies the onCreate orientation
	 * choice and finally reports the view as hidden.
	 */
	public final void exitCustomView() {
		View view = this.customView;
		WebChromeClient.CustomViewCallback callback = this.customViewCallback;
		this.customView = null;
		this.customViewCallback = null;
		if (view != null) {
			((ViewGroup) getWindow().getDecorView()).removeView(view);
			Window window = getWindow();
			View decorView = getWindow().getDecorView();
			new WindowInsetsControllerCompat(window, decorView).show(WindowInsetsCompat.Type.systemBars());
			if (Build.VERSION.SDK_INT > 26) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			if (callback != null) {
				callback.onCustomViewHidden();
			}
		}
	}

	/**
	 * Always true above API 28. On API 28 and below it is true only when the permission check returns 0 for
	 * WRITE_EXTERNAL_STORAGE.
	 */
	public final boolean hasStoragePermission() {
		return Build.VERSION.SDK_INT > 28 || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri[] fileUris;
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FILE_CHOOSER) {
			Uri[] filteredFileUris;
			CallbackRegistry callbackRegistry = this.pickState;
			long storedId = callbackRegistry.launchedId;
			callbackRegistry.launchedId = 0L;
			// Status 3 means no launched pick, 1 means the id could be claimed, and 2 means it
			// could not.
			PickResult result = storedId == 0 ? new PickResult(3, 0L) : callbackRegistry.claim(storedId) ? new PickResult(1, storedId) : new PickResult(2, storedId);
			if (result.status == 3) {
				return;
			}
			boolean isPick = result.status == 1;
			// Results that cannot be matched keep every URI. A matched pick opened without
			// multiple mode keeps only the first URI; for example, three clip items become one.
			boolean allowMultiple = !isPick || this.fileChooserMultiple;
			if (resultCode == RESULT_OK && data != null) {
				ArrayList<Uri> fileUrisList = new ArrayList<>();
				ClipData clipData = data.getClipData();
				if (clipData != null) {
					int itemCount = Math.min(clipData.getItemCount(), 500);
					for (int i = 0; i < itemCount; i++) {
						Uri itemUri = clipData.getItemAt(i).getUri();
						if (itemUri != null) {
							fileUrisList.add(itemUri);
						}
					}
				}
				if (fileUrisList.isEmpty()) {
					Uri dataUri = data.getData();
					if (dataUri != null) {
						fileUrisList.add(dataUri);
					}
				}
				if (!fileUrisList.isEmpty()) {
					fileUris = (allowMultiple || fileUrisList.size() <= 1) ? fileUrisList.toArray(new Uri[0]) : new Uri[]{fileUrisList.get(0)};
				} else {
					fileUris = null;
				}
			} else {
				fileUris = null;
			}
			if (fileUris == null || fileUris.length == 0) {
				filteredFileUris = null;
			} else {
				ArrayList<Uri> contentUris = new ArrayList<>();
				for (Uri fileUri : fileUris) {
					if (fileUri != null && "content".equalsIgnoreCase(fileUri.getScheme()) && fileUri.getAuthority() != null) {
						contentUris.add(fileUri);
					}
				}
				filteredFileUris = !contentUris.isEmpty() ? contentUris.toArray(new Uri[0]) : null;
			}
			if (isPick) {
				long genId = result.id;
				if (filteredFileUris == null) {
					ValueCallback acceptedCallback = (ValueCallback) callbackRegistry.takeCallback(genId);
					deliverFileChooserResult(acceptedCallback, null);
					// A successful result with no usable content URI reports NO_FILE. A
					// cancelled pick answers null and shows nothing.
					showErrorMessages(getApplicationContext(), (resultCode == RESULT_OK) ? Collections.singletonList(PickSource.NO_FILE) : Collections.EMPTY_LIST);
				} else {
					processPickedUris(genId, filteredFileUris);
				}
			} else if (filteredFileUris != null) {
				// Files from a pick that can no longer be claimed are still copied, under id 0,
				// and no callback is answered here.
				processPickedUris(0L, filteredFileUris);
			}
		}
	}

	@Override
	public final void onBackPressed() {
		if (this.customView != null) {
			exitCustomView();
			return;
		}
		WebView wv = this.webView;
		if (wv != null && wv.canGoBack()) {
			wv.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public final void onDestroy() {
		cancelLoadTimeout();
		UpdateManager updateManager = this.updateManager;
		if (updateManager != null) {
			updateManager.closed = true;
			updateManager.handler.removeCallbacksAndMessages(null);
			updateManager.cancelPending();
			updateManager.executor.shutdownNow();
			this.updateManager = null;
		}
		this.uiHandler.removeCallbacks(this.pickProgressTask);
		Toast toastToCancel = this.toast;
		this.toast = null;
		if (toastToCancel != null) {
			toastToCancel.cancel();
		}
		CallbackRegistry callbackRegistry = this.pickState;
		callbackRegistry.generation++;
		deliverFileChooserResult((ValueCallback) callbackRegistry.takeCurrent(), null);
		if (this.pendingPermissionRequest != null) {
			this.pendingPermissionRequest.deny();
			this.pendingPermissionRequest = null;
		}
		if (this.downloadBridge != null) {
			this.downloadBridge.released = true;
			this.downloadBridge.executor.execute(new DownloadTask(this.downloadBridge, 0));
			this.downloadBridge.executor.shutdown();
			this.downloadBridge = null;
		}
		if (this.paymentBridge != null) {
			this.paymentBridge.released = true;
			this.paymentBridge.handler.removeCallbacksAndMessages(null);
			this.paymentBridge = null;
		}
		if (this.pushBridge != null) {
			this.pushBridge.released = true;
			this.pushBridge = null;
		}
		if (this.attributionBridge != null) {
			this.attributionBridge.released = true;
			this.attributionBridge = null;
		}
		destroyWebView();
		// Cleared only while it still points here, so a newer instance's reference survives this
		// instance's teardown.
		if (activityRef != null && activityRef.get() == this) {
			activityRef = null;
		}
		super.onDestroy();
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (this.webView == null && this.pendingStartUrl != null) {
			this.pendingStartUrl = null;
			if (!initWebViewOrFallback()) {
				this.retryPending = false;
				return;
			}
		}
		if (this.webView == null) {
			return;
		}
		loadUrl(resolveIntentUri(intent), null);
		requestNotificationPermission();
	}

	@Override
	public final void onPause() {
		WebView wv = this.webView;
		if (wv != null) {
			wv.onPause();
		}
		// Cookies are flushed on every pause so that recent changes are written to persistent
		// storage.
		CookieManager.getInstance().flush();
		super.onPause();
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 4102) {
			NativePushRegistry.tryRegister(this);
			return;
		}
		if (requestCode == REQUEST_STORAGE_PERMISSION) {
			if (!hasStoragePermission()) {
				this.pendingDownload = null;
				showToast(R.string.permission_denied);
				return;
			}
			DownloadRequest requestToStart = this.pendingDownload;
			this.pendingDownload = null;
			if (requestToStart != null) {
				startDownload(requestToStart);
				return;
			}
		} else if (requestCode == 4203) {
			PermissionRequest req = this.pendingPermissionRequest;
			this.pendingPermissionRequest = null;
			if (req != null) {
				ArrayList<String> granted = new ArrayList<>();
				for (String resource : req.getResources()) {
					if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource) && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
						granted.add(resource);
					}
				}
				if (granted.isEmpty()) {
					req.deny();
					return;
				} else {
					req.grant(granted.toArray(new String[0]));
					return;
				}
			}
		} else if (requestCode == 4204) {
			GeolocationPermissions.Callback cb = this.geoCallback;
			String origin = this.pendingGeoOrigin;
			this.geoCallback = null;
			this.pendingGeoOrigin = null;
			if (cb != null) {
				boolean fine = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
				boolean coarse = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
				cb.invoke(origin, fine || coarse, false);
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		WebView wv = this.webView;
		if (wv != null) {
			wv.onResume();
		}
		UpdateManager updateManager = this.updateManager;
		if (updateManager != null && !updateManager.closed) {
			if (updateManager.requiredUpdate != null) {
				updateManager.applyUpdateInfo(updateManager.requiredUpdate);
			}
			long now = SystemClock.elapsedRealtime();
			boolean shouldCheck = !updateManager.checkInFlight && (updateManager.lastCheckElapsed == 0 || now - updateManager.lastCheckElapsed >= 1800000);
			if (shouldCheck) {
				// The flag and the timestamp are set before the task is queued, so a quick second
				// resume does not start another check.
				updateManager.checkInFlight = true;
				updateManager.lastCheckElapsed = now;
				updateManager.executor.execute(new UpdateCheckTask(updateManager, 0));
			}
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String url;
		WebView wv = this.webView;
		if (wv == null) {
			url = this.pendingStartUrl;
		} else {
			url = wv.getUrl();
		}
		if (PushUtils.isAppOrAuthHost(url)) {
			outState.putString("zenlenix_current_url", url);
		}
		long launchedId = this.pickState.launchedId;
		if (launchedId != 0) {
			outState.putLong("zenlenix_launched_pick", launchedId);
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		this.started = true;
		String startUrl = this.pendingStartUrl;
		if (startUrl != null) {
			this.pendingStartUrl = null;
			this.retryPending = true;
			if (!initWebViewOrFallback()) {
				this.retryPending = false;
			}
			WebView wv = this.webView;
			if (wv != null) {
				wv.loadUrl(startUrl);
			}
			showToast(R.string.retry_connecting);
		} else {
			WebView wv = this.webView;
			if (wv != null) {
				wv.getSettings().setOffscreenPreRaster(true);
			}
		}
		try {
			PushConfig config = NativePushRegistry.loadPushConfig(this);
			String token = config.installationId;
			String provider = config.provider;
			if (token != null && PushUtils.canPostNotifications(this)) {
				Context installAppContext = getApplicationContext();
				if ("hms".equals(provider)) {
					if (!NativePushRegistry.registerHmsInstallation(installAppContext)) {
						NativePushRegistry.registerFirebaseInstallation(installAppContext);
					}
				} else if (!NativePushRegistry.registerFirebaseInstallation(installAppContext)) {
					NativePushRegistry.registerHmsInstallation(installAppContext);
				}
			}
		} catch (RuntimeException e) {
		}
	}

	@Override
	public final void onStop() {
		// Pre-raster is switched off while stopped, and onStart switches it back on.
		this.started = false;
		WebView wv = this.webView;
		if (wv != null) {
			wv.getSettings().setOffscreenPreRaster(false);
		}
		super.onStop();
	}

	/**
	 * Adds zenlenix_app=android to app HTTPS URLs unless that exact value is already present, and
	 * returns the same Uri when nothing changes. Example: a URL with ?zenlenix_app=ios becomes
	 * ?zenlenix_app=ios&zenlenix_app=android, because only an android value counts.
	 */
	public static Uri appendAppParam(Uri url) {
		if (!PushUtils.isAppHttpsUri(url)) {
			return url;
		}
		Uri.Builder builder = url.buildUpon();
		boolean shouldUpdate = false;
		if (!url.getQueryParameters("zenlenix_app").contains("android")) {
			builder.appendQueryParameter("zenlenix_app", "android");
			shouldUpdate = true;
		}
		return shouldUpdate ? builder.build() : url;
	}

	public final void hideErrorView() {
		View view = this.errorView;
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only while the splash is visible. Passing false hides it at once and resets its alpha.
	 * Passing true fades it to transparent over 200 ms and leaves the end step to AnimationEndTask.
	 */
	public final void setSplashVisible(boolean visible) {
		ImageView splashImageView = this.splashImage;
		if (splashImageView != null && splashImageView.getVisibility() == View.VISIBLE) {
			if (!visible) {
				splashImageView.animate().cancel();
				splashImageView.setVisibility(View.GONE);
				splashImageView.setAlpha(1.0f);
			} else {
				splashImageView.animate().alpha(0.0f).setDuration(200).withEndAction(new AnimationEndTask(2, splashImageView)).start();
			}
		}
	}

	/**
	 * Inflates the launcher layout, configures the WebView, attaches its clients and then
	 * registers the JavaScript bridges. Exceptions propagate to initWebViewOrFallback, which shows
	 * the web engine error screen for any RuntimeException. A bridge listener is registered only
	 * when WebViewFeature accepts WEB_MESSAGE_LISTENER. Where DOCUMENT_START_SCRIPT is rejected, the
	 * script is kept in pendingScript instead of being installed.
	 */
	public final void initWebView() {
		setContentView(R.layout.activity_launcher);
		this.webView = (NoZoomWebView) findViewById(R.id.webView);
		this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
		this.errorView = findViewById(R.id.errorView);
		this.errorText = (TextView) findViewById(R.id.errorText);
		this.splashImage = (ImageView) findViewById(R.id.splashImage);
		((Button) findViewById(R.id.btnRetry)).setOnClickListener(new LauncherClickListener(this, 2));
		// WebView remote debugging follows the debuggable build flag.
		boolean isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		boolean pushBridgeOk = false;
		WebView.setWebContentsDebuggingEnabled(isDebuggable);
		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setGeolocationEnabled(true);
		// Appends a fixed app marker to the default user agent instead of replacing it.
		settings.setUserAgentString(settings.getUserAgentString() + " ZenlenixAndroid/30 (direct_android)");
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setTextZoom(100);
		WebView wv = this.webView;
		if (wv != null) {
			wv.getSettings().setOffscreenPreRaster(true);
		}
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setLoadsImagesAutomatically(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		if (Build.VERSION.SDK_INT >= 26) {
			WebViewSettingsHelper.enableSafeBrowsing(settings);
			WebViewSettingsHelper.setRendererPriority(this.webView);
		}
		this.webView.setBackgroundColor(ThemeColors.resolveColor(this, R.attr.colorWebViewBackground));
		this.webView.setWebViewClient(new LauncherWebViewClient(this));
		this.webView.setWebChromeClient(new LauncherChromeClient(this));
		this.webView.setDownloadListener(new WebDownloadListener(this));
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(this.webView, true);

		// pendingScript is reset first, so a rebuilt WebView never inherits a script kept from an
		// earlier one.
		NativeDownloads downloadBridge = this.downloadBridge;
		if (downloadBridge != null) {
			String script = this.initialScript;
			if (script != null) {
				NoZoomWebView targetView = this.webView;
				downloadBridge.pendingScript = null;
				if (!WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
					downloadBridge.bridgeEnabled = false;
				} else {
					downloadBridge.bridgeEnabled = true;
					// The __ZENLENIX_ARRAY_BUFFER__ placeholder in the hook becomes true or false,
					// depending on what WebViewFeature returns for WEB_MESSAGE_ARRAY_BUFFER.
					String scriptWithDetect = script.replace("__ZENLENIX_ARRAY_BUFFER__", Boolean.toString(WebViewFeature.isFeatureSupported("WEB_MESSAGE_ARRAY_BUFFER")));
					Set allowedOrigins = NativeDownloads.ALLOWED_ORIGINS;
					WebViewCompat.addWebMessageListener(targetView, "ZenlenixNativeDownloads", allowedOrigins, new BridgeMessageListener(2, downloadBridge));
					if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
						WebViewCompat.addDocumentStartJavaScript(targetView, scriptWithDetect, allowedOrigins);
					} else {
						downloadBridge.pendingScript = scriptWithDetect;
					}
				}
			}
		}

		// The chrome bridge is set up only inside this block, so it depends on paymentBridge being
		// non-null.
		if (this.paymentBridge != null) {
			NoZoomWebView targetView = this.webView;
			PaymentBridge bridge = this.paymentBridge;
			WindowHolder chromeHolder = this.chromeBridge;
			if (!bridge.released && WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
				WebViewCompat.addWebMessageListener(targetView, "ZenlenixNativePayments", PaymentBridge.ALLOWED_ORIGINS, new BridgeMessageListener(3, bridge));
			}
			if (chromeHolder != null) {
				chromeHolder.pendingScript = null;
				if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
					// Reports the page's theme-color meta tag to the native chrome bridge.
					String themeColorScript = "(function(){if(window.__zenlenixChromeSync)return;window.__zenlenixChromeSync=true;var last=null;function send(){var b=window.ZenlenixNativeChrome;if(!b||!document.head)return;var m=document.querySelector('meta[name=\"theme-color\"]');var c=m&&m.getAttribute('content');if(c&&c!==last){last=c;b.postMessage(c);}}function start(){send();new MutationObserver(send).observe(document.head,{subtree:true,childList:true,attributes:true,attributeFilter:['content']});}if(document.readyState==='loading'){document.addEventListener('DOMContentLoaded',start,{once:true});}else{start();}})();";
					// The injected script sets window.__zenlenixChromeSync so it runs once per page.
					// It waits for DOMContentLoaded when still loading, and posts only when the
					// content value differs from the last one sent.
					Set chromeOrigins = WindowHolder.ALLOWED_ORIGINS;
					WebViewCompat.addWebMessageListener(targetView, "ZenlenixNativeChrome", chromeOrigins, new BridgeMessageListener(5, chromeHolder));
					if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
						WebViewCompat.addDocumentStartJavaScript(targetView, themeColorScript, chromeOrigins);
					} else {
						chromeHolder.pendingScript = themeColorScript;
					}
				}
			}
		}
		// A failed registration is swallowed and leaves pushBridgeReady false.
		if (this.pushBridge != null) {
			NoZoomWebView targetView = this.webView;
			CallbackDispatcher pushBridge = this.pushBridge;
			if (!pushBridge.released && WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
				try {
					WebViewCompat.addWebMessageListener(targetView, "ZenlenixPushBridge", CallbackDispatcher.ALLOWED_ORIGINS, new BridgeMessageListener(4, pushBridge));
					pushBridgeOk = true;
				} catch (RuntimeException e) {
				}
			}
		}
		this.pushBridgeReady = pushBridgeOk;
		if (this.attributionBridge != null) {
			NoZoomWebView targetView = this.webView;
			AttributionBridge attributionBridge = this.attributionBridge;
			if (!attributionBridge.released && WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
				try {
					WebViewCompat.addWebMessageListener(targetView, "ZenlenixNativeAttribution", AttributionBridge.ALLOWED_ORIGINS, new BridgeMessageListener(1, attributionBridge));
				} catch (RuntimeException e) {
				}
			}
		}
	}

	/**
	 * Opens a chooser for the pick id only when no other chooser is open and pickState.claim
	 * accepts the id. Otherwise the callback for that id gets null at once. launchedId is set
	 * before the activity starts, so the result, even in a recreated activity, can be matched. The
	 * custom intent is tried first, and the WebView's own intent is used when no activity handles
	 * it. Any other failure resets launchedId, answers null and shows an error toast.
	 */
	public final void openFileChooser(long fileId, WebChromeClient.FileChooserParams fileChooserParams) {
		CallbackRegistry callbackRegistry = this.pickState;
		if (callbackRegistry.launchedId != 0 || !callbackRegistry.claim(fileId)) {
			ValueCallback callback = (ValueCallback) callbackRegistry.takeCallback(fileId);
			deliverFileChooserResult(callback, null);
			return;
		}
		callbackRegistry.launchedId = fileId;
		this.fileChooserMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
		try {
			try {
				Intent customIntent = buildFileChooserIntent(fileChooserParams);
				startActivityForResult(customIntent, REQUEST_FILE_CHOOSER);
			} catch (ActivityNotFoundException e) {
				Intent intent = fileChooserParams.createIntent();
				intent.addCategory("android.intent.category.OPENABLE");
				startActivityForResult(intent, REQUEST_FILE_CHOOSER);
			}
		} catch (RuntimeException e) {
			// launchedId is reset only when it still holds this id.
			if (callbackRegistry.launchedId == fileId) {
				callbackRegistry.launchedId = 0L;
			}
			ValueCallback callback = (ValueCallback) callbackRegistry.takeCallback(fileId);
			deliverFileChooserResult(callback, null);
			showToast(R.string.error_file_selection);
		}
	}

	/**
	 * Loads the URI after zenlenix_app and the push fragment are applied. A target that PushUtils
	 * does not accept as an app or auth host is replaced by the dashboard URL. A non-empty
	 * customHeaders map is merged into the query string: keys already present after URL decoding
	 * are skipped, values are form-encoded while keys are not, and the fragment stays at the end.
	 * Example: .../p?x=1#f with {x:2, y:"a b"} gives .../p?x=1&y=a+b#f.
	 */
	public final void loadUrl(Uri url, Map customHeaders) {
		NoZoomWebView wv = this.webView;
		if (wv == null) {
			return;
		}
		Uri finalUrl = withPushFragment(url);
		Uri urlToLoad = PushUtils.isAppOrAuthHost(finalUrl.toString()) ? finalUrl : withPushFragment(Uri.parse(getString(R.string.web_dashboard_url)));
		if (customHeaders != null) {
			String urlText = urlToLoad.toString();
			if (!customHeaders.isEmpty()) {
				// The fragment is split off first, so a '?' inside it is never taken as the start of
				// the query.
				int fragIdx = urlText.indexOf('#');
				String fragment = fragIdx >= 0 ? urlText.substring(fragIdx) : "";
				String withoutFragment = fragIdx >= 0 ? urlText.substring(0, fragIdx) : urlText;
				int qIdx = withoutFragment.indexOf('?');
				String query = qIdx >= 0 ? withoutFragment.substring(qIdx) : "";
				String base = qIdx >= 0 ? withoutFragment.substring(0, qIdx) : withoutFragment;
				Set existingKeys = new LinkedHashSet();
				if (!query.isEmpty()) {
					String[] pairs = query.substring(1).split("&");
					for (String pair : pairs) {
						if (!pair.isEmpty()) {
							int eqIdx = pair.indexOf('=');
							String key = eqIdx >= 0 ? pair.substring(0, eqIdx) : pair;
							try {
								key = URLDecoder.decode(key, "UTF-8");
							} catch (IllegalArgumentException | UnsupportedEncodingException e) {
							}
							existingKeys.add(key);
						}
					}
				}
				StringBuilder extra = new StringBuilder();
				boolean emptyQuery = query.isEmpty();
				for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) customHeaders.entrySet()) {
					if (!existingKeys.contains(entry.getKey())) {
						boolean needsQuestion = emptyQuery && extra.length() <= 0;
						extra.append(needsQuestion ? '?' : '&');
						extra.append(entry.getKey());
						extra.append('=');
						String val = entry.getValue();
						try {
							val = URLEncoder.encode(val, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						extra.append(val);
					}
				}
				if (extra.length() != 0) {
					urlText = base + query + extra + fragment;
				}
			}
			urlToLoad = Uri.parse(urlText);
		}
		// Each new load clears the error state before navigation starts.
		this.errorShown = false;
		this.retryUrl = null;
		hideErrorView();
		wv.loadUrl(urlToLoad.toString());
	}

	/**
	 * Hands a URI to another app only for the http, https, tel, sms, mailto, market and geo
	 * schemes, compared case-insensitively. Any other scheme, or none, just shows the no-app
	 * toast. tel uses DIAL, mailto and sms use SENDTO, and the rest use VIEW. The component and
	 * selector are cleared, so only the action, data and BROWSABLE category pick the target app. A
	 * failed start shows the same toast.
	 */
	public final void openExternal(Uri url) {
		String scheme = url.getScheme();

		switch (scheme != null ? scheme.toLowerCase(Locale.US) : "") {
			case "http":
			case "https":
			case "tel":
			case "sms":
			case "mailto":
			case "market":
			case "geo":
				break;
			default:
				showToast(R.string.error_no_app);
				return;
		}

		String action = "android.intent.action.VIEW";
		if (scheme == null) {
			scheme = "";
		} else {
			scheme = scheme.toLowerCase(Locale.US);
		}
		if ("tel".equals(scheme)) {
			action = "android.intent.action.DIAL";
		} else if ("mailto".equals(scheme) || "sms".equals(scheme)) {
			action = "android.intent.action.SENDTO";
		}

		Intent intent = new Intent(action, url).addCategory("android.intent.category.BROWSABLE")
				.setComponent(null);
		intent.setSelector(null);
		try {
			startActivity(intent);
		} catch (RuntimeException e) {
			showToast(R.string.error_no_app);
		}
	}

	/**
	 * After zenlenix_app is added, decides the fragment of an app HTTPS URL. When the listener is in
	 * place, or no push service answers, an existing pairing fragment is removed. Otherwise the
	 * whole fragment is replaced by zenlenix_push_pair=<code>, with the code from NativePushRegistry
	 * encoded by Uri.encode, so any other fragment the page had is lost.
	 */
	public final Uri withPushFragment(Uri targetUrl) {
		Uri appendedUrl = appendAppParam(targetUrl);
		if (!PushUtils.isAppHttpsUri(appendedUrl)) {
			return appendedUrl;
		}
		boolean pushAvailable = false;
		try {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS) {
				pushAvailable = true;
			}
		} catch (RuntimeException e) {
		}
		if (!pushAvailable) {
			try {
				if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
					pushAvailable = true;
				}
			} catch (RuntimeException e) {
			}
		}

		if (this.pushBridgeReady || !pushAvailable) {
			return PushUtils.isPushPairUrl(appendedUrl.getEncodedFragment()) ? appendedUrl.buildUpon().fragment(null).build() : appendedUrl;
		}
		String pairingCode = NativePushRegistry.getOrCreatePairingCode(this);
		String encodedFragment = Uri.encode("zenlenix_push_pair") + "=" + Uri.encode(pairingCode);
		return appendedUrl.buildUpon().encodedFragment(encodedFragment).build();
	}

	/**
	 * Acts only on API 28 and below, and only when the permission is missing. It shows an
	 * explanatory toast, then requests WRITE_EXTERNAL_STORAGE under 4202, and the answer arrives
	 * in onRequestPermissionsResult.
	 */
	public final void requestStoragePermission() {
		if (Build.VERSION.SDK_INT <= 28) {
			if (!hasStoragePermission()) {
				showToast(R.string.permission_storage_needed);
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_STORAGE_PERMISSION);
			}
		}
	}

	/**
	 * Picks the start URL in this order: the intent data after rewriteLegacyUrl, if the result is
	 * an app HTTPS URI; then an app URI built from the click_path extra; then the dashboard URL. A
	 * rewrite that returns null discards the data URI. A null intent goes straight to the
	 * dashboard.
	 */
	public final Uri resolveIntentUri(Intent intent) {
		if (intent != null) {
			Uri data = intent.getData();
			Uri finalUri = data;
			if (data != null) {
				String rewritten = PushUtils.rewriteLegacyUrl(data.toString());
				finalUri = rewritten == null ? null : Uri.parse(rewritten);
			}
			if (PushUtils.isAppHttpsUri(finalUri)) {
				return finalUri;
			}
			Uri launch = PushUtils.buildAppUri(intent.getStringExtra("click_path"));
			if (launch != null) {
				return launch;
			}
		}
		return Uri.parse(getString(R.string.web_dashboard_url));
	}

	/**
	 * Switches to the error screen. It stops the load timeout, keeps the failed URL for retry only
	 * if it is an app or auth host, hides the progress bar and the splash at once, and shows the
	 * load-failed text.
	 */
	public final void showErrorPage(String failedUrl) {
		cancelLoadTimeout();
		this.errorShown = true;
		this.retryUrl = !PushUtils.isAppOrAuthHost(failedUrl) ? null : failedUrl;
		View progressBar = this.progressBar;
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		setSplashVisible(false);
		TextView textView = this.errorText;
		if (textView != null) {
			textView.setText(R.string.error_load_failed);
		}
		View view = this.errorView;
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

}
