// Stand-in for the AdTrace SDK's AdTraceEvent (only the members this app calls).
package io.adtrace.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdTraceEvent {
    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private Double revenue;
    private String currency;
    private String orderId;

    public AdTraceEvent(String eventToken) { this.eventToken = eventToken; }

    public void setRevenue(double revenue, String currency) { this.revenue = revenue; this.currency = currency; }

    public void setOrderId(String orderId) { this.orderId = orderId; }

    public void addCallbackParameter(String key, String value) { callbackParameters.put(key, value); }

    public String getEventToken() { return eventToken; }

    public Double getRevenue() { return revenue; }

    public String getCurrency() { return currency; }

    public String getOrderId() { return orderId; }

    public Map<String, String> getCallbackParameters() { return Collections.unmodifiableMap(callbackParameters); }
}
