/*
 * WebView that does not keep the parent's height limit: onMeasure swaps the height spec before the
 * normal measurement runs.
 */
package com.huawei.norvovel.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * set webview item not scrollable
 */
public class NoScrollWebView extends WebView {

    private static final int EXPR_SPEC_MODE_MIN = 0x1fffffff;

    public NoScrollWebView(Context context) {
        super(context);
    }

    public NoScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec becomes AT_MOST with the class constant as its limit, replacing the
        // parent's height constraint; the width spec passes through unchanged.
        int expandSpec = MeasureSpec.makeMeasureSpec(EXPR_SPEC_MODE_MIN, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

    }
}
