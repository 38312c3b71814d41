package app.bridge;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme colours: resolveColor(context, attr) resolves a colour attribute of the context's theme, whether the
 * theme gives a colour resource or a literal colour. An unset attribute gives 0.
 */
public final class ThemeColors {
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
