package app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.LogUtil;
import app.util.StringUtils;

import com.huawei.norvovel.R;

/**
 * Wraps the activity's action bar with a custom title bar. Each field stays null when setup stops
 * early, so every setter checks before use.
 */
public class ActionBarController {

    public static final String TAG = LogUtil.buildTag("CustomActionBar");

    public TextView titleView;
    public ImageView blankAreaView;
    public ImageView leftButton;
    public ImageView rightButton;
    public ActionBar actionBar;

    /**
     * Returns early on a null activity, a null action bar or a null inflated view, leaving the
     * later fields null.
     */
    public ActionBarController(Activity activity) {
        if (activity == null) {
            LogUtil.warn(TAG, () -> "activity is null");
            return;
        }
        actionBar = activity.getActionBar();
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "mActionBar is null");
            return;
        }
        // Hides the default home, up and title parts so that only the custom view shows.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // Custom view display must be enabled, or the view set by setCustomView is not shown.
        actionBar.setDisplayShowCustomEnabled(true);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // With attachToRoot true, inflate returns the new RelativeLayout root rather than the
        // layout's own top view, and that root becomes the custom view.
        View layoutView =
            layoutInflater.inflate(R.layout.commonui_custom_titlebar, new RelativeLayout(activity), true);
        if (layoutView == null) {
            return;
        }
        actionBar.setCustomView(layoutView);
        leftButton = layoutView.findViewById(R.id.btn_left);
        titleView = layoutView.findViewById(R.id.title);
        // Fake bold is applied only below Android 10, as reported by
        // StringUtils.isAndroid10OrAbove().
        if (!StringUtils.isAndroid10OrAbove()) {
            titleView.getPaint().setFakeBoldText(true);
        }
        rightButton = layoutView.findViewById(R.id.btn_right);
        blankAreaView = layoutView.findViewById(R.id.blank_area);
    }

    /**
     * Display or hide the action bar.
     *
     * @param visibility parameters used to set visibility
     */
    public void setActionBarVisibility(int visibility) {
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "setActionBarVisibility, mActionBar is null");
            return;
        }
        // Only VISIBLE and INVISIBLE are handled; GONE is logged and ignored, so the bar keeps its
        // current state.
        if (visibility == View.VISIBLE) {
            actionBar.show();
        } else if (visibility == View.INVISIBLE) {
            actionBar.hide();
        } else {
            LogUtil.warn(TAG, () -> "setActionBarVisibility, invalid visibility");
        }
    }

    /**
     * Sets the Visibility of the mBlankAreaView.
     *
     * @param isVisible visibility
     */
    public void setBlankAreaVisibility(int isVisible) {
        if (blankAreaView == null) {
            LogUtil.warn(TAG, () -> "mBlankAreaView is null");
            return;
        }
        // The int goes straight to setVisibility, so it takes VISIBLE, INVISIBLE or GONE despite
        // the boolean-like name.
        blankAreaView.setVisibility(isVisible);
    }

    /**
     * Sets the click listener of the left button.
     *
     * @param callback callback
     */
    public void setLeftButtonClickListener(View.OnClickListener callback) {
        // A null callback is refused, so this never clears a listener that is already set.
        if (leftButton == null || callback == null) {
            LogUtil.warn(TAG, () -> "mLeftButton or callback is null");
            return;
        }
        leftButton.setOnClickListener(callback);
    }

    /**
     * Sets the Visibility of the left button.
     *
     * @param isVisible visibility
     */
    public void setLeftButtonVisibility(int isVisible) {
        if (leftButton == null) {
            LogUtil.warn(TAG, () -> "mLeftButton is null");
            return;
        }
        leftButton.setVisibility(isVisible);
    }

    /**
     * Sets the image for the right button.
     *
     * @param imageId resource id of the image
     */
    public void setRightButtonImage(int imageId) {
        if (rightButton == null) {
            LogUtil.warn(TAG, () -> "mRightButton is null");
            return;
        }
        rightButton.setImageResource(imageId);
    }

    /**
     * Sets the click listener of the right button.
     *
     * @param callback callback
     */
    public void setRightButtonClickListener(View.OnClickListener callback) {
        // A null callback is refused, so this never clears a listener that is already set.
        if (rightButton == null || callback == null) {
            LogUtil.warn(TAG, () -> "mRightButton or callback is null");
            return;
        }
        rightButton.setOnClickListener(callback);
    }

    /**
     * Sets the Visibility of the right button.
     *
     * @param isVisible visibility
     */
    public void setRightButtonVisibility(int isVisible) {
        if (rightButton == null) {
            LogUtil.warn(TAG, () -> "mRightButton is null");
            return;
        }
        rightButton.setVisibility(isVisible);
    }

    /**
     * Sets the string for the title.
     *
     * @param resource resource id of the title
     */
    public void setTitle(int resource) {
        if (titleView == null) {
            LogUtil.warn(TAG, () -> "mTitleTextView is null");
            return;
        }
        titleView.setText(resource);
    }
}
