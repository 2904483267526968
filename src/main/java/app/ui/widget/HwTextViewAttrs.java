/*
 * Holds named int constants, one per hw attribute of the text view widget, each a literal whose
 * value rises in declaration order. The first three are copied as literals into
 * HwTextViewStyleable.HwTextView, so a change to one of them here must be made there too, or that
 * array will no longer hold these values.
 */
package app.ui.widget;

/**
 * hwtextview attr
 */
public final class HwTextViewAttrs {
    /**
     * Same value as element 0 of HwTextViewStyleable.HwTextView, the slot that
     * HwTextView_hwAutoSizeMinTextSize indexes.
     */
    public static final int hwAutoSizeMinTextSize = 0x7f0300f3;

    /**
     * Matches element 1 of HwTextViewStyleable.HwTextView.
     */
    public static final int hwAutoSizeStepGranularity = 0x7f0300f4;

    /**
     * Matches element 2 of HwTextViewStyleable.HwTextView; no constant after this one appears in
     * that array.
     */
    public static final int hwAutoSizeTextType = 0x7f0300f5;

    public static final int hwBarAutoWidth = 0x7f0300f6;

    public static final int hwBarWidth = 0x7f0300f7;

    public static final int hwBgColor = 0x7f0300f8;

    public static final int hwBgEndColor = 0x7f0300f9;

    public static final int hwBgStartColor = 0x7f0300fa;

    public static final int hwBlurAlpha = 0x7f0300fb;

    public static final int hwBlurEnable = 0x7f0300fd;

    public static final int hwBlurOffsetX = 0x7f0300fe;

    public static final int hwBlurOffsetY = 0x7f0300ff;

    public static final int hwBlurRadius = 0x7f030100;

    public static final int hwBlurWidth = 0x7f030101;

    public static final int hwClickAnimationEnabled = 0x7f030103;

    public static final int hwColumnEnabled = 0x7f03010b;

    public static final int hwFlickerColor = 0x7f03010d;

    public static final int hwFlickerEnable = 0x7f03010e;

    public static final int hwFocusedDrawable = 0x7f030113;

    public static final int hwFocusedElevationEnabled = 0x7f030114;

    public static final int hwFocusedGradientAnimEnabled = 0x7f030115;

    public static final int hwFocusedPathColor = 0x7f030117;

    public static final int hwFocusedPathPadding = 0x7f030118;

    public static final int hwFocusedScaleAnimEnabled = 0x7f030119;

    public static final int hwHoveredDrawable = 0x7f03011e;

    public static final int hwHoveredZoomScale = 0x7f03011f;

    public static final int hwSensitivityMode = 0x7f03013c;

    public static final int hwShadowEnabled = 0x7f03013d;

    public static final int hwShadowSize = 0x7f03013e;

    public static final int hwSizeMode = 0x7f03013f;

    public static final int hwTextViewStyle = 0x7f030140;

    public static final int hwWidgetStyle = 0x7f030143;

}
