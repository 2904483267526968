package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class UiUtils {
    public static final String logTag = LogUtil.buildTag("UiUtils");

    /**
     * Adjust TextView's text size.
     *
     * @param context the activity context
     * @param view the TextView need to be set.
     */
    public static void adaptTextViewSize(Context context, TextView view) {
        if (context == null) {
            LogUtil.warn(logTag, () -> "adaptTextViewSize: context null");
            return;
        }
        if (view == null) {
            LogUtil.warn(logTag, () -> "adaptTextViewSize: view null");
            return;
        }
        // A fontScale above 1.75 is capped: at scale 2.0 a 56 px text becomes 56 * 1.75 / 2 = 49
        // px.
        float fontSize = context.getResources().getConfiguration().fontScale;
        final float maxFontScale = 1.75f;
        if (fontSize > maxFontScale) {
            float textSize = view.getTextSize();
            // getTextSize is in pixels, so the size is set back in pixels. Each call shrinks again
            // from the current size.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * maxFontScale / fontSize);
        }
    }

    /**
     * get half of screen height minus the status bar height in pixels, capped at the screen width.
     *
     * @param activity to use
     * @return half of screen height in pixels.
     */
    public static int getHalfScreenHeight(Activity activity) {
        if (activity == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen params is null");
            // The -1 failure value matches the value setViewSize treats as "leave unchanged".
            return -1;
        }
        WindowManager windowManager = activity.getWindowManager();
        if (windowManager == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen windowManager is null");
            return -1;
        }
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen display is null");
            return -1;
        }
        Resources resources = activity.getResources();
        if (resources == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen resources is null");
            return -1;
        }
        return computeHalfScreenHeight(display, resources);
    }

    public static int computeHalfScreenHeight(Display display, Resources resources) {
        // The platform must define status_bar_height. An identifier of 0 makes
        // getDimensionPixelSize throw.
        int statusBarHeight = resources.getDimensionPixelSize(resources.getIdentifier(
            "status_bar_height", "dimen", "android"));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        // Real metrics include the system bars. A 1080 x 2340 screen with an 80 px status bar
        // gives min(1080, 1170 - 80) = 1080.
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels / 2 - statusBarHeight);
    }

    /**
     * Adjust view width and height to the given size.
     *
     * @param view the view to be adjusted.
     * @param width the view width to be set
     * @param height the view height to be set
     */
    public static void setViewSize(View view, int width, int height) {
        if (view == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen view is null");
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen layoutParams is null");
            return;
        }
        // -1 means keep the current size. It equals MATCH_PARENT, so that value cannot be set
        // here.
        if (width != -1) {
            layoutParams.width = width;
        }
        if (height != -1) {
            layoutParams.height = height;
        }
        view.setLayoutParams(layoutParams);
    }
}
