package app.ui.theme;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

/**
 * These utilities are used to get the theme context.
 */
public class ThemeContexts {
    /**
     * Get current activity theme or a context wrapped with the fallback theme
     *
     * @param context current context
     * @param attr    current attribute to check if exists
     * @param awStyle fallback theme style used when the attribute is missing
     * @return the given context, or a themed wrapper around it
     */
    public static Context resolveContext(@NonNull Context context, @AttrRes int attr,
            @StyleRes int awStyle) {
        // The attribute is only checked for presence. With resolveRefs false a reference value
        // still counts as found, and it is not followed.
        TypedValue attrValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, attrValue, false)) {
            return context;
        } else {
            // The wrapper layers awStyle over the base context's theme, and a new wrapper is built
            // on each call.
            return new ContextThemeWrapper(context, awStyle);
        }
    }
}
