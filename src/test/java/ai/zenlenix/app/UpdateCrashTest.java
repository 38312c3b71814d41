package ai.zenlenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.bridge.UpdateManager;
import app.bridge.PushUtils;
import backend.StandInBackend;
import io.adtrace.sdk.AdTrace;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Update check on resume, crash reports and attribution start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCrashTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private StandInBackend backend;
    private Thread.UncaughtExceptionHandler originalHandler;

    @Before
    public void setUp() throws Exception {
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        stopDelayedCrashUploads();
        backend = StandInBackend.start(18765);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        stopDelayedCrashUploads();
        backend.stop();
    }

    /** Application.onCreate's 5-s upload thread would race the explicit uploads below. */
    private static void stopDelayedCrashUploads() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("acme-crash-reports".equals(t.getName())) t.interrupt();
        }
    }

    /** Starts the launcher (onResume checks for an update of version 30) and returns its update manager once the check is in. */
    private UpdateManager startAndCheck(int latest, int lowestSupported) throws Exception {
        backend.setRelease("direct_android", latest, lowestSupported, "New", null, "https://app.example/app.apk");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        UpdateManager updates = activity.updateManager;
        updates.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return updates;
    }

    @Test
    public void optionalUpdateNewerThanDismissedShowsAndLaterStopsIt() throws Exception {
        app.getSharedPreferences("zenlenix_update_gate", 0).edit().putInt("dismissed_latest_version_code", 31).apply();
        assertNull(startAndCheck(31, 1).dialog);

        UpdateManager updates = startAndCheck(32, 1);
        assertTrue(updates.dialog.isShowing());
        assertEquals("channel=direct_android&version_code=30", backend.requests().get(0).query);
        updates.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(updates.dialog.isShowing());
        assertEquals(32, app.getSharedPreferences("zenlenix_update_gate", 0).getInt("dismissed_latest_version_code", 0));
        assertNull(startAndCheck(32, 1).dialog);
    }

    @Test
    public void requiredUpdateHasNoLaterAndReturnsAfterDismissal() throws Exception {
        UpdateManager updates = startAndCheck(31, 31);
        AlertDialog first = updates.dialog;
        assertTrue(first.isShowing());
        assertNotEquals(View.VISIBLE, first.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(updates.activity).getNextStartedActivity();
        assertEquals("https://app.example/app.apk", browser.getDataString());
        assertFalse(first.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotSame(first, updates.dialog);
        assertTrue(updates.dialog.isShowing());
    }

    @Test
    public void failedNoneOrMalformedAnswerShowsNothing() throws Exception {
        backend.setRelease("direct_android", 31, 31, null, null, null);
        backend.failNext("/app/update", 503);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        activity.updateManager.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.updateManager.dialog);
        assertFalse(activity.updateManager.checkInFlight);

        assertNull(startAndCheck(30, 1).dialog);
        assertNull(UpdateManager.parseUpdateInfo("{\"status\":\"required\""));
    }

    @Test
    public void appStartRecordsCrashesUploadsThemAndStartsAttribution() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        PushUtils.crashHandlerInstalled = false;
        String adid = AdTrace.getAdid();
        ((Application) app).onCreate();
        stopDelayedCrashUploads();
        assertNotNull(AdTrace.getAdid());
        assertNotEquals(adid, AdTrace.getAdid());

        Throwable crash = new IllegalStateException("outer", new ArithmeticException("root"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), passedOn);
        File[] reports = new File(app.getFilesDir(), "crash-reports").listFiles();
        assertEquals(1, reports.length);

        backend.failNext("/app/crash-reports", 503);
        PushUtils.uploadCrashReports(app);
        assertTrue("a 5xx keeps the report", reports[0].exists());
        PushUtils.uploadCrashReports(app);
        assertFalse(reports[0].exists());
        JSONObject sent = new JSONObject(backend.crashReports().get(0));
        assertEquals("crash", sent.getString("kind"));
        assertEquals("java.lang.ArithmeticException", sent.getString("exception_class"));
        assertEquals("root", sent.getString("message"));
        assertEquals(30, sent.getInt("version_code"));
    }
}
