/*
 * Exercises how the launcher activity answers a page's file input. It opens the system document
 * picker, copies picked images into an app-owned content provider on a background executor, passes
 * other files through, and answers the page's ValueCallback once. Picks that arrive after the
 * activity was recreated are saved by the recovery component and offered in a dialog at the next
 * file input. The helpers register readable content URIs with the shadow resolver and open a file
 * input. settle drains the copier and recovery executors and the main looper, which each test
 * needs before it inspects answers, toasts or cache directories.
 */
package ai.zenlenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import ai.zenlenix.support.PickDiagnostics;
import app.bridge.PickRecovery;
import app.bridge.ProgressTracker;
import app.bridge.UriFileCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilePickTest {
    /**
     * Test payload: the first test's diagnostics classify it as PNG, and the copier copies it,
     * while a text file is passed through uncopied.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 1, 2, 3};

    /** The page's file input: its callback records what it was answered. */
    static final class Page implements ValueCallback<Uri[]> {
        /**
         * Each answer is recorded, so a size of 1 proves the page was answered exactly once, and a
         * null entry marks an input answered with nothing.
         */
        final List<Uri[]> answers = new ArrayList<>();
        public void onReceiveValue(Uri[] value) { answers.add(value); }
    }

    /**
     * Fixed chooser parameters with a single accept type and capture turned off.
     */
    static final class Params extends WebChromeClient.FileChooserParams {
        final int mode;
        final String accept;
        Params(int mode, String accept) { this.mode = mode; this.accept = accept; }
        public int getMode() { return mode; }
        public String[] getAcceptTypes() { return new String[] {accept}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        /**
         * The activity does not launch this intent: the first test sees ACTION_OPEN_DOCUMENT with
         * the accept type as its MIME type, not ACTION_GET_CONTENT.
         */
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }

    Context app;
    ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        UriFileCopier.instance = null; // the copier keeps the first cache dir of the process
    }

    Uri source(String name, byte[] bytes) {
        // The diagnostics record this media documents authority as MEDIA_DOCUMENTS. The supplier
        // builds a new stream on every open, so the same URI can be read by the copier and again
        // by the test.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + name);
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    LauncherActivity start() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    Page fileInput(LauncherActivity activity) {
        return fileInput(activity, new Params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
    }

    /**
     * onShowFileChooser must report the input as handled; idling afterwards lets the activity
     * either launch the picker or show the recovery dialog.
     */
    Page fileInput(LauncherActivity activity, Params params) {
        Page page = new Page();
        assertTrue(activity.webView.getWebChromeClient().onShowFileChooser(activity.webView, page, params));
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    void settle() throws Exception {
        // Two passes are made because work finishing on one executor can post to the main looper,
        // which can in turn queue work on the other executor; a single pass would leave that
        // second step unrun.
        for (int i = 0; i < 2; i++) {
            UriFileCopier.executor.submit(() -> { }).get();
            PickRecovery.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Intent picked(Uri... uris) {
        // The first URI seeds the clip and the rest are added, so at least one URI is required.
        // The result carries only ClipData and no setData, the shape of a multi-select answer.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    byte[] read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void pickedImageReachesThePageAsCopiedContentUri() throws Exception {
        LauncherActivity activity = start();
        Page page = fileInput(activity);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());

        CountDownLatch copying = new CountDownLatch(1);
        // This task blocks the copier executor until the latch opens, holding the copy back so
        // that the progress toast can appear first.
        UriFileCopier.executor.execute(() -> { try { copying.await(); } catch (InterruptedException e) { } });
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(source("photo", PNG)));
        // After 400 ms with the copy still waiting, the pick_progress toast must be the latest
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(app.getString(R.string.pick_progress), ShadowToast.getTextOfLatestToast());
        copying.countDown();
        settle();

        assertEquals(1, page.answers.size());
        Uri delivered = page.answers.get(0)[0];
        // The delivered URI is the copy under the app's own authority, and its bytes equal the
        // source.
        assertEquals("ai.zenlenix.app.pickeduploads", delivered.getAuthority());
        assertArrayEquals(PNG, read(delivered));
        assertNull(activity.toast); // the progress toast is cancelled with the delivery
        // Diagnostics are written on their own executor; draining it first makes the stored events
        // readable.
        PickDiagnostics.ioExecutor.submit(() -> { }).get();
        // The stored event string must end with these fields: delivered, the media documents
        // source, PNG, a size under 1 MiB, and copied.
        assertTrue(app.getSharedPreferences("zenlenix_pick_diagnostics", 0).getString("events", "")
                .endsWith("|25|DELIVERED|MEDIA_DOCUMENTS|PNG|UNDER_1_MIB|COPIED|-"));
    }

    @Test
    public void cancelledPickAnswersNull() {
        LauncherActivity activity = start();
        Page page = fileInput(activity);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result must still answer the page, with null rather than an empty array, and
        // must leave no launched pick id behind.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.answers.size());
        assertNull(page.answers.get(0));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0L, activity.pickState.launchedId);
    }

    @Test
    public void copierPassesNonImagesThroughAndRejectsEmptyAndOversizedFiles() throws Exception {
        LauncherActivity activity = start();
        Page page = fileInput(activity, new Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "*/*"));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // head is the PNG bytes padded with zeros to 64 bytes, so big starts like an image and
        // runs to 50 MiB + 64 bytes, past the per-file limit.
        byte[] head = Arrays.copyOf(PNG, 64);
        Uri big = Uri.parse("content://com.android.externalstorage.documents/document/big");
        shadowOf(resolver).registerInputStreamSupplier(big, () -> new SequenceInputStream(
                new ByteArrayInputStream(head), new ByteArrayInputStream(new byte[50 * 1024 * 1024])));
        Uri text = source("notes.txt", "plain text".getBytes());
        // Four picks: text is passed through, empty has zero bytes, big is over the limit, and
        // photo is copied.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                picked(text, source("empty", new byte[0]), big, source("photo", PNG)));
        settle();

        Uri[] delivered = page.answers.get(0);
        assertEquals(text, delivered[0]); // not an image: the page gets the original URI
        assertArrayEquals(PNG, read(delivered[1]));
        // The empty and oversized picks are left out of the answer rather than sent as null
        // entries, leaving two URIs and the pick_failed_some toast.
        assertEquals(2, delivered.length);
        assertEquals(app.getString(R.string.pick_failed_some), ShadowToast.getTextOfLatestToast());
        // failed copies leave nothing behind
        assertEquals(1, new File(app.getCacheDir(), "picked-uploads/" + UriFileCopier.sessionId).list().length);

        // One pick may hold at most 200 MiB, and each file at most 50 MiB; a failed file's bytes
        // leave the total.
        ProgressTracker tracker = new ProgressTracker();
        // Zeroing bytes before each call starts from nothing counted: three calls of SELECTION_MAX
        // each return 1, and one of SELECTION_MAX + 1 returns 2.
        for (int i = 0; i < 3; i++) {
            tracker.bytes = 0;
            assertEquals(1, tracker.advance(ProgressTracker.SELECTION_MAX));
        }
        tracker.bytes = 0;
        assertEquals(2, tracker.advance(ProgressTracker.SELECTION_MAX + 1));
        // After reset, a call of SELECTION_MAX returns 1, and a following call of 1, with bytes
        // zeroed again, returns 3.
        tracker.reset();
        assertEquals(1, tracker.advance(ProgressTracker.SELECTION_MAX));
        tracker.bytes = 0;
        assertEquals(3, tracker.advance(1));
    }

    @Test
    public void resultAfterRecreationIsSavedAndOfferedAtTheNextFileInput() throws Exception {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The file input is opened on the first instance, and the recreation that follows answers
        // that old callback with null.
        Page first = fileInput(controller.get());
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.recreate();
        LauncherActivity activity = controller.get();
        assertNull(first.answers.get(0));
        settle();

        byte[] text = "plain text".getBytes();
        // The picker result is delivered with request code 4201 to the recreated activity, which
        // has no input waiting, so the picks are stored for recovery and pick_recovered is shown.
        activity.onActivityResult(4201, Activity.RESULT_OK, picked(source("photo", PNG), source("notes.txt", text)));
        settle();
        assertEquals(app.getString(R.string.pick_recovered), ShadowToast.getTextOfLatestToast());

        Page next = fileInput(activity, new Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "*/*"));
        // With recovered picks saved, the next file input shows a dialog instead of launching the
        // picker.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Accepting answers the waiting input with the recovered files under the recovery
        // provider's authority, the text file included.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, next.answers.size());
        Uri[] delivered = next.answers.get(0);
        assertEquals("ai.zenlenix.app.pickrecovery", delivered[0].getAuthority());
        // Once used, the picks are not offered again: the next input opens the picker, and the
        // delivered files stay readable.
        fileInput(activity);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertArrayEquals(PNG, read(delivered[0]));
        assertArrayEquals(text, read(delivered[1]));
    }

    @Test
    public void recoveredPicksCanBeDismissedOrDeclined() throws Exception {
        LauncherActivity activity = start();
        // Passing id 0L while no chooser is waiting stores the photo as a recovered pick, which
        // the next two file inputs then find.
        activity.processPickedUris(0L, new Uri[] {source("photo", PNG)});
        settle();

        Page dismissed = fileInput(activity);
        // Dismissing the dialog answers the input with null.
        ShadowAlertDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dismissed.answers.size());
        assertNull(dismissed.answers.get(0));

        Page declined = fileInput(activity); // dismissing keeps the picks for later
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.answers.isEmpty());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(PickRecovery.loadRecoveredFiles(PickRecovery.getPrefs(app).getAll(),
                new File(app.getCacheDir(), "recovered-picks"), System.currentTimeMillis()).isEmpty());
    }

    @Test
    public void startupCleansStalePickCaches() throws Exception {
        File cache = app.getCacheDir();
        // staging, unlisted and stale must be removed at startup, and current must be kept.
        File staging = new File(cache, "recovered-picks-staging/x/a.png");
        File unlisted = new File(cache, "recovered-picks/old/0/a.png");
        File stale = new File(cache, "picked-uploads/old-session/0/a.png");
        File current = new File(cache, "picked-uploads/" + UriFileCopier.sessionId + "/0/a.png");
        for (File f : Arrays.asList(staging, unlisted, stale, current)) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        // Every session directory, the current one included, is backdated two days (2 × 86,400,000
        // ms), so current survives because it belongs to the current session, not because of its
        // age.
        for (File dir : new File(cache, "picked-uploads").listFiles()) {
            dir.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        }
        // Cleanup is started by activity startup, and settle lets its background work finish.
        start();
        settle();
        assertFalse(new File(cache, "recovered-picks-staging").exists());
        assertFalse(new File(cache, "recovered-picks/old").exists());
        assertFalse(new File(cache, "picked-uploads/old-session").exists());
        assertTrue(current.exists());
    }
}
