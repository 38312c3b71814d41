/*
 * Parses and answers requests on the push bridge. parseRequest accepts only JSON of at most 4096
 * characters with a valid string id, integer version 1 and type logout or pairing_code, and throws
 * InvalidRequestException otherwise. The two response builders write reply JSON by hand and blank
 * any id that fails ID_PATTERN.
 */
package app.bridge;

import model.RequestMessage;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestCodec {
    public static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
    /**
     * CallbackDispatcher checks pairing codes against this before returning them: 32 to 128
     * characters from the same set as ids.
     */
    public static final Pattern SESSION_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{32,128}$");

    /**
     * Unlike buildResponse, the reply has no type field.
     */
    public static String invalidRequestResponse(String id) {
        return "{\"v\":1,\"id\":" + JSONObject.quote(!isValidId(id) ? "" : id) + ",\"status\":"
                + JSONObject.quote("invalid_request") + "}";
    }

    public static boolean isValidId(String id) {
        return id != null && ID_PATTERN.matcher(id).matches();
    }

    public static RequestMessage parseRequest(String message) throws InvalidRequestException {
        JSONObject json;
        if (message != null && !message.isEmpty() && message.length() <= 4096) {
            try {
                json = new JSONObject(message);
            } catch (JSONException e) {
                json = null;
            }
            if (json != null) {
                Object rawId = json.opt("id");
                String id = rawId instanceof String ? (String) rawId : "";
                if (!isValidId(id)) {
                    // An unreadable id is reported as "", as are malformed, empty or oversized
                    // messages below; later errors carry the validated id.
                    throw new InvalidRequestException("");
                }
                Object version = json.opt("v");
                // A string "1" or the double 1.0 fails here even though optInt would give 1.
                if (!(version instanceof Integer) || json.optInt("v") != 1) {
                    throw new InvalidRequestException(id);
                }
                Object rawType = json.opt("type");
                String type = rawType instanceof String ? (String) rawType : "";
                if (!type.equals("logout") && !type.equals("pairing_code")) {
                    throw new InvalidRequestException(id);
                }
                RequestMessage request = new RequestMessage();
                request.id = id;
                request.type = type;
                return request;
            }
            throw new InvalidRequestException("");
        }
        throw new InvalidRequestException("");
    }

    /**
     * Only the id is filtered; type and status are quoted as given, so for example id "a b" yields
     * "id":"".
     */
    public static String buildResponse(String id, String type, String status) {
        return new StringBuilder("{\"v\":1,\"id\":").append(JSONObject.quote(!isValidId(id) ? "" : id)).append(",\"type\":")
                .append(JSONObject.quote(type)).append(",\"status\":").append(JSONObject.quote(status)).append("}").toString();
    }
}
