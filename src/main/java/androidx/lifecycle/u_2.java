/*
 * Holds three shared A_2 instances and a static helper that looks only at the last element of a
 * listener list, and returns without effect when the list is null or empty.
 */
package androidx.lifecycle;

import java.util.List;

public abstract class u_2 {
    public static final A_2 a = new A_2();
    public static final A_2 b = new A_2();
    public static final A_2 c = new A_2();

    public static void a(List listeners, j_2 source, g_2 event, i_2 target) {
        if (listeners != null) {
            int last = listeners.size() - 1;
            if (last >= 0) {
                // any registered listener makes this fail with a NullPointerException
                ((a_2) listeners.get(last)).getClass();
                throw null;
            }
        }
    }
}
