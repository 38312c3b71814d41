/*
 * Validates JSON bridge requests and builds their replies. parseRequest checks the size, JSON
 * syntax, id, version and type, then applies field checks for each type. On failure it throws
 * ProtocolException with the message id and an error code, and buildError can turn these into a
 * failure envelope. buildAck builds the success envelope.
 */
package ai.zenlenix.support;

import rpc.ParsedRequest;
import billing.PurchaseParams;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProtocolJson {
	public static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
	public static final Pattern SKU_PATTERN = Pattern.compile("^[A-Za-z0-9._-]{1,100}$");
	public static final Pattern PAYLOAD_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{16,128}$");
	public static final Pattern JWT_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$");
	public static final Pattern ERROR_CODE_PATTERN = Pattern.compile("^[a-z0-9_]{1,64}$");

	public static ParsedRequest parseRequest(final String json) throws ProtocolException {
		// Rejects null, empty, or over-16384-character input before parsing; no id is known yet,
		// so the exception carries an empty id.
		if (json == null || json.isEmpty() || json.length() > 16384) {
			throw new ProtocolException("", "invalid_message");
		}
		final JSONObject object;
		try {
			object = new JSONObject(json);
		} catch (final JSONException exception) {
			throw new ProtocolException("", "invalid_message");
		}
		final String id = optStringField(object, "id");
		if (id == null || !ID_PATTERN.matcher(id).matches()) {
			throw new ProtocolException("", "invalid_id");
		}
		final Object version = object.opt("v");
		// The value must parse as an Integer, so a string such as "1" fails even though optInt
		// would coerce it to 1.
		if (!(version instanceof Integer) || object.optInt("v") != 1) {
			throw new ProtocolException(id, "unsupported_version");
		}
		final String type = optStringField(object, "type");
		switch (type == null ? "" : type) {
			case "capabilities":
				return new ParsedRequest(id, type, null, null);
			case "purchase": {
				final Object rawOrderId = object.opt("order_id");
				// Only whole JSON numbers parse as Integer or Long; a string such as "12" is
				// rejected.
				if (!(rawOrderId instanceof Integer) && !(rawOrderId instanceof Long)) {
					throw new ProtocolException(id, "invalid_order_id");
				}
				final long orderLong = ((Number) rawOrderId).longValue();
				// Keeps order ids in the range 1 to 2147483647, so a Long such as 3000000000 fails
				// here.
				if (orderLong <= 0 || orderLong > Integer.MAX_VALUE) {
					throw new ProtocolException(id, "invalid_order_id");
				}
				final String sku = optStringField(object, "sku");
				if (sku == null || !SKU_PATTERN.matcher(sku).matches()) {
					throw new ProtocolException(id, "invalid_sku");
				}
				final String skuType = optStringField(object, "sku_type");
				if (!"inapp".equals(skuType) && !"subscription".equals(skuType)) {
					throw new ProtocolException(id, "invalid_sku_type");
				}
				final String developerPayload = optStringField(object, "developer_payload");
				if (developerPayload == null || !PAYLOAD_PATTERN.matcher(developerPayload).matches()) {
					throw new ProtocolException(id, "invalid_developer_payload");
				}
				if (object.has("dynamic_price_token") && !object.isNull("dynamic_price_token")) {
					// Optional; when present it must have the three-part JWT shape.
					final String token = optStringField(object, "dynamic_price_token");
					if (token == null || token.length() > 4096 || !JWT_PATTERN.matcher(token).matches()) {
						throw new ProtocolException(id, "invalid_dynamic_price_token");
					}
				}
				return new ParsedRequest(id, type, new PurchaseParams(), null);
			}
			case "acknowledge": {
				final String token = optStringField(object, "purchase_token");
				if (token == null || token.isEmpty() || token.length() > 1024) {
					throw new ProtocolException(id, "invalid_purchase_token");
				}
				for (int i = 0; i < token.length(); i++) {
					final char character = token.charAt(i);
					// Allows only printable ASCII from 0x21 to 0x7E, excluding double quote and
					// backslash; a space or any non-ASCII character rejects the whole token.
					if (character <= 0x20 || character >= 0x7F || character == '"' || character == '\\') {
						throw new ProtocolException(id, "invalid_purchase_token");
					}
				}
				return new ParsedRequest(id, type, null, token);
			}
			case "pending_purchases":
				return new ParsedRequest(id, type, null, null);
			default:
				throw new ProtocolException(id, "unknown_type");
		}
	}

	/**
	 * Returns the value only when it is a String; a missing key, JSON null, a number or a nested
	 * object all give null, so callers treat wrong types as missing.
	 */
	public static String optStringField(final JSONObject object, final String name) {
		final Object value = object.opt(name);
		return value instanceof String ? (String) value : null;
	}

	public static JSONObject buildAck(final String id) throws JSONException {
		final JSONObject object = new JSONObject();
		object.put("v", 1);
		object.put("id", id);
		object.put("ok", true);
		return object;
	}

	public static String buildError(final String id, final String type, final String errorCode) {
		// Echoes the id and error code only when they match their patterns and otherwise uses an
		// empty id and "unknown"; for example, the code "Bad-Code" becomes "unknown".
		final String safeId = id != null && ID_PATTERN.matcher(id).matches() ? id : "";
		final String safeError = errorCode != null && ERROR_CODE_PATTERN.matcher(errorCode).matches()
			? errorCode : "unknown";
		// JSONObject.quote escapes each value, so the hand-built string stays valid JSON; the type
		// is quoted without a pattern check.
		return "{\"v\":1,\"id\":" + JSONObject.quote(safeId)
			+ ",\"ok\":false,\"status\":" + JSONObject.quote(type)
			+ ",\"error\":" + JSONObject.quote(safeError) + "}";
	}
}
