// Stand-in for the AdTrace SDK's AdTrace entry point (only the members this app calls).
package io.adtrace.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Nothing is sent: onCreate starts a fresh session (new adid, empty record); events are recorded. */
public final class AdTrace {
    private static final List<AdTraceEvent> EVENTS = new ArrayList<>();
    private static AdTraceConfig config;
    private static String adid;

    private AdTrace() {
    }

    public static synchronized void onCreate(AdTraceConfig adTraceConfig) {
        if (adTraceConfig == null) {
            return;
        }
        config = adTraceConfig;
        adid = UUID.randomUUID().toString();
        EVENTS.clear();
    }

    public static synchronized String getAdid() {
        return adid;
    }

    public static synchronized void trackEvent(AdTraceEvent event) {
        if (config != null && event != null) {
            EVENTS.add(event);
        }
    }

    /** The events recorded since onCreate, in order. */
    public static synchronized List<AdTraceEvent> trackedEvents() {
        return new ArrayList<>(EVENTS);
    }
}
