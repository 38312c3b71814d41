/*
 * Runnable that performs one of several small background jobs chosen by taskType. The jobs are
 * saving a package's local config as JSON, refreshing a stored push token when a new one differs,
 * reporting an analytics event, delivering an error result to a callback, or sending a
 * message-handled request and attaching a latch listener to it. The three Object fields hold
 * different types for each job, and each case casts them itself, so a mismatched construction
 * fails with ClassCastException. Any taskType other than 0 to 4 takes the message path.
 */
package app.push;

import ai.zenlenix.app.ZenlenixHmsMessageService;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.common.StringUtils;
import com.huawei.hms.support.api.ErrorResultImpl;
import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.hianalytics.HiAnalyticsUtils;
import com.huawei.hms.support.log.HMSLog;

import java.util.concurrent.CountDownLatch;

import localconfig.LocalConfigHolder;

import messaging.LatchReleasingListener;
import messaging.MessageEnvelope;
import messaging.MessengerClient;
import messaging.Request;

import org.json.JSONException;
import org.json.JSONObject;

import storage.ConfigStore;

import taskutil.TaskUtils;

import tasks.InlineExecutor;
import tasks.Task;

import token.InstanceIdClient;
import token.TokenStore;

public final class BackgroundTask implements Runnable {
    // Selects which of the bundled jobs run() performs.
    public final int taskType;
    /**
     * Despite its name, this holds a Context only for the analytics and message jobs; elsewhere it
     * holds a config holder, a token key or a result callback.
     */
    public final Object context;
    public final Object payload;
    /**
     * For the message job this is the CountDownLatch, for analytics a string, and otherwise the
     * object whose data the job uses.
     */
    public final Object source;

    public BackgroundTask(Context context, Object obj, Object obj2, int taskType) {
        this.taskType = taskType;
        this.context = context;
        this.payload = obj;
        this.source = obj2;
    }

    /**
     * Takes its arguments in source, context, payload order, unlike the constructor above, which
     * takes context, payload, source.
     */
    public BackgroundTask(Object obj, Object obj2, Object obj3, int taskType) {
        this.taskType = taskType;
        this.source = obj;
        this.context = obj2;
        this.payload = obj3;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                String packageName = ((ConfigManager) source).context.getPackageName();
                ConfigStore configStore = (ConfigStore) payload;
                LocalConfigHolder configHolder = (LocalConfigHolder) context;
                String message = "save local config encounter JSONException.";
                try {
                    JSONObject jsonObject = configHolder.config.toJson();
                    // The config is stored under the package name plus "#localConfig", e.g.
                    // "pkg#localConfig" for package "pkg".
                    configStore.put(packageName + "#localConfig", jsonObject.toString());
                    // Returning here skips the warning, which is logged only when serialising or
                    // storing fails.
                    return;
                } catch (JSONException e) {
                } catch (Throwable th) {
                    // A JSONException keeps the generic message set above; any other Throwable
                    // replaces it with one carrying the anonymised exception text.
                    message = "save local config encounter Throwable:" + StringUtils.anonymizeMessage(th.getMessage());
                }
                Logger.w("LocalManagerProxy", message);
                return;
            }
            case 1: {
                InstanceIdClient instanceIdClient = (InstanceIdClient) source;
                TokenStore tokenStore = TokenStore.getInstance(instanceIdClient.context);
                String key = (String) context;
                String storedToken = tokenStore.getToken(key);
                String token = (String) payload;
                // The token is saved only when it differs from the stored one, so an unchanged
                // token causes no write.
                if (!storedToken.equals(token)) {
                    HMSLog.i("HmsInstanceId", "receive a new token, refresh the local token");
                    TokenStore.getInstance(instanceIdClient.context).saveToken(key, token);
                }
                return;
            }
            case 2: {
                Context applicationContext = ((ZenlenixHmsMessageService) source).getApplicationContext();
                TokenStore tokenStore = TokenStore.getInstance(applicationContext);
                String key = (String) context;
                String storedToken = tokenStore.getToken(key);
                String token = (String) payload;
                if (!token.equals(storedToken)) {
                    HMSLog.i("HmsMessageService", "receive a new token, refresh the local token");
                    // The new token is saved through a separately built store named
                    // "push_client_self_info", not the shared instance used for the comparison,
                    // and its context is set before saving.
                    TokenStore selfInfoStore = new TokenStore(applicationContext, "push_client_self_info");
                    selfInfoStore.context = applicationContext;
                    selfInfoStore.saveToken(key, token);
                }
                return;
            }
            case 3: {
                // Reports one event, with the Context from context and the two strings from
                // payload and source, in that argument order.
                HiAnalyticsUtils.getInstance().onEvent2((Context) context,
                        (String) payload, (String) source);
                return;
            }
            case 4: {
                ErrorResultImpl errorResult = (ErrorResultImpl) source;
                // The receiver and the argument are both ErrorResultImpl instances, and the result
                // goes straight to the callback in context on this thread.
                Result result =
                        errorResult.a(errorResult.h, (ErrorResultImpl) payload);
                ((ResultCallback) context).onResult(result);
                return;
            }
            default: {
                MessageEnvelope envelope = (MessageEnvelope) payload;
                Intent intent = envelope.intent;
                String messageId = intent.getStringExtra("google.message_id");
                Task task;
                // The id comes from "google.message_id" and falls back to "message_id" when that
                // extra is absent; if the id is empty or missing, no request is sent.
                if (TextUtils.isEmpty(messageId == null ? intent.getStringExtra("message_id") :
                        messageId)) {
                    // A completed task is used instead, so the latch listener below is still
                    // attached.
                    task = TaskUtils.completed(null);
                }
                else {
                    Bundle bundle = new Bundle();
                    Intent intent1 = envelope.intent;
                    // The lookup is repeated to put the same resolved id into the request bundle.
                    String str = intent1.getStringExtra("google.message_id");
                    bundle.putString("google.message_id", str == null ?
                            intent1.getStringExtra("message_id") : str);
                    Intent intent2 = envelope.intent;
                    Integer num = null;
                    // The product id is copied only when the intent carries it, so a missing extra
                    // is left out rather than sent as 0.
                    if (intent2.hasExtra("google.product_id")) {
                        num = intent2.getIntExtra("google.product_id", 0);
                    }
                    if (num != null) {
                        bundle.putInt("google.product_id", num);
                    }
                    bundle.putBoolean("supports_message_handled", true);
                    MessengerClient client = MessengerClient.getInstance((Context) context);
                    int requestId;
                    // Reading and incrementing nextRequestId under the client's lock gives each
                    // concurrent sender its own id.
                    synchronized (client) {
                        requestId = client.nextRequestId++;
                    }
                    task =
                            client.send(new Request(requestId, 2, bundle, 0));
                }
                InlineExecutor executor = InlineExecutor.INSTANCE;
                CountDownLatch latch = (CountDownLatch) source;
                // Whether the task came from a send or was already complete, the latch from source
                // goes to a listener run on the inline executor.
                task.addListener(executor, new LatchReleasingListener(latch));
                return;
            }
        }
    }
}
