/*
 * Builds the Bundle that the saved-state registry asks this provider for. It first copies any
 * Bundle already held in c, then walks the entry map of the x_2 obtained from d, which is built
 * from an initializer wrapping the owner.
 */
package androidx.lifecycle;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

public final class w_2 implements E.c_2 {
    public boolean b;
    public Bundle c;
    public final E.d_2 a;
    public final k2.j_2 d;

    public w_2(E.d_2 savedStateRegistry, androidx.activity.m_2 owner) {
        a = savedStateRegistry;
        v_2 initializer = new v_2(0, owner);
        d = new k2.j_2(initializer);
    }

    @Override
    public final Bundle a() {
        Bundle bundle = new Bundle();
        Bundle restored = this.c;
        if (restored != null) {
            bundle.putAll(restored);
        }
        Iterator iterator = ((x_2) d.getValue()).c.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            // any stored entry makes this fail with a NullPointerException
            ((t_2) entry.getValue()).getClass();
            throw null;
        }
        // b is cleared only when the x_2 map has no entries, because any entry ends in the throw
        // above.
        b = false;
        return bundle;
    }
}
