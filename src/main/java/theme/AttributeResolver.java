package theme;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads attribute values from a context's theme.
 */
public abstract class AttributeResolver {

    /**
     * The boolean the theme sets for the attribute, or defaultValue when it sets none.
     */
    public static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }
}
