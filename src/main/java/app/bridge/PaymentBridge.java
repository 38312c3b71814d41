package app.bridge;

import ai.zenlenix.support.ProtocolException;
import app.runner.TaskRunner;
import billing.BillingRequest;

import android.os.Handler;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;

import java.util.Collections;

import org.json.JSONException;

// Page bridge "ZenlenixNativePayments". No billing service is available to this app, so a
// purchase, acknowledge or pending-purchases request is answered as unavailable, never as paid.
public final class PaymentBridge {
	public static final java.util.Set ALLOWED_ORIGINS = Collections.singleton("https://app.example");
	public final int maxRetries;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final String sdkVersion;
	public boolean initialized;
	public boolean registered;
	// Set in onDestroy; no message is answered after that.
	public boolean released;

	public PaymentBridge() {
		// Fixed at construction; nothing shown here reads it.
		this.maxRetries = 25;
		this.sdkVersion = "1.5.6";
	}

	// Hands the reply to the callback on the main thread.
	public void postReply(final JavaScriptReplyProxy callback, final String json) {
		handler.post(new TaskRunner(callback, 9, json));
	}

	// capabilities gets the plain success envelope; the other requests get billing_unavailable
	// (a code of this bridge's own; status is the request type, "" when parsing failed).
	public void onMessage(final String message, final JavaScriptReplyProxy proxy) {
		if (released) return;
		final BillingRequest request;
		try {
			request = BridgeMessages.parse(message);
		} catch (final ProtocolException error) {
			postReply(proxy, BridgeMessages.errorResponse(error.messageId, "", error.code));
			return;
		}
		if ("capabilities".equals(request.type)) {
			try {
				postReply(proxy, BridgeMessages.successResponse(request.id).toString());
			} catch (final JSONException ignored) {
			}
			return;
		}
		postReply(proxy, BridgeMessages.errorResponse(request.id, request.type, "billing_unavailable"));
	}
}
