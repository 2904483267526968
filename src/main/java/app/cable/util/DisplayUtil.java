/*
 * Converts pixel sizes to dp or sp using the context's display metrics, rounding to the nearest
 * whole unit and returning 0 when the context is null.
 */
package app.cable.util;

import android.content.Context;

import app.util.LogUtil;

/**
 * tool used to convert resolution of surface
 */
public class DisplayUtil {
    public static final String logTag = LogUtil.buildTag(DisplayUtil.class.getSimpleName());

    /**
     * convert px to dp
     */
    public static int pxToDip(Context context, float px) {
        if (context == null) {
            LogUtil.warn(logTag, () -> "pxConvertDip Context is null");
            return 0;
        }

        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to nearest, e.g. 31px at density
        // 2.0 gives 15.5 + 0.5 = 16.
        return (int) (px / scale + 0.5f);
    }

    /**
     * convert px to sp
     */
    public static int pxToSp(Context context, float px) {
        if (context == null) {
            LogUtil.warn(logTag, () -> "pxConvertSp Context is null");
            return 0;
        }

        // scaledDensity also reflects the user's font size setting, so larger text yields fewer sp
        // per pixel.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (px / fontScale + 0.5f);
    }
}
