/*
 * Carries out one deferred job, picked by an integer kind, on a target and an argument fixed at
 * construction; run() casts both to the types its case expects. The jobs are: answering a WebView
 * permission request for audio capture, posting a reply through a JavaScript reply proxy,
 * downloading a notification's large icon and re-posting the notification with it, tinting the
 * system bars, finishing an update check, saving pick diagnostics, and processing file-pick
 * results. The pick-result job formats diagnostic lines and hands them to a new kind-13 runner on
 * the diagnostics executor. It then either delivers URIs to a waiting file-chooser callback or,
 * when no callback is found, queues a copy task.
 */
package app.runner;

import ai.zenlenix.app.LauncherActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewFeature;

import app.bridge.UpdateManager;
import app.bridge.CopyResult;
import app.bridge.LauncherChromeClient;
import app.bridge.PendingQuery;
import app.bridge.PickRecovery;
import app.bridge.PickSource;
import app.bridge.PickedFile;
import app.bridge.PushUtils;
import app.bridge.UpdateInfo;
import app.bridge.WindowHolder;

import ai.zenlenix.support.ImageDecoder;
import ai.zenlenix.support.PickDiagnostics;
import ai.zenlenix.support.PickEvent;
import ai.zenlenix.support.ServiceNotification;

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
import java.util.Set;

// Runs one of several small tasks, selected by kind, on a target with an argument.
public final class TaskRunner implements Runnable {
    /**
     * Selects the branch in run(); a value without its own case does nothing.
     */
    public final int kind;
    /**
     * The object the selected case works on; its runtime type must match what that case casts it
     * to.
     */
    public final Object target;
    /**
     * Extra input for the case, such as a reply string, a colour or a list of pick results; case
     * 10 reads it only after the download yields a bitmap.
     */
    public final Object argument;

    /**
     * Kind is the middle parameter, not the first; a target or argument of the wrong type for the
     * kind fails with ClassCastException inside run().
     */
    public TaskRunner(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Only kinds 8 through 14 have branches; any other kind returns without doing anything.
        switch (kind) {
            case 8: {
        LauncherChromeClient webChromeClient = (LauncherChromeClient) target;
        LauncherActivity launcherActivity = webChromeClient.activity;
        // getClass() dereferences the activity, so a null activity fails here with
        // NullPointerException before the request is answered.
        launcherActivity.getClass();
        PermissionRequest permissionRequest = (PermissionRequest) argument;
        // Pages whose origin PushUtils.isAppHost rejects are denied at once, before any pending
        // request is touched.
        if (!PushUtils.isAppHost(permissionRequest.getOrigin().toString())) {
            permissionRequest.deny();
        } else {
            // At most one request is kept pending, so an earlier one is denied and cleared before
            // this one is handled.
            PermissionRequest previousRequest = launcherActivity.pendingPermissionRequest;
            if (previousRequest != null) {
                previousRequest.deny();
                launcherActivity.pendingPermissionRequest = null;
            }
            // LinkedHashSet keeps insertion order and drops duplicates, so RECORD_AUDIO is asked
            // for once even if AUDIO_CAPTURE is listed twice.
            Set<String> missingPermissions = new LinkedHashSet<>();
            ArrayList<String> grantedResources = new ArrayList<>();
            // Only AUDIO_CAPTURE is collected; any other resource in the request, such as video
            // capture, is left out of the grant.
            for (String resource : permissionRequest.getResources()) {
                if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                    grantedResources.add(resource);
                    if (ContextCompat.checkSelfPermission(launcherActivity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add("android.permission.RECORD_AUDIO");
                    }
                }
            }
            // A request that asks for no audio resource is denied as a whole.
            if (grantedResources.isEmpty()) {
                permissionRequest.deny();
            } else if (missingPermissions.isEmpty()) {
                // The runtime permission is already held, so only the collected audio resources
                // are granted at once.
                permissionRequest.grant(grantedResources.toArray(new String[0]));
            } else {
                // The request stays unanswered in pendingPermissionRequest while the system asks
                // for the missing permissions under request code 4203.
                launcherActivity.pendingPermissionRequest = permissionRequest;
                ActivityCompat.requestPermissions(launcherActivity, missingPermissions.toArray(new String[0]), 4203);
            }
        }
    
                break;
            }
            case 9: {
        // Case 9 sends a string reply back through the page's JavaScript reply proxy.
        JavaScriptReplyProxy replyCallback = (JavaScriptReplyProxy) target;
        String reply = (String) argument;
        // When the feature is off, the reply is dropped silently. A failure to post is swallowed,
        // so the caller never sees it.
        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            try {
                replyCallback.postMessage(reply);
            } catch (RuntimeException unused) {
            }
        }
    
                break;
            }
            case 10: {
        // Case 10: the target is the icon URL and the argument is the notification to re-post.
        String largeIconUrl = (String) target;
        Bitmap bitmap = null;
        // Counts redirects already followed. The loop allows values 0 to 3, so there are at most
        // four requests, and a redirect seen when the count is 3 stops the loop at the check
        // below.
        int redirectCount = 0;
        // Follows at most three redirects; any failure ends the download without a bitmap.
        while (redirectCount <= 3) {
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = (HttpURLConnection) new URL(largeIconUrl).openConnection();
                httpURLConnection.setConnectTimeout(4000);
                httpURLConnection.setReadTimeout(4000);
                // Redirects are handled by hand so each new target can be checked with
                // ImageDecoder.isHttpsUrl before it is fetched.
                httpURLConnection.setInstanceFollowRedirects(false);
                httpURLConnection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp");
                // Identity encoding asks for an uncompressed body, so the byte count checked below
                // matches the image bytes that are decoded.
                httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode >= 300 && responseCode < 400) {
                    String location = httpURLConnection.getHeaderField("Location");
                    if (location == null || redirectCount == 3) {
                        break;
                    }
                    // Location is resolved against the current URL, so a relative value such as
                    // "/icon.png" becomes a full URL on the same host.
                    largeIconUrl = new URL(new URL(largeIconUrl), location).toString();
                    if (!ImageDecoder.isHttpsUrl(largeIconUrl)) {
                        break;
                    }
                } else {
                    // Only 2xx responses are read. getContentLength returns -1 when the length is
                    // not declared, which passes this test, so the running count in the read loop
                    // is what caps the body at 1 MiB.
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
                                // For example, 128 full reads of 8192 bytes give exactly 1048576
                                // and are still accepted; one more byte throws, the catch ends the
                                // loop, and no bitmap is set.
                                if (length > 1048576) {
                                    throw new IOException("notification_image_too_large");
                                }
                                byteArrayOutputStream.write(buffer, 0, read);
                            }
                            byteArray = byteArrayOutputStream.toByteArray();
                        }
                        bitmap = ImageDecoder.decodeBitmap(byteArray);
                    }
                    // Any response that is not a redirect ends the loop, whether or not an image
                    // was read.
                    break;
                }
            } catch (IOException | RuntimeException unused) {
                break;
            } finally {
                // This runs on every exit, including the breaks, so each hop's connection is
                // closed.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            // Reached only after a redirect has been followed to an HTTPS URL.
            redirectCount++;
        }
        // Without a bitmap the notification is not posted again.
        if (bitmap != null) {
            ServiceNotification serviceNotification = (ServiceNotification) argument;
            NotificationCompat.Builder builder = PushUtils.buildNotification(serviceNotification.service, serviceNotification.title, serviceNotification.body, serviceNotification.contentIntent, bitmap);
            try {
                // Posting under the same notificationId replaces the shown notification with the
                // version carrying the large icon; a SecurityException is ignored.
                serviceNotification.notificationManager.notify(serviceNotification.notificationId, builder.build());
            } catch (SecurityException unused) {
            }
        }
        break;
            }
            case 11: {
        // Case 11 paints the status and navigation bars in one colour and picks icon contrast from
        // its brightness.
        WindowHolder windowConfig = (WindowHolder) target;
        int colorInt = (Integer) argument;
        Window window = windowConfig.window;
        window.setStatusBarColor(colorInt);
        window.setNavigationBarColor(colorInt);
        // Weighted brightness from 0 to 1. White gives 1.0, above 0.6, so the bars get dark icons;
        // pure green gives 0.587 and mid grey (128,128,128) about 0.50, so both keep light icons.
        boolean lightBars = ((Color.blue(colorInt) * 0.114d) + ((Color.green(colorInt) * 0.587d) + (Color.red(colorInt) * 0.299d))) / 255.0d > 0.6d;
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(lightBars);
        controller.setAppearanceLightNavigationBars(lightBars);
    
                break;
            }
            case 12: {
        UpdateManager updateGate = (UpdateManager) target;
        // The in-flight flag is cleared before the null check, so it is reset even when the check
        // produced no UpdateInfo.
        updateGate.checkInFlight = false;
        UpdateInfo updateInfo = (UpdateInfo) argument;
        if (updateInfo != null) {
            updateGate.applyUpdateInfo(updateInfo);
        }
    
                break;
            }
            case 13: {
        Context context = (Context) target;
        ArrayList lines = (ArrayList) argument;
        try {
            // Diagnostics live under the "events" key of a private preferences file, and new lines
            // are merged into the stored string by PickDiagnostics.mergeEvents.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("zenlenix_pick_diagnostics", Context.MODE_PRIVATE);
            String events = PickDiagnostics.mergeEvents(sharedPreferences.getString("events", null), lines);
            // commit() writes synchronously; this case is queued on PickDiagnostics.ioExecutor
            // from case 14, and any RuntimeException is dropped.
            sharedPreferences.edit().putString("events", events).commit();
        } catch (RuntimeException unused) {
        }
    
                break;
            }
            case 14: {
        jobs.PickResultHandler pickResultHandler = (jobs.PickResultHandler) target;
        LauncherActivity launcherActivity = (LauncherActivity) pickResultHandler.activity;
        // The count of outstanding picks is floored at 0, so an extra completion cannot drive it
        // negative.
        int remainingPicks = launcherActivity.pickCount = Math.max(0, launcherActivity.pickCount - 1);
        Handler mainHandler = launcherActivity.uiHandler;
        // When the last outstanding pick finishes, the progress task is removed from the UI
        // handler and the toast is cancelled; the field is cleared first so it is not reused.
        if (remainingPicks == 0) {
            mainHandler.removeCallbacks(launcherActivity.pickProgressTask);
            Toast toast = launcherActivity.toast;
            launcherActivity.toast = null;
            if (toast != null) {
                toast.cancel();
            }
        }
        long callbackId = pickResultHandler.callbackId;
        // An id of 0 means no chooser callback is looked up; otherwise the callback is taken from
        // pickState by its id.
        ValueCallback<Uri[]> valueCallback = callbackId == 0L ? null : (ValueCallback) launcherActivity.pickState.takeCallback(callbackId);
        // 1 means a callback is waiting (DELIVERED) and 2 means none (ORPHANED); the two result
        // paths below depend on the same test.
        int delivery = valueCallback == null ? 2 : 1;
        // One timestamp is shared by every event in this batch.
        long currentTimeMillis = System.currentTimeMillis();
        List<CopyResult> pickedItems = (List) argument;
        ArrayList<PickEvent> pickEvents = new ArrayList<>(pickedItems.size());
        for (CopyResult pickedItem : pickedItems) {
            int index = pickedItem.index;
            // An index outside the sources array falls back to 5, which is written as CLOUD_OTHER.
            int source = (index < 0 || index >= ((int[]) pickResultHandler.sources).length) ? 5 : ((int[]) pickResultHandler.sources)[index];
            int mediaType;
            // Passed-through items (outcome 2) are always typed 6, NON_IMAGE, without looking at
            // their MIME type.
            if (pickedItem.outcome != 2) {
                String mimeType = PushUtils.normalizeMimeType(pickedItem.mimeType);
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
            // Buckets: zero or less is 1, under 1 MiB is 2, under 5 MiB is 3, under 20 MiB is 4,
            // up to and including 50 MiB is 5, more is 6. For example, exactly 5242880 bytes gives
            // 4 and exactly 52428800 gives 5.
            int sizeBucket = sizeBytes <= 0L ? 1
                    : sizeBytes < 1048576L ? 2
                    : sizeBytes < 5242880L ? 3 : sizeBytes < 20971520L ? 4 : sizeBytes <= 52428800L ? 5 : 6;
            pickEvents.add(new PickEvent(currentTimeMillis, delivery, source, mediaType, sizeBucket, pickedItem.outcome, pickedItem.detail));
        }
        if (!pickEvents.isEmpty()) {
            Context applicationContext = launcherActivity.getApplicationContext();
            ArrayList<String> lines = new ArrayList<>(pickEvents.size());
            for (PickEvent pickEvent : pickEvents) {
                // Each line reads v1|seconds|25|delivery|source|type|size|outcome|detail,
                // separated by pipes.
                StringBuilder sb = new StringBuilder("v1|");
                sb.append(pickEvent.timeMillis / 1000L);
                sb.append("|25|");
                String deliveryName;
                int deliveryCode = pickEvent.delivery;
                if (deliveryCode != 1) {
                    if (deliveryCode != 2) {
                        // throw null raises NullPointerException, so a code with no name ends
                        // run() here before any diagnostics or results are handled.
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
                // Source codes 1 to 5 have names; any other value coming from the sources array
                // throws below.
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
                // The detail text is appended unchanged; a pipe inside it would add an extra field
                // to the line.
                sb.append(pickEvent.detail);
                lines.add(sb.toString());
            }
            try {
                // The lines are written by a kind-13 runner on the diagnostics executor instead of
                // inline; if the executor throws a RuntimeException, the lines are dropped.
                PickDiagnostics.ioExecutor.execute(new TaskRunner(applicationContext, 13, lines));
            } catch (RuntimeException unused) {
            }
        }
        Uri[] pickedUris = (Uri[]) pickResultHandler.uris;
        // With no callback waiting, usable results are collected and handed to a background copy
        // task instead of a chooser.
        if (valueCallback == null) {
            ArrayList<PickedFile> copiedFiles = new ArrayList<>();
            for (CopyResult pickedItem : pickedItems) {
                // Only COPIED items (outcome 1) that have both a file and a MIME type become
                // PickedFile entries.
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
            for (CopyResult pickedItem : pickedItems) {
                int outcome = pickedItem.outcome;
                if (outcome == 2) {
                    int index = pickedItem.index;
                    // A passed-through item with an index outside pickedUris is not skipped, so it
                    // is counted as a failure below.
                    if (index >= 0 && index < pickedUris.length) {
                        passedUris.add(pickedUris[index]);
                        continue;
                    }
                }
                // The same test as in the first loop, so items already gathered as PickedFile are
                // not also counted as failures.
                if (outcome == 1 && pickedItem.copiedFile != null && pickedItem.mimeType != null) {
                    continue;
                }
                failedCount++;
                // FILE_TOO_LARGE (5) and PICK_TOO_LARGE (6) both count toward the too-large total.
                if (outcome == 5 || outcome == 6) {
                    tooLargeCount++;
                }
            }
            Context applicationContext = launcherActivity.getApplicationContext();
            if (copiedFiles.isEmpty() && passedUris.isEmpty()) {
                // Nothing usable remains, so only the recovery messages built from the failure
                // counts are shown.
                LauncherActivity.showErrorMessages(applicationContext, PushUtils.buildRecoveryResults(failedCount, tooLargeCount, 0));
            } else {
                // The failure counts travel with the copy task inside a PendingQuery.
                PendingQuery failureCounts = new PendingQuery(applicationContext, failedCount, tooLargeCount);
                Uri[] passedUriArray = passedUris.toArray(new Uri[0]);
                // A new list and a cloned array are passed, so the task gets its own containers.
                PickRecovery.executor.execute(new transfer.PickCopyTask(applicationContext.getApplicationContext(), new ArrayList<>(copiedFiles), passedUriArray.clone(), mainHandler, failureCounts, 1));
            }
        } else {
            // A callback is waiting: copied files and passed-through URIs are gathered into one
            // result list for it.
            ArrayList<Uri> resultUris = new ArrayList<>();
            int failedCount = 0;
            int tooLargeCount = 0;
            for (CopyResult pickedItem : pickedItems) {
                int outcome = pickedItem.outcome;
                if (outcome == 2) {
                    int index = pickedItem.index;
                    if (index >= 0 && index < pickedUris.length) {
                        resultUris.add(pickedUris[index]);
                        continue;
                    }
                }
                if (outcome == 1) {
                    File copiedFile = pickedItem.copiedFile;
                    if (copiedFile != null) {
                        try {
                            // Copied files are exposed through the FileProvider authority formed
                            // from the package name plus ".pickeduploads"; if getUriForFile
                            // throws, the item counts as a failure.
                            resultUris.add(FileProvider.getUriForFile(launcherActivity, launcherActivity.getPackageName() + ".pickeduploads", copiedFile));
                            continue;
                        } catch (RuntimeException unused) {
                        }
                    }
                }
                failedCount++;
                if (outcome == 5 || outcome == 6) {
                    tooLargeCount++;
                }
            }
            // An empty result is delivered as null rather than an empty array.
            LauncherActivity.deliverFileChooserResult(valueCallback, resultUris.isEmpty() ? null : resultUris.toArray(new Uri[0]));
            Context applicationContext = launcherActivity.getApplicationContext();
            int deliveredCount = resultUris.size();
            // No failures shows nothing; if every failure was too large, TOO_LARGE is shown;
            // otherwise FAILED_SOME or FAILED_ALL, depending on whether any URI was delivered. For
            // example, 1 delivered and 2 failed with 1 too large gives FAILED_SOME.
            LauncherActivity.showErrorMessages(applicationContext,
                    failedCount <= 0 ? Collections.EMPTY_LIST
                    : tooLargeCount == failedCount ? Collections.singletonList(PickSource.TOO_LARGE)
                    : Collections.singletonList(deliveredCount > 0 ? PickSource.FAILED_SOME : PickSource.FAILED_ALL));
        }
    
                break;
            }
        }
    }

}
