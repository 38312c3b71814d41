package app.runner;

import ai.zenlenix.app.LauncherActivity;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.push2.PushUtils;

import ai.zenlenix.support.BackgroundTask;
import ai.zenlenix.support.FileListRequest;
import ai.zenlenix.support.ImageDecoder;
import ai.zenlenix.support.LauncherWebChromeClient;
import ai.zenlenix.support.PickDiagnostics;
import ai.zenlenix.support.PickEvent;
import ai.zenlenix.support.PickNotice;
import ai.zenlenix.support.PickRecovery;
import ai.zenlenix.support.PickedFile;
import ai.zenlenix.support.PickedItem;
import ai.zenlenix.support.ServiceNotification;
import ai.zenlenix.support.UpdateGate;
import ai.zenlenix.support.UpdateInfo;
import ai.zenlenix.support.WindowConfig;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

// Runs one of several small tasks, selected by kind, on a target with an argument.
public final class TaskRunner implements Runnable {
    /**
     * Selects the branch in run(). Any value without its own case runs the default branch, which
     * treats target as a Runnable.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Argument order is (target, kind, argument), which differs from the field order. Callers must
     * pass the kind second.
     */
    public TaskRunner(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Hands a provider to a DeferredProvider exactly once. A second call fails before the lock is
     * taken, because the delegate is no longer EMPTY_PROVIDER.
     */
    private final void provideDeferred() {
        components.DeferredProvider deferredProvider = (components.DeferredProvider) this.target;
        inject.ValueProvider provider = (inject.ValueProvider) argument;
        if (deferredProvider.delegate != components.DeferredProvider.EMPTY_PROVIDER) {
            throw new IllegalStateException("provide() can be called only once.");
        }
        common.DeferredHandler handler;
        // The handler is cleared and the delegate set under one lock, so no reader can see the new
        // delegate with the old handler still attached.
        synchronized (deferredProvider) {
            handler = deferredProvider.handler;
            deferredProvider.handler = null;
            deferredProvider.delegate = provider;
        }
        // This throws a NullPointerException if the handler was already cleared.
        handler.getClass();
    }

    /**
     * Before the set is resolved (values == null), the provider is queued. Afterwards, its value
     * is computed at once and added. Both paths hold the set's lock, so a provider cannot fall
     * between the queue and the resolved values.
     */
    private final void addToLazySet() {
        components.LazyProviderSet lazySet = (components.LazyProviderSet) this.target;
        inject.ValueProvider provider = (inject.ValueProvider) argument;
        synchronized (lazySet) {
            if (lazySet.values == null) {
                lazySet.providers.add(provider);
            } else {
                lazySet.values.add(provider.get());
            }
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        WorkProcessor processor = (WorkProcessor) target;
        work.WorkId workId = (work.WorkId) argument;
        synchronized (processor.lock) {
            // Every listener is told the work is not rescheduled (false). This happens while the
            // processor's lock is held, so listeners must not block on that lock.
            for (ExecutionListener listener : (ArrayList<ExecutionListener>) processor.executionListeners) {
                listener.onExecuted(workId, false);
            }
        }
    
                break;
            }
            case 1: {
        provideDeferred();
    
                break;
            }
            case 2: {
        addToLazySet();
    
                break;
            }
            case 3: {
        ((launch.WorkLauncher) ((limits.WorkTimeoutTracker) target).launcher).stopWork((WorkToken) argument, 3);
    
                break;
            }
            case 4: {
        jobs.PriorityThreadFactory threadFactory = (jobs.PriorityThreadFactory) target;
                Object task = argument;
                // The priority and StrictMode policy are applied to the current thread before the
                // task runs, so the task always runs under the factory's settings. When the policy
                // is null, the thread keeps whatever policy it already had.
                android.os.Process.setThreadPriority(threadFactory.threadPriority);
                StrictMode.ThreadPolicy threadPolicy = threadFactory.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                ((Runnable) task).run();

    
                break;
            }
            case 5: {
        Callable callable = (Callable) target;
                webkit.FutureCompleter completer = (webkit.FutureCompleter) argument;
                futures.SettableResult result = (jobs.ResultFuture) completer.future;
                // Any checked or unchecked exception from the callable completes the future
                // exceptionally rather than escaping run(). Errors still propagate.
                try {
                    Object value = callable.call();
                    result.set(value);
                } catch (Exception e) {
                    result.setException(e);
                }
    
                break;
            }
            case 6: {
        List<constraints.ConstraintListener> list = (List<constraints.ConstraintListener>) target;
        trackers.ConstraintTracker tracker = (trackers.ConstraintTracker) argument;
        // Every listener receives the same snapshot of the tracker's state, read once per
        // listener.
        for (constraints.ConstraintListener listener : list) {
            listener.onConstraintChanged(tracker.currentState);
        }
    
                break;
            }
            case 7: {
        LauncherActivity launcherActivity = (LauncherActivity) target;
        androidx.activity.y_2 dispatcher = (androidx.activity.y_2) argument;
        int activityFlag = androidx.activity.m_2.r;
        androidx.activity.g_2 observer = new androidx.activity.g_2(dispatcher, launcherActivity);
        launcherActivity.a_3.a(observer);
    
                break;
            }
            case 8: {
        LauncherWebChromeClient webChromeClient = (LauncherWebChromeClient) target;
        webChromeClient.getClass();
        Handler mainHandler = LauncherActivity.MAIN_HANDLER;
        LauncherActivity launcherActivity = webChromeClient.activity;
        launcherActivity.getClass();
        PermissionRequest permissionRequest = (PermissionRequest) argument;
        // Requests from origins that are not allowed are denied before any state changes, so they
        // never replace a pending request.
        if (!security.NameSanitizer.isAllowedOrigin(permissionRequest.getOrigin().toString())) {
            permissionRequest.deny();
        } else {
            // Only one permission request is kept pending. An older one is denied so that its page
            // is not left waiting forever.
            PermissionRequest previousRequest = launcherActivity.pendingPermissionRequest;
            if (previousRequest != null) {
                previousRequest.deny();
                launcherActivity.pendingPermissionRequest = null;
            }
            Set<String> missingPermissions = new LinkedHashSet<>();
            ArrayList<String> grantedResources = new ArrayList<>();
            // Audio capture is the only resource this code can grant. A request made only for
            // other resources ends up empty and is denied.
            for (String resource : permissionRequest.getResources()) {
                if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                    grantedResources.add(resource);
                    if (content.PermissionChecker.checkSelfPermission(launcherActivity, "android.permission.RECORD_AUDIO") != 0) {
                        missingPermissions.add("android.permission.RECORD_AUDIO");
                    }
                }
            }
            if (grantedResources.isEmpty()) {
                permissionRequest.deny();
            } else if (missingPermissions.isEmpty()) {
                permissionRequest.grant((String[]) grantedResources.toArray(new String[0]));
            } else {
                launcherActivity.pendingPermissionRequest = permissionRequest;
                // The request waits here until the runtime permission result for request code 4203
                // arrives. The handler for that code must resolve or deny
                // pendingPermissionRequest.
                compat.PermissionRequester.requestPermissions(launcherActivity, (String[]) missingPermissions.toArray(new String[0]), 4203);
            }
        }
    
                break;
            }
            case 9: {
        webkit.ReplyCallback replyCallback = (webkit.ReplyCallback) target;
        String reply = (String) argument;
        // When the feature is off, the reply is dropped silently. When the framework does not
        // support it, the exception is thrown and then swallowed, so the caller never sees a
        // failure.
        if (PushUtils.isFeatureEnabled("WEB_MESSAGE_LISTENER")) {
            try {
                replyCallback.getClass();
                if (webkit.WebViewFeatures.messageListener.isSupported()) {
                    replyCallback.proxy.postMessage(reply);
                } else {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
            } catch (RuntimeException unused) {
            }
        }
    
                break;
            }
            case 10: {
        String largeIconUrl = (String) target;
        Bitmap bitmap = null;
        int redirectCount = 0;
        // Follows at most three redirects; any failure ends the download without a bitmap.
        while (redirectCount <= 3) {
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = (HttpURLConnection) new URL(largeIconUrl).openConnection();
                httpURLConnection.setConnectTimeout(4000);
                httpURLConnection.setReadTimeout(4000);
                // Redirects are followed by hand, so each hop can be checked for HTTPS and
                // counted.
                httpURLConnection.setInstanceFollowRedirects(false);
                httpURLConnection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp");
                httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode >= 300 && responseCode < 400) {
                    String headerField = httpURLConnection.getHeaderField("Location");
                    // With redirectCount == 3, this is the fourth response, so a further redirect
                    // is abandoned. At most 3 hops are followed.
                    if (headerField == null || redirectCount == 3) {
                        break;
                    }
                    largeIconUrl = new URL(new URL(largeIconUrl), headerField).toString();
                    if (!ImageDecoder.isHttpsUrl(largeIconUrl)) {
                        break;
                    }
                } else {
                    // The declared length is checked first, and -1 (unknown length) passes. The
                    // read loop below enforces the real 1 MiB (1048576 byte) cap in either case.
                    if (responseCode >= 200 && responseCode < 300 && httpURLConnection.getContentLength() <= 1048576) {
                        byte[] byteArray;
                        try (InputStream inputStream = httpURLConnection.getInputStream()) {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            int length = 0;
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                length += read;
                                // The count is checked before writing, so the buffer never holds
                                // more than 1 MiB. An oversize body throws and is discarded
                                // through the catch.
                                if (length > 1048576) {
                                    throw new IOException("notification_image_too_large");
                                }
                                byteArrayOutputStream.write(buffer, 0, read);
                            }
                            byteArray = byteArrayOutputStream.toByteArray();
                        }
                        bitmap = ImageDecoder.decodeBitmap(byteArray);
                    }
                    // Any response that is not a redirect ends the loop, whether or not a bitmap
                    // was decoded.
                    break;
                }
            } catch (IOException | RuntimeException unused) {
                break;
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            redirectCount++;
        }
        // When no bitmap was obtained, no notification is posted at all.
        if (bitmap != null) {
            ServiceNotification serviceNotification = (ServiceNotification) argument;
            compat.NotificationBuilder builder = notifications.NotificationFactory.createBuilder(serviceNotification.service, serviceNotification.tag, serviceNotification.title, serviceNotification.contentIntent, bitmap);
            compat.Notifier notifier = serviceNotification.owner;
            int notificationId = serviceNotification.notificationId;
            try {
                notifier.notify(notificationId, builder.build());
            } catch (SecurityException unused) {
            }
        }
        break;
            }
            case 11: {
        WindowConfig windowConfig = (WindowConfig) target;
        windowConfig.getClass();
        int colorInt = (Integer) argument;
        Window window = windowConfig.window;
        window.setStatusBarColor(colorInt);
        window.setNavigationBarColor(colorInt);
        // Perceived brightness uses Rec. 601 weights. For example, white gives (255*0.114 +
        // 255*0.587 + 255*0.299)/255 = 1.0 > 0.6, so dark icons are used. Pure red gives 0.299, so
        // light icons are used.
        boolean lightBars = ((Color.blue(colorInt) * 0.114d) + ((Color.green(colorInt) * 0.587d) + (Color.red(colorInt) * 0.299d))) / 255.0d > 0.6d;
        View decorView = window.getDecorView();
        keyboard.KeyboardController keyboardController = new keyboard.KeyboardController(decorView);
        int sdkInt = Build.VERSION.SDK_INT;
        appearance.WindowAppearanceController controller;
        // The controller is chosen by API level: 30 and up, 26 to 29, and below 26. Each gets its
        // own mode flag.
        if (sdkInt >= 30) {
            controller = new bars.SystemBarsController(window, keyboardController, 1);
        } else if (sdkInt >= 26) {
            controller = new bars.DecorBarsController(window, keyboardController, 0);
        } else {
            controller = new bars.SystemBarsController(window, keyboardController, 0);
        }
        controller.setLightStatusBars(lightBars);
        controller.setLightNavigationBars(lightBars);
    
                break;
            }
            case 12: {
        UpdateGate updateGate = (UpdateGate) target;
        // The in-flight flag is cleared even when the result is null or the gate is closed, so a
        // later check can start.
        updateGate.checking = false;
        UpdateInfo updateInfo = (UpdateInfo) argument;
        if (updateInfo != null) {
            if (!updateGate.isClosed()) {
                String channel = updateInfo.channel;
                if ("required".equals(channel)) {
                    updateGate.requiredUpdate = updateInfo;
                    updateGate.showUpdate(updateInfo);
                } else {
                    // Leaving the required state hides the dialog once. It may be hidden again
                    // below, and hideUpdate must tolerate repeated calls.
                    boolean hadRequiredUpdate = updateGate.requiredUpdate != null;
                    updateGate.requiredUpdate = null;
                    if (hadRequiredUpdate) {
                        updateGate.hideUpdate();
                    }
                    if (!"optional".equals(channel)) {
                        updateGate.hideUpdate();
                    } else if (updateInfo.latestVersionCode > updateGate.context.getSharedPreferences("zenlenix_update_gate", 0).getInt("dismissed_latest_version_code", 0)) {
                        updateGate.showUpdate(updateInfo);
                    } else {
                        updateGate.hideUpdate();
                    }
                }
            }
        }
    
                break;
            }
            case 13: {
        Context context = (Context) target;
        ArrayList lines = (ArrayList) argument;
        try {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("zenlenix_pick_diagnostics", 0);
            // New lines are merged into the stored history, and commit() writes synchronously on
            // this executor thread. Storage failures are ignored.
            String events = PickDiagnostics.mergeEvents(sharedPreferences.getString("events", null), lines);
            sharedPreferences.edit().putString("events", events).commit();
        } catch (RuntimeException unused) {
        }
    
                break;
            }
            case 14: {
        jobs.PickResultHandler pickResultHandler = (jobs.PickResultHandler) target;
        LauncherActivity launcherActivity = (LauncherActivity) pickResultHandler.activity;
        // The count is clamped at 0, so an extra completion cannot drive it negative. The progress
        // toast is removed only when the last pick finishes.
        int remainingPicks = launcherActivity.activePickCount = Math.max(0, launcherActivity.activePickCount - 1);
        Handler mainHandler = launcherActivity.mainHandler;
        if (remainingPicks == 0) {
            mainHandler.removeCallbacks(launcherActivity.pickProgressRunnable);
            Toast toast = launcherActivity.pickProgressToast;
            launcherActivity.pickProgressToast = null;
            if (toast != null) {
                toast.cancel();
            }
        }
        long callbackId = pickResultHandler.callbackId;
        // An id of 0 means no chooser callback. When the callback has already been taken, it also
        // yields null. Either case is counted as an orphaned delivery (2).
        ValueCallback<Uri[]> valueCallback = callbackId == 0L ? null : (ValueCallback) launcherActivity.fileChooserCallbacks.take(callbackId);
        int delivery = valueCallback == null ? 2 : 1;
        long currentTimeMillis = System.currentTimeMillis();
        List<PickedItem> pickedItems = (List) argument;
        ArrayList<PickEvent> pickEvents = new ArrayList<>(pickedItems.size());
        for (PickedItem pickedItem : pickedItems) {
            int index = pickedItem.index;
            // An index outside the sources array falls back to source 5 (CLOUD_OTHER).
            int source = (index < 0 || index >= ((int[]) pickResultHandler.sources).length) ? 5 : ((int[]) pickResultHandler.sources)[index];
            ExecutorService diagnosticsExecutor = PickDiagnostics.ioExecutor;
            int mediaType;
            // Passed-through items (outcome 2) are not inspected, so they are always counted as
            // NON_IMAGE.
            if (pickedItem.outcome != 2) {
                String mimeType = PushUtils.mimeTypeOf(pickedItem.mimeType);
                if (mimeType == null) {
                    mediaType = 7;
                } else if ("image/jpeg".equals(mimeType)) {
                    mediaType = 1;
                } else if ("image/png".equals(mimeType)) {
                    mediaType = 2;
                } else if ("image/heic".equals(mimeType) || "image/heif".equals(mimeType)
                        || "image/heic-sequence".equals(mimeType) || "image/heif-sequence".equals(mimeType)) {
                    mediaType = 3;
                } else if ("image/avif".equals(mimeType)) {
                    mediaType = 4;
                } else if (mimeType.startsWith("image/")) {
                    mediaType = 5;
                } else {
                    mediaType = 6;
                }
            } else {
                mediaType = 6;
            }
            long sizeBytes = pickedItem.sizeBytes;
            // Size buckets: <=0 is 1, <1 MiB is 2, <5 MiB is 3, <20 MiB is 4, <=50 MiB is 5, and
            // larger is 6. Exactly 50 MiB (52428800) still falls in bucket 5.
            int sizeBucket = sizeBytes <= 0L ? 1
                    : sizeBytes < 1048576L ? 2
                    : sizeBytes < 5242880L ? 3 : sizeBytes < 20971520L ? 4 : sizeBytes <= 52428800L ? 5 : 6;
            pickEvents.add(new PickEvent(currentTimeMillis, delivery, source, mediaType, sizeBucket, pickedItem.outcome, pickedItem.detail));
        }
        ExecutorService ioExecutor = PickDiagnostics.ioExecutor;
        if (!pickEvents.isEmpty()) {
            Context applicationContext = launcherActivity.getApplicationContext();
            ArrayList<String> lines = new ArrayList<>(pickEvents.size());
            for (PickEvent pickEvent : pickEvents) {
                // Lines use the form v1|seconds|25|delivery|source|type|size|outcome|detail. Each
                // code maps to a name, and an unknown code throws a NullPointerException.
                StringBuilder sb = new StringBuilder("v1|");
                sb.append(pickEvent.timestampMillis / 1000L);
                sb.append("|25|");
                String deliveryName;
                int deliveryCode = pickEvent.delivery;
                if (deliveryCode != 1) {
                    if (deliveryCode != 2) {
                        throw null;
                    }
                    deliveryName = "ORPHANED";
                } else {
                    deliveryName = "DELIVERED";
                }
                sb.append(deliveryName);
                sb.append('|');
                String sourceName;
                int sourceCode = pickEvent.source;
                if (sourceCode != 1) {
                    if (sourceCode != 2) {
                        if (sourceCode != 3) {
                            if (sourceCode != 4) {
                                if (sourceCode != 5) {
                                    throw null;
                                }
                                sourceName = "CLOUD_OTHER";
                            } else {
                                sourceName = "PHOTO_PICKER";
                            }
                        } else {
                            sourceName = "DOWNLOADS";
                        }
                    } else {
                        sourceName = "EXTERNAL_STORAGE";
                    }
                } else {
                    sourceName = "MEDIA_DOCUMENTS";
                }
                sb.append(sourceName);
                sb.append('|');
                String typeName;
                switch (pickEvent.mediaType) {
                    case 1:
                        typeName = "JPEG";
                        break;
                    case 2:
                        typeName = "PNG";
                        break;
                    case 3:
                        typeName = "HEIC";
                        break;
                    case 4:
                        typeName = "AVIF";
                        break;
                    case 5:
                        typeName = "IMAGE_OTHER";
                        break;
                    case 6:
                        typeName = "NON_IMAGE";
                        break;
                    case 7:
                        typeName = "UNKNOWN";
                        break;
                    default:
                        throw null;
                }
                sb.append(typeName);
                sb.append('|');
                String sizeName;
                switch (pickEvent.sizeBucket) {
                    case 1:
                        sizeName = "NONE";
                        break;
                    case 2:
                        sizeName = "UNDER_1_MIB";
                        break;
                    case 3:
                        sizeName = "UNDER_5_MIB";
                        break;
                    case 4:
                        sizeName = "UNDER_20_MIB";
                        break;
                    case 5:
                        sizeName = "UNDER_50_MIB";
                        break;
                    case 6:
                        sizeName = "OVER_50_MIB";
                        break;
                    default:
                        throw null;
                }
                sb.append(sizeName);
                sb.append('|');
                String outcomeName;
                switch (pickEvent.outcome) {
                    case 1:
                        outcomeName = "COPIED";
                        break;
                    case 2:
                        outcomeName = "PASSED_THROUGH";
                        break;
                    case 3:
                        outcomeName = "NOT_IMAGE";
                        break;
                    case 4:
                        outcomeName = "EMPTY";
                        break;
                    case 5:
                        outcomeName = "FILE_TOO_LARGE";
                        break;
                    case 6:
                        outcomeName = "PICK_TOO_LARGE";
                        break;
                    case 7:
                        outcomeName = "UNREADABLE";
                        break;
                    case 8:
                        outcomeName = "WRITE_FAILED";
                        break;
                    default:
                        throw null;
                }
                sb.append(outcomeName);
                sb.append('|');
                sb.append(pickEvent.detail);
                lines.add(sb.toString());
            }
            try {
                // Persistence runs on the diagnostics executor. When it rejects the task, the
                // events are lost, but result delivery is not affected.
                PickDiagnostics.ioExecutor.execute(new TaskRunner(applicationContext, 13, lines));
            } catch (RuntimeException unused) {
            }
        }
        Uri[] uriArr = (Uri[]) pickResultHandler.uris;
        // With no live chooser callback, the usable files are recovered through PickRecovery
        // instead of the page. When nothing is usable, notices are shown instead.
        if (valueCallback == null) {
            ArrayList<PickedFile> copiedFiles = new ArrayList<>();
            for (PickedItem pickedItem : pickedItems) {
                if (pickedItem.outcome == 1) {
                    File copiedFile = pickedItem.copiedFile;
                    if (copiedFile != null) {
                        String mimeType = pickedItem.mimeType;
                        if (mimeType != null) {
                            copiedFiles.add(new PickedFile(mimeType, copiedFile));
                        }
                    }
                }
            }
            ArrayList<Uri> passedUris = new ArrayList<>();
            int failedCount = 0;
            int tooLargeCount = 0;
            for (PickedItem pickedItem : pickedItems) {
                int outcome = pickedItem.outcome;
                if (outcome == 2) {
                    int index = pickedItem.index;
                    if (index >= 0 && index < uriArr.length) {
                        passedUris.add(uriArr[index]);
                        continue;
                    }
                }
                // Copied items are skipped here only when they would have been added to
                // copiedFiles above. This keeps the failure counts consistent with that list.
                if (outcome == 1 && pickedItem.copiedFile != null && pickedItem.mimeType != null) {
                    continue;
                }
                failedCount++;
                // Outcomes 5 and 6 (file too large and pick too large) are counted as size
                // failures.
                if (outcome == 5 || outcome == 6) {
                    tooLargeCount++;
                }
            }
            Context applicationContext = launcherActivity.getApplicationContext();
            if (copiedFiles.isEmpty() && passedUris.isEmpty()) {
                LauncherActivity.showPickNotices(applicationContext, common.PickNotices.forCounts(failedCount, tooLargeCount, 0));
            } else {
                FileListRequest fileListRequest = new FileListRequest(applicationContext, failedCount, tooLargeCount);
                Uri[] passedUriArray = (Uri[]) passedUris.toArray(new Uri[0]);
                ExecutorService recoveryExecutor = PickRecovery.executor;
                PickRecovery.executor.execute(new transfer.PickCopyTask(applicationContext.getApplicationContext(), new ArrayList<>(copiedFiles), (Uri[]) passedUriArray.clone(), mainHandler, fileListRequest, 1));
            }
        } else {
            ArrayList<Uri> resultUris = new ArrayList<>();
            int failedCount = 0;
            int tooLargeCount = 0;
            for (PickedItem pickedItem : pickedItems) {
                int outcome = pickedItem.outcome;
                if (outcome == 2) {
                    int index = pickedItem.index;
                    if (index >= 0 && index < uriArr.length) {
                        resultUris.add(uriArr[index]);
                        continue;
                    }
                }
                if (outcome == 1) {
                    File copiedFile = pickedItem.copiedFile;
                    if (copiedFile != null) {
                        try {
                            // A copied file that cannot be turned into a content URI falls through
                            // and is counted as a failure.
                            resultUris.add(content.FileUriProvider.getUriForFile(launcherActivity, launcherActivity.getPackageName() + ".pickeduploads", copiedFile));
                            continue;
                        } catch (RuntimeException unused) {
                        }
                    }
                }
                failedCount++;
                int failedOutcome = pickedItem.outcome;
                if (failedOutcome == 5 || failedOutcome == 6) {
                    tooLargeCount++;
                }
            }
            // An empty result is delivered as null rather than an empty array.
            LauncherActivity.deliverFileChooserResult(valueCallback, resultUris.isEmpty() ? null : (Uri[]) resultUris.toArray(new Uri[0]));
            Context applicationContext = launcherActivity.getApplicationContext();
            int deliveredCount = resultUris.size();
            // No notice is shown when nothing failed. When every failure is size-related, the size
            // notice is shown. Otherwise the notice depends on whether anything was delivered.
            LauncherActivity.showPickNotices(applicationContext,
                    failedCount <= 0 ? Collections.EMPTY_LIST
                    : tooLargeCount == failedCount ? Collections.singletonList(PickNotice.TOO_LARGE)
                    : Collections.singletonList(deliveredCount > 0 ? PickNotice.FAILED_SOME : PickNotice.FAILED_ALL));
        }
    
                break;
            }
            case 15: {
        ((messaging.IntentHandler) target).handle((Intent) argument);
    
                break;
            }
            case 16: {
        tasks.TaskCompletion taskCompletion = (tasks.TaskCompletion) argument;
        messaging.ResultSupplier resultSupplier = (messaging.ResultSupplier) target;
        try {
            // A failure in compute() completes the source exceptionally instead of propagating.
            taskCompletion.complete(resultSupplier.compute());
        } catch (Exception e) {
            taskCompletion.source.setException(e);
        }
    
                break;
            }
            case 17: {
        int schedulerState = JobInfoSchedulerService.a;
        ((JobInfoSchedulerService) target).jobFinished((JobParameters) argument, false);
    
                break;
            }
            case 18: {
        Handler handler;
        Looper mainLooper = Looper.getMainLooper();
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 28 and later, an asynchronous main-thread handler is used. Older levels use a
        // plain Handler.
        if (sdkInt >= 28) {
            handler = handlers.AsyncHandlers.createAsync(mainLooper);
        } else {
            handler = new Handler(mainLooper);
        }
        Random random = new Random();
        // Math.max(1000, 1) is always 1000, so the jitter is 0 to 999 ms. This gives a delay of
        // 5000 to 5999 ms.
        int delayJitter = random.nextInt(Math.max(1000, 1));
        Context context = (Context) argument;
        handler.postDelayed(new BackgroundTask(context, 4), delayJitter + 5000);
    
                break;
            }
            default: {
        Runnable task = (Runnable) target;
        tracking.TaskCounter taskCounter = (tracking.TaskCounter) argument;
        // The counter is notified even when the task throws, so the finish count stays balanced.
        try {
            task.run();
        } finally {
            taskCounter.onTaskFinished();
        }
    
                break;
            }
        }
    }

}
