/*
 * Turns raw JSON bridge messages into BillingRequest objects and builds the JSON replies. parse
 * checks the message in a fixed order: size, JSON syntax, id, version, type, then the fields each
 * type needs. On failure it throws ProtocolException with a snake_case code, carrying the id once
 * the id has been validated and "" before that. successResponse and errorResponse build the two
 * reply shapes; errorResponse filters id and error itself, so any caught ProtocolException can be
 * turned into a reply.
 */
package app.bridge;

import ai.zenlenix.support.ProtocolException;
import billing.BillingRequest;
import purchase.PurchaseParams;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BridgeMessages {
    public static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    /**
     * Unlike ID_PATTERN, SKUs may also contain dots and be up to 100 characters long.
     */
    public static final Pattern SKU_PATTERN = Pattern.compile("^[A-Za-z0-9._-]{1,100}$");

    public static final Pattern PAYLOAD_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{16,128}$");

    // three dot-separated base64url segments
    public static final Pattern TOKEN_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$");

    /**
     * Every code that parse throws, such as invalid_sku or unknown_type, matches this pattern, so
     * errorResponse passes it through instead of replacing it with "unknown".
     */
    public static final Pattern ERROR_CODE_PATTERN = Pattern.compile("^[a-z0-9_]{1,64}$");

    /**
     * Returns a JSONObject rather than a string, so fields can still be added; unlike
     * errorResponse, the id is not checked against ID_PATTERN here.
     */
    public static JSONObject successResponse(String id) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("v", 1);
        json.put("id", id);
        json.put("ok", true);
        return json;
    }

    public static String errorResponse(String id, String status, String error) {
        // An id failing ID_PATTERN becomes "" (e.g. "a b" gives ""), and an error failing
        // ERROR_CODE_PATTERN becomes "unknown"; status is quoted but not filtered.
        String safeId = id == null || !ID_PATTERN.matcher(id).matches() ? "" : id;
        // The reply is joined by hand with JSONObject.quote escaping each value, so no
        // JSONException can arise and none is declared.
        return new StringBuilder("{\"v\":1,\"id\":").append(JSONObject.quote(safeId)).append(",\"ok\":false,\"status\":")
                .append(JSONObject.quote(status)).append(",\"error\":")
                .append(JSONObject.quote(error == null || !ERROR_CODE_PATTERN.matcher(error).matches() ? "unknown" : error))
                .append("}")
                .toString();
    }

    public static BillingRequest parse(String message) throws ProtocolException {
        String type = "";
        // Oversized, empty or null messages are rejected before any parsing; no id is known yet,
        // so the error carries "".
        if (message == null || message.isEmpty() || message.length() > 16384) {
            throw new ProtocolException("", "invalid_message");
        }
        JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            throw new ProtocolException("", "invalid_message");
        }
        Object rawId = json.opt("id");
        String id;
        // opt returns the raw value, so a numeric id such as 5 becomes "" and fails the pattern
        // below instead of being coerced to "5".
        if (rawId instanceof String) {
            id = (String) rawId;
        } else {
            id = "";
        }
        if (id == null || !ID_PATTERN.matcher(id).matches()) {
            throw new ProtocolException("", "invalid_id");
        }
        // The version must parse as Integer 1; the string "1" or the double 1.0 fails the
        // instanceof check even though optInt would give 1.
        if (!(json.opt("v") instanceof Integer) || json.optInt("v") != 1) {
            throw new ProtocolException(id, "unsupported_version");
        }
        Object rawType = json.opt("type");
        if (rawType instanceof String) {
            type = (String) rawType;
        }
        // A missing or non-string type stays "" and falls through to unknown_type.
        switch (type) {
            case "capabilities":
            // These two types carry no extra fields, so both params and token are null.
            case "pending_purchases":
                return new BillingRequest(id, type, null, null);
            case "acknowledge":
                {
                    String purchaseToken = optStringOrNull(json, "purchase_token");
                    // break checkToken skips the return and lands on the invalid_purchase_token
                    // throw, as does a null, empty or over-1024-character token.
                    checkToken:
                    {
                        // The token must be 1 to 1024 printable ASCII characters other than space;
                        // for example, "abc def" fails at the space.
                        if (purchaseToken != null && !purchaseToken.isEmpty() && purchaseToken.length() <= 1024) {
                            for (int i = 0; i < purchaseToken.length(); i++) {
                                char ch = purchaseToken.charAt(i);
                                // control characters, non-ASCII, quotes and backslashes are rejected
                                if (ch <= ' ' || ch >= '\u007f' || ch == '"' || ch == '\\') {
                                    break checkToken;
                                }
                            }
                            return new BillingRequest(id, type, null, purchaseToken);
                        }
                    }
                    throw new ProtocolException(id, "invalid_purchase_token");
                }
            case "purchase":
                {
                    Object rawOrderId = json.opt("order_id");
                    // Only Integer or Long pass; 3.0 parses as a Double and is rejected rather
                    // than truncated.
                    if (!(rawOrderId instanceof Integer) && !(rawOrderId instanceof Long)) {
                        throw new ProtocolException(id, "invalid_order_id");
                    }
                    long orderId = ((Number) rawOrderId).longValue();
                    // The range 1..2147483647 makes the (int) cast below lossless; 2147483648
                    // parses as a Long and is rejected here.
                    if (orderId <= 0L || orderId > 2147483647L) {
                        throw new ProtocolException(id, "invalid_order_id");
                    }
                    String sku = optStringOrNull(json, "sku");
                    if (sku == null || !SKU_PATTERN.matcher(sku).matches()) {
                        throw new ProtocolException(id, "invalid_sku");
                    }
                    String skuType = optStringOrNull(json, "sku_type");
                    // Calling equals on the literals handles a missing sku_type, whose null fails
                    // both checks.
                    if (!"inapp".equals(skuType) && !"subscription".equals(skuType)) {
                        throw new ProtocolException(id, "invalid_sku_type");
                    }
                    String developerPayload = optStringOrNull(json, "developer_payload");
                    if (developerPayload == null || !PAYLOAD_PATTERN.matcher(developerPayload).matches()) {
                        throw new ProtocolException(id, "invalid_developer_payload");
                    }
                    String dynamicPriceToken = null;
                    // An absent or JSON-null dynamic_price_token is allowed and stays null; any
                    // other non-string value makes optStringOrNull return null and is rejected.
                    if (json.has("dynamic_price_token") && !json.isNull("dynamic_price_token")) {
                        dynamicPriceToken = optStringOrNull(json, "dynamic_price_token");
                        // The 4096-character cap is checked before the regex, so an oversized
                        // token is rejected without being scanned.
                        if (dynamicPriceToken == null || dynamicPriceToken.length() > 4096
                                || !TOKEN_PATTERN.matcher(dynamicPriceToken).matches()) {
                            throw new ProtocolException(id, "invalid_dynamic_price_token");
                        }
                    }
                    PurchaseParams params = new PurchaseParams((int) orderId, sku, skuType, developerPayload, dynamicPriceToken);
                    return new BillingRequest(id, type, params, null);
                }
            default:
                throw new ProtocolException(id, "unknown_type");
        }
    }

    /**
     * Unlike JSONObject.optString, this returns null for a missing key or a non-string value
     * instead of coercing it or defaulting to "".
     */
    public static String optStringOrNull(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }
}
