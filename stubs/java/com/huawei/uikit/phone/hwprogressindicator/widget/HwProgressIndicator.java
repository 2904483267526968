// Stand-in for the maker's UI kit widget
// (com.huawei.uikit.phone.hwprogressindicator.widget.HwProgressIndicator): a determinate progress
// bar from 0 to 100, drawn here as the platform's horizontal ProgressBar.
package com.huawei.uikit.phone.hwprogressindicator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A determinate progress indicator, 0 to 100.
 */
public class HwProgressIndicator extends ProgressBar {
    /**
     * Creates the indicator in code.
     *
     * @param context context
     */
    public HwProgressIndicator(Context context) {
        this(context, null);
    }

    /**
     * Creates the indicator from a layout.
     *
     * @param context context
     * @param attrs layout attributes
     */
    public HwProgressIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /**
     * Creates the indicator with a style attribute.
     *
     * @param context context
     * @param attrs layout attributes
     * @param defStyleAttr style attribute
     */
    public HwProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
        setMax(100);
    }
}
