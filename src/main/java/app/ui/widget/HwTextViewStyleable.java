/*
 * Groups three HwTextView attribute values in an array, with constants giving each one's index in
 * it.
 */
package app.ui.widget;

/**
 * hwtextview styleable
 */
public final class HwTextViewStyleable {
    public static final int[] HwTextView = {
            0x7f0300f3, 0x7f0300f4, 0x7f0300f5
    };

    public static final int HwTextView_hwAutoSizeMinTextSize = 0;

    public static final int HwTextView_hwAutoSizeStepGranularity = 1;

    public static final int HwTextView_hwAutoSizeTextType = 2;

}
