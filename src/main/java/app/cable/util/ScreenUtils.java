/*
 * Measures the screen, status bar and action bar, and uses the results to size the circular
 * progress views of the cable screens. getCircleSize combines the three measurements. initCircle
 * applies that size to the progress area, a static ring and a rotating ring, and returns the
 * rotating ring, hidden, for the caller to show. Lookup failures give 0 or -1 instead of
 * exceptions.
 */
package app.cable.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.hardware.display.DisplayManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.LogUtil;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.norvovel.R;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.circle.CircleViewWithRotateAnimation;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.circle.StaticCircleView;

import java.util.Optional;

public class ScreenUtils {
    /**
     * getActionBarHeight
     *
     * @param context context
     * @param tag tag
     * @return actionBarHeight
     */
    public static int getActionBarHeight(Context context, String tag) {
        // Returns 0 for a null context or when the attribute can't be read.
        if (context == null) {
            LogUtil.infoMessage(tag, "Activity not found");
            return 0;
        }

        // Reads actionBarSize from the context's theme; the TypedArray is recycled after the read,
        // as the platform requires.
        TypedArray arr = context.obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        if (arr == null) {
            return 0;
        }
        int actionBarHeight = arr.getDimensionPixelSize(0, 0);
        arr.recycle();
        LogUtil.infoMessage(tag, "getActionBarHeight height :" + actionBarHeight);
        return actionBarHeight;
    }

    /**
     * getCircleSize
     *
     * @param context context
     * @param withMargin withMargin
     * @param tag tag
     * @return CircleSize
     */
    public static int getCircleSize(Context context, boolean withMargin, String tag) {
        int statusBarHeight = getStatusBarHeight(context, tag);
        int actionBarHeight = getActionBarHeight(context, tag);
        int screenHeight = getScreenHeight(context, tag);
        // With a margin, the circle is 0.833 of the upper half of the screen less both bars;
        // without one, it is 0.45 of three sevenths of the full height. Example with height 2340,
        // status bar 80 and action bar 150: (1170 - 80 - 150) * 0.833 = 783.02, giving 783.
        // Without the margin, 2340 * 3 / 7 = 1002 in integer math, and 1002 * 0.45 = 450.9, giving
        // 450.
        if (withMargin) {
            return (int)((screenHeight / 2 - statusBarHeight - actionBarHeight) * 0.833);
        }
        return (int)(screenHeight * 3 / 7 * 0.45);
    }

    /**
     * get screen height
     *
     * @param context context
     * @param tag tag
     * @return screen height
     */
    public static int getScreenHeight(Context context, final String tag) {
        // Real metrics include the system bars. With no display manager or no display, the metrics
        // keep their defaults and the height returned is 0.
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display =
            null != displayManager
                ? displayManager.getDisplay(Display.DEFAULT_DISPLAY)
                : null;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (null != display) {
            display.getRealMetrics(displayMetrics);
        }
        float realDensity = displayMetrics.density;
        int height = displayMetrics.heightPixels;
        LogUtil.infoMessage(tag, "getScreenHeight height :" + height + "; density : " + realDensity);
        return height;
    }

    /**
     * get screen width
     *
     * @param context context
     * @param tag tag
     * @return screen width
     */
    public static int getScreenWidth(Context context, final String tag) {
        // Returns 0 for a null context or an empty tag.
        if (context == null) {
            return 0;
        }
        if (TextUtils.isEmpty(tag)) {
            return 0;
        }
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = (displayManager != null)
                ? displayManager.getDisplay(Display.DEFAULT_DISPLAY)
                : null;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (null != display) {
            display.getRealMetrics(displayMetrics);
        }
        float realDensity = displayMetrics.density;
        int width = displayMetrics.widthPixels;
        LogUtil.infoMessage(tag, "getScreenHeight height :" + width + "; density : " + realDensity);
        return width;
    }

    /**
     * getStatusBarHeight
     *
     * @param context context
     * @param tag tag
     * @return statusbarheight
     */
    public static int getStatusBarHeight(Context context, String tag) {
        // -1 marks a failed lookup, and it is returned if any of the caught exceptions is thrown.
        int statusHeight = -1;
        try {
            // The status bar dimension id is read by reflection from the platform's internal dimen
            // class, then resolved to pixels with the app's resources.
            Class<?> localClass = Class.forName("com.android.internal.R$dimen");
            Object localObject = localClass.newInstance();
            int dimenId = Integer.parseInt(localClass.getField("status_bar_height")
                .get(localObject).toString());
            statusHeight = context.getResources().getDimensionPixelSize(dimenId);
            LogUtil.infoMessage(tag, "getStatusHeight statusHeight:" + statusHeight);
        } catch (ClassNotFoundException
            | IllegalAccessException
            | InstantiationException
            | NoSuchFieldException
            | NumberFormatException e) {
            LogUtil.infoMessage(tag, "getStatusHeight exception is " + e.getMessage());
        }
        return statusHeight;
    }

    /**
     * initCircle
     *
     * @param view view
     * @param context context
     * @param withMargin withMargin
     * @param tag tag
     * @return view
     */
    public static Optional<CircleViewWithRotateAnimation> initCircle(View view, Context context,
        boolean withMargin, String tag) {
        // An empty tag is treated like a missing view and gives an empty Optional.
        if (context == null || view == null || TextUtils.isEmpty(tag)) {
            LogUtil.warnMessage(tag, "initCircle param null");
            return java.util.Optional.empty();
        }
        int circleSize = getCircleSize(context, withMargin, tag);
        StaticCircleView staticCircleView = view.findViewById(R.id.static_circle_view);
        // The static ring is refreshed once before resizing and again after its dimensions are set
        // below.
        staticCircleView.refresh();
        RelativeLayout progressLayout = view.findViewById(R.id.progress_area);
        // New parameters built from the old ones make the progress area a circleSize square
        // centered in its parent.
        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(progressLayout.getLayoutParams());
        params.height = circleSize;
        params.width = circleSize;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressLayout.setLayoutParams(params);

        float paintLength = context.getResources().getDimension(R.dimen.circle_view_scale_lenth);
        float lineWidth = context.getResources().getDimension(R.dimen.circle_view_scale_width);
        float angleOffset = context.getResources().getDimension(R.dimen.circle_view_scale_main);

        staticCircleView.setWidth(circleSize);
        // The radius leaves room for the tick length on both sides. Example: circleSize 783 and
        // paintLength 30 give (783 - 60) / 2 = 361.5.
        float radius = (circleSize - 2 * paintLength) / 2;
        staticCircleView.setRadius(radius);
        staticCircleView.setPaintLength(paintLength);
        staticCircleView.setLineWidth(lineWidth);
        staticCircleView.setAngleOffset(angleOffset);
        staticCircleView.refresh();

        CircleViewWithRotateAnimation circleView = view.findViewById(R.id.circle_rotate_view);
        // The rotating ring gets the same geometry as the static one but starts as GONE; the
        // caller decides when to show it.
        circleView.setVisibility(View.GONE);
        circleView.setWidth(circleSize);
        circleView.setRadius(radius);
        circleView.setPaintLength(paintLength);
        circleView.setLineWidth(lineWidth);
        circleView.setAngleOffset(context.getResources().getDimension(R.dimen.circle_view_scale_main));
        return java.util.Optional.of(circleView);
    }

    /**
     * 判断当前系统是否是magic系统
     *
     * @return true表示是magic系统
     */
    public static boolean isMagicOs() {
        // Returns true when the system property holds any non-empty value; a missing property
        // falls back to the null default and gives false.
        String magic = SystemPropertiesEx.get("ro.build.version.magic", null);
        if (!TextUtils.isEmpty(magic)) {
            return true;
        }
        return false;
    }
}
