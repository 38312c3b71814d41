/*
 * Holds a HashMap, a LinkedHashSet and a LinkedHashMap, whose entries w_2 walks. Also holds a
 * static helper that closes a value only if it is Closeable and rethrows an IOException as
 * RuntimeException; b does nothing.
 */
package androidx.lifecycle;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class x_2 {
    public final HashMap a = new HashMap<>();
    public final LinkedHashSet b = new LinkedHashSet<>();
    public final LinkedHashMap c = new LinkedHashMap<>();

    public static void a(Object value) {
        if (value instanceof Closeable) {
            try {
                ((Closeable) value).close();
                return;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void b() {
    }
}
