/*
 * Validates bridge request JSON against fixed patterns and limits, builds an EventRecord, and
 * formats the JSON responses sent back. Once the id is known to be valid, each rejection carries
 * that id so the response can name the request; earlier rejections carry an empty id.
 */
package app.bridge;

import events.EventRecord;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns bridge request JSON into an EventRecord. Every rejection throws InvalidRequestException.
 */
public abstract class RequestParser {

    /**
     * All patterns are anchored, so a value must match in full; an id allows 1 to 64 letters,
     * digits, underscores or hyphens.
     */
    public static final Pattern idPattern = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
    public static final Pattern tokenPattern = Pattern.compile("^[A-Za-z0-9]{4,32}$");
    public static final Pattern currencyPattern = Pattern.compile("^[A-Z]{3}$");
    public static final Pattern orderIdPattern = Pattern.compile("^[A-Za-z0-9._:-]{1,64}$");
    public static final Pattern paramKeyPattern = Pattern.compile("^[a-z0-9_]{1,40}$");
    public static final Pattern deviceIdPattern = Pattern.compile("^[A-Za-z0-9-]{8,64}$");

    public static EventRecord parse(String json) throws InvalidRequestException {
        // Null, empty, or longer than 4096 characters is rejected before parsing.
        if (json == null || json.length() == 0 || json.length() > 4096) {
            throw new InvalidRequestException("");
        }
        JSONObject request;
        try {
            request = new JSONObject(json);
        } catch (JSONException e) {
            throw new InvalidRequestException("");
        }
        Object idValue = request.opt("id");
        String id;
        // A missing or non-string id becomes empty, which isValidId rejects.
        if (idValue instanceof String) {
            id = (String) idValue;
        } else {
            id = "";
        }
        if (!isValidId(id)) {
            throw new InvalidRequestException("");
        }
        // v must be a JSON integer equal to 1; a string "1" fails the instanceof check.
        if (!(request.opt("v") instanceof Integer) || request.optInt("v") != 1) {
            throw new InvalidRequestException(id);
        }
        Object typeValue = request.opt("type");
        String type = typeValue instanceof String ? (String) typeValue : "";
        // adid requests need nothing else: the other fields are null and params empty.
        if (type.equals("adid")) {
            return new EventRecord(id, type, null, null, null, null, Collections.EMPTY_MAP);
        }
        if (!type.equals("event")) {
            throw new InvalidRequestException(id);
        }
        Object tokenValue = request.opt("token");
        if (!(tokenValue instanceof String) || !tokenPattern.matcher((String) tokenValue).matches()) {
            throw new InvalidRequestException(id);
        }
        String token = (String) tokenValue;
        // Revenue and currency must be given together.
        boolean hasRevenue = request.has("revenue") && !request.isNull("revenue");
        boolean hasCurrency = request.has("currency") && !request.isNull("currency");
        if (hasRevenue != hasCurrency) {
            throw new InvalidRequestException(id);
        }
        Double revenue = null;
        String currency = null;
        if (hasRevenue) {
            Object revenueValue = request.opt("revenue");
            Object currencyValue = request.opt("currency");
            if (!(revenueValue instanceof Number) || !(currencyValue instanceof String) || !currencyPattern.matcher((String) currencyValue).matches()) {
                throw new InvalidRequestException(id);
            }
            double amount = ((Number) revenueValue).doubleValue();
            // Amounts must be finite and from 0 to 1e12; -1 or NaN is rejected.
            if (Double.isNaN(amount) || Double.isInfinite(amount) || amount < 0.0d || amount > 1.0E12d) {
                throw new InvalidRequestException(id);
            }
            revenue = amount;
            currency = (String) currencyValue;
        }
        String orderId = null;
        if (request.has("order_id") && !request.isNull("order_id")) {
            Object orderIdValue = request.opt("order_id");
            if (!(orderIdValue instanceof String) || !orderIdPattern.matcher((String) orderIdValue).matches()) {
                throw new InvalidRequestException(id);
            }
            orderId = (String) orderIdValue;
        }
        Map callbackParams = Collections.EMPTY_MAP;
        if (request.has("params") && !request.isNull("params")) {
            Object paramsValue = request.opt("params");
            if (!(paramsValue instanceof JSONObject)) {
                throw new InvalidRequestException(id);
            }
            JSONObject params = (JSONObject) paramsValue;
            if (params.length() > 10) {
                throw new InvalidRequestException(id);
            }
            Map<String, String> paramMap = new LinkedHashMap<>();
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.opt(key);
                // Keys must be 1 to 40 lowercase letters, digits or underscores, and values
                // non-empty strings of at most 100 characters without '@'; one bad entry rejects
                // the whole request, as do more than 10 entries.
                if (!paramKeyPattern.matcher(key).matches() || !(value instanceof String)) {
                    throw new InvalidRequestException(id);
                }
                String text = (String) value;
                if (text.isEmpty() || text.length() > 100 || text.indexOf('@') >= 0) {
                    throw new InvalidRequestException(id);
                }
                paramMap.put(key, text);
            }
            // LinkedHashMap keeps the JSON iteration order, and the result is read-only.
            callbackParams = Collections.unmodifiableMap(paramMap);
        }
        return new EventRecord(id, "event", token, revenue, currency, orderId, callbackParams);
    }

    public static String invalidRequestResponse(String id) {
        // An invalid id is replaced by an empty string; for id "r1" the output is
        // {"v":1,"id":"r1","status":"invalid_request"}.
        String safeId = !isValidId(id) ? "" : id;
        return "{\"v\":1,\"id\":" + JSONObject.quote(safeId) + ",\"status\":" + JSONObject.quote("invalid_request") + "}";
    }

    /**
     * Same shape plus a type field; quote escapes each value, and type and status are quoted as
     * given while only the id is checked.
     */
    public static String response(String id, String type, String status) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"v\":1,\"id\":");
        sb.append(JSONObject.quote(!isValidId(id) ? "" : id));
        sb.append(",\"type\":");
        sb.append(JSONObject.quote(type));
        sb.append(",\"status\":");
        sb.append(JSONObject.quote(status));
        sb.append("}");
        return sb.toString();
    }

    public static boolean isValidId(String id) {
        // A null id counts as invalid rather than raising an error.
        return id != null && idPattern.matcher(id).matches();
    }
}
