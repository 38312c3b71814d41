/*
 * Carries a byte array in a binder object created with a fixed interface descriptor.
 */
package app.dynamic;

import binder.BaseBinder;

public final class ObjectWrapper extends BaseBinder {
    public final byte[] bytes;

    public ObjectWrapper(Object obj) {
        super("com.google.android.gms.dynamic.IObjectWrapper");

        this.bytes = (byte[]) obj;
    }
}
