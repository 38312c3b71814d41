// Stand-in for the AdTrace SDK's AdTraceConfig (only the members this app calls).
package io.adtrace.sdk;

import android.content.Context;

public class AdTraceConfig {
    private final Context context;
    private final String appToken;
    private final String environment;
    private LogLevel logLevel = LogLevel.INFO;

    public AdTraceConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }

    public Context getContext() { return context; }

    public String getAppToken() { return appToken; }

    public String getEnvironment() { return environment; }

    public LogLevel getLogLevel() { return logLevel; }
}
