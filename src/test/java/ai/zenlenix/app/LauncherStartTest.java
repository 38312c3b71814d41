package ai.zenlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    @Test
    public void launcherIntentLoadsTheDashboard() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ai.zenlenix.app");
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        LauncherActivity activity = controller.get();
        assertTrue(activity.pushBridgeReady);
        assertEquals("https://app.example/dashboard?zenlenix_app=android",
                shadowOf(activity.webView).getLastLoadedUrl());
    }
}
