package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import model.RequestMessage;

import android.content.Context;

import androidx.webkit.JavaScriptReplyProxy;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackDispatcher {
    public static final Set<String> ALLOWED_ORIGINS = Collections.singleton("https://app.example");

    public String pendingId;

    public boolean released;

    public final Context appContext;

    public CallbackDispatcher(LauncherActivity launcherActivity) {
        // Keeps only the application context, not the activity itself.
        this.appContext = launcherActivity.getApplicationContext();
    }

    /**
     * Once released is set, results are dropped. A RuntimeException from the callback is swallowed
     * and does not reach the caller.
     */
    public final void dispatch(JavaScriptReplyProxy resultCallback, String result) {
        if (!this.released) {
            try {
                resultCallback.postMessage(result);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * "ZenlenixPushBridge" messages: logout signs out; pairing_code makes or reuses the pending
     * pairing code, starts registration and echoes the code in a "pairing_code" field (a name of
     * this bridge's own, the key the push API uses) once it passes SESSION_PATTERN.
     */
    public final void onMessage(String message, JavaScriptReplyProxy proxy) {
        RequestMessage request;
        try {
            request = RequestCodec.parseRequest(message);
        } catch (InvalidRequestException e) {
            dispatch(proxy, RequestCodec.invalidRequestResponse(e.requestId));
            return;
        }
        if ("logout".equals(request.type)) {
            NativePushRegistry.signOut(appContext);
            dispatch(proxy, RequestCodec.buildResponse(request.id, request.type, "ok"));
            return;
        }
        String code = NativePushRegistry.getOrCreatePairingCode(appContext);
        NativePushRegistry.tryRegister(appContext);
        if (code == null || !RequestCodec.SESSION_PATTERN.matcher(code).matches()) {
            dispatch(proxy, RequestCodec.buildResponse(request.id, request.type, "unavailable"));
            return;
        }
        try {
            dispatch(proxy, new JSONObject(RequestCodec.buildResponse(request.id, request.type, "ok"))
                    .put("pairing_code", code).toString());
        } catch (JSONException ignored) {
        }
    }
}
