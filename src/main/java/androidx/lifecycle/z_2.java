/*
 * Wraps one call of l_2.d with a stored g_2 event as a Runnable.
 */
package androidx.lifecycle;

public final class z_2 implements Runnable {
    public boolean c;
    public final l_2 a;
    public final g_2 b;

    public z_2(l_2 registry, g_2 event) {
        a = registry;
        b = event;
    }

    // dispatches the event at most once
    @Override
    public final void run() {
        if (!c) {
            a.d(b);
            // c is set only after d returns, so if d throws, a later run tries again.
            c = true;
        }
    }
}
