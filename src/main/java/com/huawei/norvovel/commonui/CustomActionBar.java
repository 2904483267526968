/*
 * Replaces an activity's ActionBar content with a custom title bar holding a title, left and right
 * image buttons, and a blank-area image. The constructor turns off the default home, up and title
 * elements, inflates the custom layout and keeps references to its views; the setters then change
 * visibility, images, text and click listeners. If the activity, its ActionBar or the inflated
 * layout is missing, the constructor stops early. Each setter checks its target for null and only
 * logs a warning when it is absent.
 */
package com.huawei.norvovel.commonui;

import android.app.ActionBar;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.CommonUtil;
import com.huawei.norvovel.commonutil.LogUtil;

/**
 * Self-defined ActionBar
 */
public class CustomActionBar {
    private static final String TAG = LogUtil.generateTag("CustomActionBar");

    /**
     * Stays null when the activity or its ActionBar is missing; setActionBarVisibility then only
     * logs.
     */
    private ActionBar mActionBar;

    private TextView mTitleTextView;

    private ImageView mLeftButton;

    private ImageView mRightButton;

    private ImageView mBlankAreaView;

    public CustomActionBar(Activity activity) {
        if (activity == null) {
            LogUtil.w(TAG, () -> "activity is null");
            return;
        }

        mActionBar = activity.getActionBar();
        if (mActionBar == null) {
            LogUtil.w(TAG, () -> "mActionBar is null");
            return;
        }

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        // With attachToRoot true, inflate returns the new RelativeLayout wrapper rather than the
        // layout's own root. That wrapper becomes the custom view, and the child views are found
        // inside it.
        View actionBarLayout = LayoutInflater.from(activity).inflate(R.layout.commonui_custom_titlebar,
            new RelativeLayout(activity), true);
        if (actionBarLayout == null) {
            return;
        }
        mActionBar.setCustomView(actionBarLayout);

        mLeftButton = (ImageView) actionBarLayout.findViewById(R.id.btn_left);
        mTitleTextView = (TextView) actionBarLayout.findViewById(R.id.title);
        // Fake bold is applied to the title only when CommonUtil.isAndroidQ() returns false.
        if (!CommonUtil.isAndroidQ()) {
            mTitleTextView.getPaint().setFakeBoldText(true);
        }
        mRightButton = (ImageView) actionBarLayout.findViewById(R.id.btn_right);
        mBlankAreaView = (ImageView) actionBarLayout.findViewById(R.id.blank_area);
    }

    /**
     * Set actionBar visibility
     *
     * @param visible visible
     */
    public void setActionBarVisibility(int visible) {
        if (mActionBar == null) {
            LogUtil.w(TAG, () -> "setActionBarVisibility, mActionBar is null");
            return;
        }

        // Only VISIBLE and INVISIBLE are acted on; GONE or any other value leaves the bar
        // unchanged and logs a warning. INVISIBLE hides the whole ActionBar, not just the custom
        // view.
        if (visible == View.VISIBLE) {
            mActionBar.show();
        } else if (visible == View.INVISIBLE) {
            mActionBar.hide();
        } else {
            LogUtil.w(TAG, () -> "setActionBarVisibility, invalid visibility");
        }
    }

    /**
     * Set left button visibility
     *
     * @param visible visible
     */
    public void setLeftButtonVisibility(int visible) {
        if (mLeftButton == null) {
            LogUtil.w(TAG, () -> "mLeftButton is null");
            return;
        }
        // Passes the value straight to the view, so GONE also works here, unlike
        // setActionBarVisibility.
        mLeftButton.setVisibility(visible);
    }

    public void setBlankAreaVisibility(int visible) {
        if (mBlankAreaView == null) {
            LogUtil.w(TAG, () -> "mBlankAreaView is null");
            return;
        }
        mBlankAreaView.setVisibility(visible);
    }

    public void setRightButtonVisibility(int visible) {
        if (mRightButton == null) {
            LogUtil.w(TAG, () -> "mRightButton is null");
            return;
        }
        mRightButton.setVisibility(visible);
    }

    public void setRightButtonImage(int imageId) {
        if (mRightButton == null) {
            LogUtil.w(TAG, () -> "mRightButton is null");
            return;
        }
        // imageId must be a drawable resource id; it replaces whatever image the layout supplied.
        mRightButton.setImageResource(imageId);
    }

    /**
     * Set title
     *
     * @param titleId titleId
     */
    public void setTitle(int titleId) {
        if (mTitleTextView == null) {
            LogUtil.w(TAG, () -> "mTitleTextView is null");
            return;
        }
        mTitleTextView.setText(titleId);
    }

    /**
     * Set left button on click listener
     *
     * @param callback callback
     */
    public void setLeftButtonOnClick(View.OnClickListener callback) {
        // A null callback is ignored, so this cannot remove a listener already set.
        if (mLeftButton == null || callback == null) {
            LogUtil.w(TAG, () -> "mLeftButton or callback is null");
            return;
        }
        mLeftButton.setOnClickListener(callback);
    }

    public void setRightButtonOnClick(View.OnClickListener callback) {
        // As with the left button, passing null leaves any existing listener in place.
        if (mRightButton == null || callback == null) {
            LogUtil.w(TAG, () -> "mRightButton or callback is null");
            return;
        }
        mRightButton.setOnClickListener(callback);
    }
}
