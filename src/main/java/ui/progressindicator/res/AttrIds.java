/*
 * Declares integer identifiers for attributes, one public static final int per name, with no
 * methods or state. The values rise in the same order as the names sort alphabetically and are all
 * distinct, but they skip numbers, e.g. from 2130903291 to 2130903293.
 * StyleableIds.HwProgressIndicator repeats 18 of these values, so a changed value here must be
 * changed there too.
 */
package ui.progressindicator.res;

/**
 * Each field is a compile-time constant, so javac copies its value into every class that reads it,
 * and a changed value only reaches callers after they are recompiled.
 */
public final class AttrIds {
    public static final int hwBarAutoWidth = 2130903286;

    public static final int hwBarWidth = 2130903287;

    public static final int hwBgColor = 2130903288;

    /**
     * hwBgEndColor and hwBgStartColor have no entry in StyleableIds.HwProgressIndicator, unlike
     * hwBgColor just above them.
     */
    public static final int hwBgEndColor = 2130903289;

    public static final int hwBgStartColor = 2130903290;

    public static final int hwBlurAlpha = 2130903291;

    public static final int hwBlurEnable = 2130903293;

    public static final int hwBlurOffsetX = 2130903294;

    public static final int hwBlurOffsetY = 2130903295;

    public static final int hwBlurRadius = 2130903296;

    public static final int hwBlurWidth = 2130903297;

    /**
     * The ids from here through hwHoveredZoomScale, and hwProgressIndicatorStyle,
     * hwSensitivityMode, hwShadowEnabled, hwShadowSize and hwWidgetStyle, are also absent from
     * StyleableIds.HwProgressIndicator.
     */
    public static final int hwClickAnimationEnabled = 2130903299;

    public static final int hwColumnEnabled = 2130903307;

    public static final int hwFlickerColor = 2130903309;

    public static final int hwFlickerEnable = 2130903310;

    public static final int hwFocusedDrawable = 2130903315;

    public static final int hwFocusedElevationEnabled = 2130903316;

    public static final int hwFocusedGradientAnimEnabled = 2130903317;

    public static final int hwFocusedPathColor = 2130903319;

    public static final int hwFocusedPathPadding = 2130903320;

    public static final int hwFocusedScaleAnimEnabled = 2130903321;

    public static final int hwHoveredDrawable = 2130903326;

    public static final int hwHoveredZoomScale = 2130903327;

    public static final int hwProgressIndicatorBeginColor = 2130903349;

    public static final int hwProgressIndicatorEndColor = 2130903350;

    public static final int hwProgressIndicatorSmoothProgressEnable = 2130903351;

    public static final int hwProgressIndicatorStyle = 2130903352;

    public static final int hwProgressIndicatorWaitingBeginColor = 2130903353;

    public static final int hwProgressIndicatorWaitingEnable = 2130903354;

    public static final int hwProgressIndicatorWaitingEndColor = 2130903355;

    public static final int hwSensitivityMode = 2130903356;

    public static final int hwShadowEnabled = 2130903357;

    public static final int hwShadowSize = 2130903358;

    public static final int hwSizeMode = 2130903359;

    public static final int hwWidgetStyle = 2130903363;
}
