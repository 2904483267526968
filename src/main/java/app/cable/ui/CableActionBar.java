/*
 * Builds a custom action bar from the cableupgrade_custom_titlebar layout and shrinks its title so
 * it fits between the buttons. The constructor hides the platform title and home elements,
 * installs the custom view, and caches the title, blank area and two button views along with the
 * title's starting size in sp. fitTitleText resets the title to that size, works out the free
 * width with getAvailableTitleWidth, then calls fitTextWidth and, for long titles, fitTextHeight.
 * Both helpers resize the TextView step by step while measuring through its own paint.
 */
package app.cable.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cable.util.DisplayUtil;
import app.cable.util.ScreenUtils;
import app.util.LogUtil;
import app.util.StringUtils;

import com.huawei.norvovel.R;

/**
 * Cable Action Bar
 */
public class CableActionBar {
    public static final String TAG = LogUtil.buildTag("CableCustomActionBar");
    public Context context;
    public ActionBar actionBar;
    /**
     * Title size in sp as inflated; fitTitleText restores it before each fit so repeated calls
     * start from the original size instead of an already shrunk one.
     */
    public int titleTextSize;
    public TextView titleView;
    public ImageView blankAreaView;
    public ImageView leftButton;
    public ImageView rightButton;

    /**
     * Cable Action Bar Constructor
     *
     * @param activity Activity
     */
    public CableActionBar(Activity activity) {
        // With a null activity, or with no platform action bar, the view fields stay null, and the
        // null-checked setters below then log and return instead of acting.
        if (activity == null) {
            LogUtil.warn(TAG, () -> "cableActivity is null");
            return;
        }
        this.context = activity;
        actionBar = activity.getActionBar();
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "mActionBar is null");
            return;
        }
        // Turns off the platform title and home/up elements so only the custom view set below is
        // shown.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // With a fresh RelativeLayout as root and attachToRoot true, inflate returns that
        // RelativeLayout, so it becomes the custom view and wraps the layout's content.
        View customTitleBar = inflater.inflate(R.layout.cableupgrade_custom_titlebar,
                new RelativeLayout(activity), true);
        if (customTitleBar == null) {
            return;
        }
        actionBar.setCustomView(customTitleBar);
        if (customTitleBar.findViewById(R.id.cable_title) instanceof TextView) {
            titleView = (TextView) customTitleBar.findViewById(R.id.cable_title);
        }
        if (!StringUtils.isAndroid10OrAbove()) {
            titleView.getPaint().setFakeBoldText(true);
        }
        titleTextSize = DisplayUtil.pxToSp(context, titleView.getTextSize());

        if (customTitleBar.findViewById(R.id.cable_blank_area) instanceof ImageView) {
            blankAreaView = (ImageView) customTitleBar.findViewById(R.id.cable_blank_area);
        }
        if (customTitleBar.findViewById(R.id.cable_btn_left) instanceof ImageView) {
            leftButton = (ImageView) customTitleBar.findViewById(R.id.cable_btn_left);
        }
        if (customTitleBar.findViewById(R.id.cable_btn_right) instanceof ImageView) {
            rightButton = (ImageView) customTitleBar.findViewById(R.id.cable_btn_right);
        }
    }

    /**
     * get Available Title Width
     *
     * @return available width
     */
    public final int getAvailableTitleWidth() {
        // Subtracts from the screen width the widths of both buttons and the blank area, plus on
        // each side actionbar_left_button_margin_start and, only for a visible button,
        // title_start_margin. Example: screen 1080, buttons 96 each, blank area 0, margins 24 and
        // 16 with both buttons visible gives 1080 - 96 - 96 - 0 - 40 - 40 = 808 px. View widths
        // read 0 until laid out, and the three views must be non-null.
        int screenWidth = ScreenUtils.getScreenWidth(context, TAG);
        int cableLeftMarginStart = (int) context.getResources().getDimension(R.dimen.actionbar_left_button_margin_start);
        int cableActionBarTitleMarginStart = 0;
        if (leftButton.getVisibility() == View.VISIBLE) {
            cableActionBarTitleMarginStart = (int) context.getResources().getDimension(R.dimen.title_start_margin);
        }
        // The right side also uses the left-button margin dimension.
        int cableRightMarginStart = (int) context.getResources().getDimension(R.dimen.actionbar_left_button_margin_start);
        int cableActionBarTitleMarginStartRight = 0;
        if (rightButton.getVisibility() == View.VISIBLE) {
            cableActionBarTitleMarginStartRight = (int) context.getResources().getDimension(R.dimen.title_start_margin);
        }
        return screenWidth - leftButton.getWidth() - rightButton.getWidth() - blankAreaView.getWidth()
                - (cableLeftMarginStart + cableActionBarTitleMarginStart)
                - (cableRightMarginStart + cableActionBarTitleMarginStartRight);
    }

    /**
     * set action bar visibility
     * @param visibility visibility
     */
    public void setActionBarVisibility(int visibility) {
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "setcableActionBarVisibility, cableActionBar is null");
            return;
        }
        // Only VISIBLE and INVISIBLE are acted on; GONE or any other value just logs and leaves
        // the bar unchanged.
        switch (visibility) {
            case View.VISIBLE:
                actionBar.show();
                break;
            case View.INVISIBLE:
                actionBar.hide();
                break;
            default:
                LogUtil.warn(TAG, () -> "setcableActionBarVisibility, invalid visibility");
                break;
        }
    }

    /**
     * Set Blank Area Visibility
     *
     * @param visibility visibility
     */
    public void setBlankAreaVisibility(int visibility) {
        if (blankAreaView == null) {
            LogUtil.warn(TAG, () -> "mBlankAreaView is null");
            return;
        }
        blankAreaView.setVisibility(visibility);
    }

    /**
     * Set Left Button Listener
     *
     * @param listener listener
     */
    public void setLeftButtonListener(View.OnClickListener listener) {
        // A null listener is refused rather than clearing one already set.
        if (leftButton == null || listener == null) {
            LogUtil.warn(TAG, () -> "cableLeftButton or callback is null");
            return;
        }
        leftButton.setOnClickListener(listener);
    }

    /**
     * Set Left Button Visibility
     *
     * @param visibility visibility
     */
    public void setLeftButtonVisibility(int visibility) {
        if (leftButton == null) {
            LogUtil.warn(TAG, () -> "mLeftButton is null");
            return;
        }
        leftButton.setVisibility(visibility);
    }

    /**
     * Set Right Button Visibility
     *
     * @param visibility visibility
     */
    public void setRightButtonVisibility(int visibility) {
        if (rightButton == null) {
            LogUtil.warn(TAG, () -> "mRightButton is null");
            return;
        }
        rightButton.setVisibility(visibility);
    }

    /**
     * Fit Title Text
     *
     * @param titleTextView titleTextView
     */
    public void fitTitleText(TextView titleTextView) {
        if (titleTextView == null) {
            LogUtil.warn(TAG, () -> "mTitleTextView is null");
            return;
        }
        //set title size
        titleTextView.setTextSize(titleTextSize);
        // The size was just reset to titleTextSize, so every call measures from the original size.
        int titleWidth = getAvailableTitleWidth();

        // This is the view's own paint, so each setTextSize on the view in the fit helpers changes
        // what this paint measures.
        TextPaint textPaintHelper = titleTextView.getPaint();
        textPaintHelper.setTextSize(titleTextView.getTextSize());
        float titleLength = textPaintHelper.measureText(titleTextView.getText().toString());
        // Lower bound in sp for both fit loops, taken from text_size_body2.
        int minTextSize = DisplayUtil.pxToSp(context,
                context.getResources().getDimension(R.dimen.text_size_body2));

        // Judged at the original size, before any shrinking. With 808 px available the title
        // counts as short up to about 538.7 px, and only a longer title also goes through
        // fitTextHeight after the width fit.
        boolean isWidthEnough = (titleLength <= titleWidth * 2.0 / 3.0);
        fitTextWidth(titleTextView, minTextSize, titleWidth, textPaintHelper);
        if (!isWidthEnough) {
            fitTextHeight(titleTextView, minTextSize, titleWidth, textPaintHelper);
        }
    }

    /**
     * fit Text Height
     *
     * @param textSize              title view
     * @param textPaintHelper       min text size
     * @param maxWidth              max Width
     * @param headSize              text paint of the title view
     */
    public final void fitTextHeight(TextView textSize, int textPaintHelper, int maxWidth, TextPaint headSize) {
        // Height is estimated as twice the bounds height of the first character, that is two
        // lines; the text must be non-empty because bounds over characters 0 to 1 are read.
        Rect bounds = new Rect();
        headSize.getTextBounds(textSize.getText().toString(), 0, 1, bounds);
        int textHeight = bounds.height() * 2;
        //scale the txt size according to screen size,pixel density and so on
        float defaultTextSize = DisplayUtil.pxToSp(context, textSize.getTextSize());
        int titleHeight = (int) context.getResources().getDimension(R.dimen.bar_title_height);
        float widthOfOverAllCharRegions = headSize.measureText(textSize.getText().toString());

        // Steps down 1 sp at a time to the minimum. It stops once the two-line height fits
        // bar_title_height, or once at least a tenth of maxWidth is free; for example, a measured
        // width of 540 or less for maxWidth 600. textHeight is recomputed after each resize.
        for (int i = (int) defaultTextSize; i >= textPaintHelper; i--) {
            if (textHeight <= titleHeight) {
                break;
            }
            int titleSlotWidthIsEnough = maxWidth - (int) widthOfOverAllCharRegions;
            if (titleSlotWidthIsEnough >= (maxWidth / 10)) { // at least 1/10 of title width left
                break;
            }
            // i starts at the current size, so the first pass reapplies it and shrinking begins on
            // the next pass. If nothing fits earlier, the loop ends with the minimum size applied
            // whether or not the text then fits.
            textSize.setTextSize(i);
            widthOfOverAllCharRegions = headSize.measureText(textSize.getText().toString());
            headSize.getTextBounds(textSize.getText().toString(), 0, 1, bounds);
            textHeight = bounds.height() * 2;
        }
    }

    /**
     * Fit Text Width
     *
     * @param textSize              title view
     * @param textPaintHelper       min text size
     * @param maxWidth              maxWidth
     * @param headSize              text paint of the title view
     */
    public final void fitTextWidth(TextView textSize, int textPaintHelper, int maxWidth, TextPaint headSize) {
        // Syncs the paint to the view's current size first, so the width is measured in px at the
        // size the view shows.
        float defaultTextSize = DisplayUtil.pxToSp(context, textSize.getTextSize());
        headSize.setTextSize(textSize.getTextSize());
        float widthOfOverAllCharRegions = headSize.measureText(textSize.getText().toString());
        // Example: from 20 sp with a 14 sp minimum it applies 20, 19, and so on down to 14,
        // stopping at the first size whose width is at most maxWidth. The first pass only
        // reapplies the current size, and reaching 14 ends the loop even if the text is still too
        // wide.
        for (int i = (int) defaultTextSize; i >= textPaintHelper; i--) {
            if (widthOfOverAllCharRegions <= maxWidth) {
                break;
            }
            textSize.setTextSize(i);
            widthOfOverAllCharRegions = headSize.measureText(textSize.getText().toString());
        }
    }
}
