/*
 * Runs the native push flow end to end against a local backend that records request paths and
 * issues device secrets. Notification permission leads to token registration and pairing, and
 * sign-out unregisters. Silent messages resync the registration, app start retries a pending
 * pairing, and data messages post notifications whose tap opens a path in the launcher. State
 * moves through the shared preferences returned by NativePushRegistry.preferences, so the asserts
 * read provider, installation_id, device_secret, pending_pairing_code and signed_out there.
 */
package ai.zenlenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.bridge.NativePushRegistry;
import backend.StandInBackend;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Push: permission and token, sync worker, sign-out, push message, pairing screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = NativePushRegistry.preferences(app);
    /**
     * Started on port 18765 before every test and stopped after it, so recorded requests and
     * queued failures do not carry over between tests.
     */
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandInBackend.start(18765);
        // Installing a package named com.google.android.gms makes Play services look present, so
        // registration uses the fcm provider unless a test removes that package.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private List<String> paths() {
        // Request paths in the order the backend received them.
        return backend.requests().stream().map(r -> r.path).collect(Collectors.toList());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionGrantRegistersTokenPairsAndSignOutUnregisters() {
        // The pairing code is created and registered with the backend before the activity starts,
        // so the registration that follows the grant can complete pairing.
        String code = NativePushRegistry.getOrCreatePairingCode(app);
        backend.registerPairingCode(code);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Starting the activity asks for notification permission with request code 4102, and no
        // secret exists before the answer.
        assertEquals(4102, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(prefs.getString("device_secret", null));

        shadowOf(app).grantPermissions(NOTIFY);
        // The grant result 0 is PERMISSION_GRANTED; answering it registers the token, stores the
        // backend's secret and clears the pending code.
        activity.onRequestPermissionsResult(4102, new String[] {NOTIFY}, new int[] {0});
        idle();
        String token = prefs.getString("installation_id", null);
        assertEquals("fcm", prefs.getString("provider", null));
        String secret = backend.secretFor(token);
        assertNotNull(secret);
        assertEquals(secret, prefs.getString("device_secret", null));
        assertNull(prefs.getString("pending_pairing_code", null));

        // signOut sends the unregister request, and the backend then no longer knows the secret.
        NativePushRegistry.signOut(app);
        assertTrue(paths().contains("/push/android/unregister"));
        assertFalse(backend.isRegistered(secret));
        assertTrue(prefs.getBoolean("signed_out", false));
    }

    @Test
    public void withoutPlayServicesTheHmsTokenRegisters() throws Exception {
        // Without the Play services package but with com.huawei.hwid installed, registration uses
        // the hms provider.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        shadowOf(app.getPackageManager()).installPackage(hms);
        shadowOf(app).grantPermissions(NOTIFY);
        backend.registerPairingCode(NativePushRegistry.getOrCreatePairingCode(app));

        assertTrue(NativePushRegistry.tryRegister(app));
        // tryRegister hands the work to EXECUTOR; blocking on an empty task lets the queued
        // registration run before the asserts.
        NativePushRegistry.EXECUTOR.submit(() -> { }).get();
        assertEquals("hms", prefs.getString("provider", null));
        assertNotNull(backend.secretFor(prefs.getString("installation_id", null)));
    }

    @Test
    public void silentSyncMessageRetriesOn5xxAndClearsSecretOn404() {
        shadowOf(app).grantPermissions(NOTIFY);
        // Seeded as an already registered device: a provider, a token and a 43-character secret.
        prefs.edit().putString("provider", "fcm").putString("installation_id", "token-1")
                .putString("device_secret", "s".repeat(43)).apply();
        // Only the first refresh fails with 503. The handler retries once, and after that retry
        // device_secret is gone.
        backend.failNext("/push/android/refresh", 503);
        // A silent message with sync_registration triggers the refresh and posts no notification,
        // even though a body is present.
        Robolectric.buildService(ZenlenixFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x").addData("message_kind", "silent")
                        .addData("silent_action", "sync_registration").addData("body", "b").build());
        assertEquals(List.of("/push/android/refresh", "/push/android/refresh"), paths());
        assertNull(prefs.getString("device_secret", null));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void appStartSyncsPendingPairingRetrying404WhileFreshAndDroppingRefusedCode() {
        // A 40-character code is saved as pending alongside a provider and token but no secret,
        // and it is not registered with the backend.
        String code = "q".repeat(40);
        NativePushRegistry.savePendingPairingCode(app, code);
        prefs.edit().putString("provider", "fcm").putString("installation_id", "token-2").apply();
        ((Application) app).onCreate();
        // The first start makes six requests in all, and the code stays pending for the next
        // start.
        assertEquals(6, paths().size());
        assertEquals(code, prefs.getString("pending_pairing_code", null));

        // With complete answering 400, the second start adds one request, 7 in total, and drops
        // the code.
        backend.failNext("/push/android/complete", 400);
        ((Application) app).onCreate();
        assertEquals(7, paths().size());
        assertNull(prefs.getString("pending_pairing_code", null));
    }

    @Test
    public void dataMessagePostsNotificationWhoseTapOpensClickPath() {
        shadowOf(app).grantPermissions(NOTIFY);
        ZenlenixFirebaseMessagingService service =
                Robolectric.buildService(ZenlenixFirebaseMessagingService.class).create().get();
        // A message with a title but no body posts nothing.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("title", "Hi").build());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue("no body, no banner", shadowOf(nm).getAllNotifications().isEmpty());

        service.onMessageReceived(new RemoteMessage.Builder("x").addData("body", "Your order shipped")
                .addData("click_path", "/orders/7").addData("push_campaign_id", "c1").build());
        // The notification id is the campaign id's hashCode, and the title falls back to App when
        // none is sent.
        Notification n = shadowOf(nm).getNotification("c1".hashCode());
        assertEquals("App", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your order shipped", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("/orders/7", tap.getStringExtra("click_path"));
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("body", "b")
                .addData("click_path", "//evil.example/x").addData("push_campaign_id", "c2").build());
        assertEquals("https://app.example/dashboard",
                shadowOf(shadowOf(nm).getNotification("c2".hashCode()).contentIntent).getSavedIntent().getDataString());
        // Opening the launcher with the tap intent loads the click path on the app origin with
        // zenlenix_app=android appended.
        LauncherActivity opened = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        assertEquals("https://app.example/orders/7?zenlenix_app=android",
                shadowOf(opened.webView).getLastLoadedUrl());
    }

    @Test
    public void pairingScreenAsksPermissionThenPairs() {
        String code = "p".repeat(40);
        backend.registerPairingCode(code);
        // The code travels as the pairing_code extra. The screen first shows a rationale dialog,
        // and only its positive button requests the permission.
        PushPermissionActivity screen = Robolectric.buildActivity(PushPermissionActivity.class,
                new Intent(app, PushPermissionActivity.class).putExtra("pairing_code", code)).setup().get();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4102, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(NOTIFY);
        // After the grant the screen pairs using the registered code and then finishes.
        screen.onRequestPermissionsResult(4102, new String[] {NOTIFY}, new int[] {0});
        idle();
        assertTrue(screen.isFinishing());
        assertNotNull(backend.secretFor(prefs.getString("installation_id", null)));
        assertNull(prefs.getString("pending_pairing_code", null));
    }

    @Test
    public void pairingScreenClosesOnInvalidCode() {
        // A code that fails validation closes the screen at once with a toast and is never saved
        // as pending.
        PushPermissionActivity screen = Robolectric.buildActivity(PushPermissionActivity.class,
                new Intent(app, PushPermissionActivity.class).putExtra("pairing_code", "bad code")).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals("درخواست فعال‌سازی نامعتبر است.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("pending_pairing_code", null));
    }
}
