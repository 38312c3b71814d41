package app.bridge;

import events.EventRecord;

import androidx.webkit.JavaScriptReplyProxy;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceEvent;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttributionBridge {
    public static final Set<String> ALLOWED_ORIGINS = Collections.singleton("https://app.example");
    public boolean released;

    /**
     * Results are delivered only while released is false. Exceptions from the callback are
     * swallowed, so deliver never throws them.
     */
    public final void deliver(JavaScriptReplyProxy resultCallback, String result) {
        if (!this.released) {
            try {
                resultCallback.postMessage(result);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * "ZenlenixNativeAttribution" messages: adid answers the attribution id in an "adid" field
     * (status "unavailable" when there is none that passes deviceIdPattern); event tracks an
     * AdTrace event with its revenue, order id and callback parameters.
     */
    public final void onMessage(String message, JavaScriptReplyProxy proxy) {
        EventRecord request;
        try {
            request = RequestParser.parse(message);
        } catch (InvalidRequestException e) {
            deliver(proxy, RequestParser.invalidRequestResponse(e.requestId));
            return;
        }
        if ("adid".equals(request.type)) {
            String adid = AdTrace.getAdid();
            if (adid == null || !RequestParser.deviceIdPattern.matcher(adid).matches()) {
                deliver(proxy, RequestParser.response(request.id, request.type, "unavailable"));
                return;
            }
            try {
                deliver(proxy, new JSONObject(RequestParser.response(request.id, request.type, "ok")).put("adid", adid).toString());
            } catch (JSONException ignored) {
            }
            return;
        }
        AdTraceEvent event = new AdTraceEvent(request.token);
        if (request.revenue != null) {
            event.setRevenue(request.revenue, request.currency);
        }
        if (request.orderId != null) {
            event.setOrderId(request.orderId);
        }
        for (Map.Entry<String, String> param : ((Map<String, String>) request.params).entrySet()) {
            event.addCallbackParameter(param.getKey(), param.getValue());
        }
        AdTrace.trackEvent(event);
        deliver(proxy, RequestParser.response(request.id, request.type, "ok"));
    }
}
