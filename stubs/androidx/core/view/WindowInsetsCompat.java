// Stand-in for AndroidX Core's WindowInsetsCompat (only the members this app calls).
package androidx.core.view;

import android.view.WindowInsets;

public final class WindowInsetsCompat {
    private WindowInsetsCompat() { }

    public static final class Type {
        private Type() { }

        public static int systemBars() { return WindowInsets.Type.systemBars(); }
    }
}
