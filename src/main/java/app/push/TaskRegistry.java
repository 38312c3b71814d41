/*
 * Shared static callback map (initial capacity 16) and lock object, both created once when the
 * class loads.
 */
package app.push;

import java.util.concurrent.ConcurrentHashMap;

public abstract class TaskRegistry {
    public static final ConcurrentHashMap callbackMap;
    public static final Object lock;

    static {
        callbackMap = new ConcurrentHashMap(16);
        lock = new Object();
    }
}
