package events;

import java.util.Map;

/**
 * An attribution-bridge request that RequestParser.parse accepted: type "adid" or "event";
 * the event fields are null (params empty) when not given.
 */
public final class EventRecord {
    public final String id;
    public final String type;
    public final String token;
    public final Double revenue;
    public final String currency;
    public final String orderId;
    public final Map params;

    public EventRecord(String id, String type, String token, Double revenue, String currency, String orderId, Map params) {
        this.id = id;
        this.type = type;
        this.token = token;
        this.revenue = revenue;
        this.currency = currency;
        this.orderId = orderId;
        this.params = params;
    }
}
