// Stand-in for the AdTrace SDK's LogLevel (only the members this app calls).
package io.adtrace.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPRESS
}
