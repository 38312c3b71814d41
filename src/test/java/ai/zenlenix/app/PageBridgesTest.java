/*
 * Checks the JSON request and reply protocol of the three page bridges the launcher activity
 * exposes by name: payments, push and attribution. page posts each message from the app origin and
 * asserts that the bridge accepted it. It then idles the main looper and returns every reply that
 * bridge has sent so far. Because replies accumulate across calls, the second push batch is read
 * from index 1. Every reply echoes v and id, then adds ok or status fields.
 */
package ai.zenlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceEvent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {
    private LauncherActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private List<Object> page(String bridge, String... messages) {
        for (String m : messages) {
            // postMessageFromPage returns false when the bridge refuses a message, as the last
            // test shows for another origin.
            assertTrue(WebViewCompat.postMessageFromPage(activity.webView, bridge, "https://app.example", new WebMessageCompat(m)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return WebViewCompat.pageReplies(activity.webView, bridge);
    }

    @Test
    public void paymentsAreAnsweredUnpaid() {
        // Purchase and pending_purchases both fail with billing_unavailable and echo their type as
        // status; capabilities alone succeeds. A v sent as the string "1" is rejected as
        // unsupported_version with an empty status, while the reply still carries v as the number
        // 1.
        List<Object> replies = page("ZenlenixNativePayments",
                "{\"v\":1,\"id\":\"p1\",\"type\":\"purchase\",\"order_id\":7,\"sku\":\"gold.pack\",\"sku_type\":\"inapp\","
                        + "\"developer_payload\":\"abcdefghijklmnop\"}",
                "{\"v\":1,\"id\":\"p2\",\"type\":\"pending_purchases\"}",
                "{\"v\":1,\"id\":\"p3\",\"type\":\"capabilities\"}",
                "{\"v\":\"1\",\"id\":\"p4\",\"type\":\"capabilities\"}");
        assertEquals(List.of(
                "{\"v\":1,\"id\":\"p1\",\"ok\":false,\"status\":\"purchase\",\"error\":\"billing_unavailable\"}",
                "{\"v\":1,\"id\":\"p2\",\"ok\":false,\"status\":\"pending_purchases\",\"error\":\"billing_unavailable\"}",
                "{\"v\":1,\"id\":\"p3\",\"ok\":true}",
                "{\"v\":1,\"id\":\"p4\",\"ok\":false,\"status\":\"\",\"error\":\"unsupported_version\"}"), replies);
    }

    @Test
    public void pushBridgeEchoesThePairingCodeAndSignsOut() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("zenlenix_native_push", 0);
        // The pairing_code reply must carry the same code stored as pending_pairing_code.
        List<Object> replies = page("ZenlenixPushBridge", "{\"v\":1,\"id\":\"a1\",\"type\":\"pairing_code\"}");
        JSONObject reply = new JSONObject((String) replies.get(0));
        assertEquals("ok", reply.getString("status"));
        assertEquals(prefs.getString("pending_pairing_code", null), reply.getString("pairing_code"));

        // Logout removes the stored pairing code and sets signed_out. Login is not accepted here:
        // it is answered invalid_request with no type field.
        replies = page("ZenlenixPushBridge", "{\"v\":1,\"id\":\"a2\",\"type\":\"logout\"}", "{\"v\":1,\"id\":\"a3\",\"type\":\"login\"}");
        assertEquals("{\"v\":1,\"id\":\"a2\",\"type\":\"logout\",\"status\":\"ok\"}", replies.get(1));
        assertEquals("{\"v\":1,\"id\":\"a3\",\"status\":\"invalid_request\"}", replies.get(2));
        assertTrue(prefs.getBoolean("signed_out", false));
        assertNull(prefs.getString("pending_pairing_code", null));
    }

    @Test
    public void attributionAnswersTheAdidAndTracksEvents() throws Exception {
        // t2 carries every event field. t3 has revenue but no currency and is refused with
        // invalid_request, so only one event reaches the tracker.
        List<Object> replies = page("ZenlenixNativeAttribution", "{\"v\":1,\"id\":\"t1\",\"type\":\"adid\"}",
                "{\"v\":1,\"id\":\"t2\",\"type\":\"event\",\"token\":\"abc123\",\"revenue\":4.5,\"currency\":\"EUR\","
                        + "\"order_id\":\"o-9\",\"params\":{\"plan\":\"pro\"}}",
                "{\"v\":1,\"id\":\"t3\",\"type\":\"event\",\"token\":\"abc123\",\"revenue\":4.5}");
        assertEquals(AdTrace.getAdid(), new JSONObject((String) replies.get(0)).getString("adid"));
        assertEquals("{\"v\":1,\"id\":\"t2\",\"type\":\"event\",\"status\":\"ok\"}", replies.get(1));
        assertEquals("{\"v\":1,\"id\":\"t3\",\"status\":\"invalid_request\"}", replies.get(2));
        List<AdTraceEvent> events = AdTrace.trackedEvents();
        assertEquals(1, events.size());
        AdTraceEvent event = events.get(0);
        assertEquals("abc123", event.getEventToken());
        assertEquals(4.5, event.getRevenue(), 0);
        assertEquals("EUR", event.getCurrency());
        assertEquals("o-9", event.getOrderId());
        // Callback parameters come from the message's params object.
        assertEquals(Map.of("plan", "pro"), event.getCallbackParameters());
        // The bridges listen to the app's own origin only.
        assertFalse(WebViewCompat.postMessageFromPage(activity.webView, "ZenlenixNativeAttribution", "https://portal.example",
                new WebMessageCompat("{\"v\":1,\"id\":\"t4\",\"type\":\"adid\"}")));
    }
}
