/*
 * Runs once per process start: it installs a crash handler chained to the previous default
 * handler, starts a background daemon thread running PrefetchTask, sets up the AdTrace SDK, then
 * reads the stored PushConfig to decide whether to enqueue push sync work. The last three steps
 * each swallow RuntimeException, so a failure in one does not stop the others or the app.
 */
package ai.zenlenix.app;

import model.PushConfig;

import bridge.CrashReportHandler;
import app.bridge.NativePushRegistry;
import app.bridge.PrefetchTask;
import app.bridge.PushUtils;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceConfig;
import io.adtrace.sdk.LogLevel;

public class Application extends android.app.Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // Install the crash handler only once per process.
        if (!PushUtils.crashHandlerInstalled) {
            PushUtils.crashHandlerInstalled = true;
            // The old default handler is read before it is replaced so that CrashReportHandler can
            // receive it.
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(getApplicationContext(), defaultHandler));
        }
        Thread crashReportThread = new Thread(new PrefetchTask(getApplicationContext(), 0), "acme-crash-reports");
        // As a daemon, this thread does not keep the process alive on its own.
        crashReportThread.setDaemon(true);
        try {
            crashReportThread.start();
        } catch (RuntimeException ignored) {
        }
        try {
            AdTraceConfig config = new AdTraceConfig(this, "YOUR_ADTRACE_APP_TOKEN", "production");
            config.setLogLevel(LogLevel.WARN);
            AdTrace.onCreate(config);
        } catch (RuntimeException ignored) {
        }
        try {
            PushConfig pushConfig = NativePushRegistry.loadPushConfig(this);
            if (pushConfig.installationId != null) {
                // If the clock has moved back before lastSyncAt, this value is negative and never
                // passes the interval check.
                long sinceLastSyncMs = System.currentTimeMillis() - pushConfig.lastSyncAt;
                // A pending pairing always syncs; a registered device only once the interval has passed.
                if (pushConfig.pairingCode != null
                        || pushConfig.deviceSecret != null && sinceLastSyncMs >= NativePushRegistry.ONE_DAY_MS) {
                    NativePushRegistry.enqueueSyncWork(this);
                }
            }
        } catch (RuntimeException ignored) {
        }
    }
}
