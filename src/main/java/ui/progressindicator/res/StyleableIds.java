/*
 * Pairs an ordered array of attribute ids with index constants. Each HwProgressIndicator_ name
 * gives the position, within HwProgressIndicator, of the AttrIds value with the same suffix. The
 * array has 18 entries in ascending order, and the indices run from 0 to 17 without gaps.
 */
package ui.progressindicator.res;

public final class StyleableIds {
    /**
     * Entries must stay in step with the index constants below, because inserting an id shifts
     * every later position. For example, HwProgressIndicator[3] is 2130903291,
     * AttrIds.hwBlurAlpha, matching HwProgressIndicator_hwBlurAlpha = 3.
     */
    public static final int[] HwProgressIndicator = new int[] {
            2130903286, 2130903287, 2130903288, 2130903291, 2130903293, 2130903294,
            2130903295, 2130903296, 2130903297, 2130903309, 2130903310, 2130903349,
            2130903350, 2130903351, 2130903353, 2130903354, 2130903355, 2130903359 };

    public static final int HwProgressIndicator_hwBarAutoWidth = 0;

    public static final int HwProgressIndicator_hwBarWidth = 1;

    public static final int HwProgressIndicator_hwBgColor = 2;

    public static final int HwProgressIndicator_hwBlurAlpha = 3;

    public static final int HwProgressIndicator_hwBlurEnable = 4;

    public static final int HwProgressIndicator_hwBlurOffsetX = 5;

    public static final int HwProgressIndicator_hwBlurOffsetY = 6;

    public static final int HwProgressIndicator_hwBlurRadius = 7;

    public static final int HwProgressIndicator_hwBlurWidth = 8;

    public static final int HwProgressIndicator_hwFlickerColor = 9;

    public static final int HwProgressIndicator_hwFlickerEnable = 10;

    public static final int HwProgressIndicator_hwProgressIndicatorBeginColor = 11;

    public static final int HwProgressIndicator_hwProgressIndicatorEndColor = 12;

    public static final int HwProgressIndicator_hwProgressIndicatorSmoothProgressEnable = 13;

    public static final int HwProgressIndicator_hwProgressIndicatorWaitingBeginColor = 14;

    public static final int HwProgressIndicator_hwProgressIndicatorWaitingEnable = 15;

    public static final int HwProgressIndicator_hwProgressIndicatorWaitingEndColor = 16;

    /**
     * The last index, 17, equals the array length minus one and selects 2130903359, the value of
     * AttrIds.hwSizeMode.
     */
    public static final int HwProgressIndicator_hwSizeMode = 17;
}
