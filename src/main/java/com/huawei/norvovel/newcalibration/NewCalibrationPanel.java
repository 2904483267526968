/*
 * A LinearLayout compound view that inflates the calibration layout and moves its title, hint,
 * status text, progress spinner, result icon, video and button panels between the states of a
 * two-step calibration (placing level, then drawing a figure eight) and a final success screen.
 * setCalibratePeriod maps an integer period to one of seven show methods. Every show method sets
 * the title, content and status texts and both button panels, but they differ in which of the
 * progress, icon and video they touch, so some state from an earlier call carries over. The host
 * attaches button handlers through three setters once the panel is built.
 */
package com.huawei.norvovel.newcalibration;

import android.content.Context;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.RequiresApi;

import app.util.LogUtil;
import app.util.StringUtils;

import com.huawei.norvovel.R;

/**
 * 校准面板类，对外提供调用入口
 *
 */

public class NewCalibrationPanel extends LinearLayout {
    public static final String LOG_TAG = LogUtil.buildTag("CalibrationPanel");

    public TextView statusText; // 校准状态描述
    public ImageView checkResultImage; // 校准成功或失败的icon
    public TextView contentText; // 校准内容描述
    public ProgressBar checkingProgress; // 校准进行中的progress动画
    public LinearLayout donePanel; // 完成按钮所在layout
    public LinearLayout retryPanel; // 重试按钮所在layout
    public ImageView backgroundImage; // 放置背景占位图的ui view
    public VideoView videoView; // 放置动画的ui view
    public TextView titleText; // 校准标题
    public Button finishButton;
    public Button cancelButton;
    public Button retryButton;
    /**
     * Kept for initViews and for starting videos; every constructor assigns it before calling
     * initViews, which returns early when it is null.
     */
    public Context context;
    /**
     * Reset to true by initViews and cleared only by showPlaceFinish; showCalibrationSuccess reads
     * it to decide whether to swap the video for the static paired image.
     */
    public boolean useBackgroundImage = true;  // 校准完成时是否切换显示背景图

    /**
     * All four constructors store the context, then inflate through initViews.
     */
    public NewCalibrationPanel(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public NewCalibrationPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initViews();
    }

    public NewCalibrationPanel(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NewCalibrationPanel(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.context = context;
        initViews();
    }

    /**
     * Each private setter null-checks its view, so a call made before inflation, or for an id
     * missing from the layout, does nothing.
     */
    private void setBackgroundImage(int resourceId) {
        if (backgroundImage != null) {
            backgroundImage.setImageResource(resourceId);
        }
    }

    private void setBackgroundImageViewVisibility(int visibility) {
        if (backgroundImage != null) {
            backgroundImage.setVisibility(visibility);
        }
    }

    /**
     * Each call re-centres the text and re-applies a scrolling movement method, so long
     * descriptions scroll inside the view.
     */
    private void setCalibrationContentText(String text) {
        if (contentText != null) {
            contentText.setText(text);
            contentText.setGravity(Gravity.CENTER);
            contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
    }

    private void setCalibrationStatusText(int textId) {
        if (statusText != null) {
            statusText.setText(textId);
            statusText.setGravity(Gravity.CENTER);
        }
    }

    private void setCalibrationTitleText(int textId) {
        if (titleText != null) {
            titleText.setText(textId);
        }
    }

    private void setCheckResultImage(int resourceId) {
        if (checkResultImage != null) {
            checkResultImage.setImageResource(resourceId);
        }
    }

    private void setCheckResultVisibility(int visibility) {
        if (checkResultImage != null) {
            checkResultImage.setVisibility(visibility);
        }
    }

    private void setCheckingVisibility(int visibility) {
        if (checkingProgress != null) {
            checkingProgress.setVisibility(visibility);
        }
    }

    private void setDonePanelVisibility(int visibility) {
        if (donePanel != null) {
            donePanel.setVisibility(visibility);
        }
    }

    private void setRetryPanelVisibility(int visibility) {
        if (retryPanel != null) {
            retryPanel.setVisibility(visibility);
        }
    }

    private void setVideoViewVisibility(int visibility) {
        if (videoView != null) {
            videoView.setVisibility(visibility);
        }
    }

    /**
     * 初始化页面所需元素
     */
    public final void initViews() {
        if (context == null) {
            LogUtil.warn(LOG_TAG, () -> {
                return "initView, mContext is null";
            });
            return;
        }

        // Inflating with this panel as the root attaches the layout's children directly to it,
        // which the findViewById lookups below rely on.
        inflate(context, R.layout.commonui_new_calibration_panel, this);
        titleText = (TextView) findViewById(R.id.calibration_title);
        backgroundImage = (ImageView) findViewById(R.id.image_calibration);
        videoView = (VideoView) findViewById(R.id.video_view);
        contentText = (TextView) findViewById(R.id.calibration_hint);
        checkingProgress = (ProgressBar) findViewById(R.id.calibration_recognizing);
        checkResultImage = (ImageView) findViewById(R.id.calibration_recognized);
        statusText = (TextView) findViewById(R.id.calibration_status);
        donePanel = (LinearLayout) findViewById(R.id.calibration_finish_panel);
        retryPanel = (LinearLayout) findViewById(R.id.calibration_retry_panel);
        finishButton = (Button) findViewById(R.id.calibration_finish);
        cancelButton = (Button) findViewById(R.id.calibration_cancel);
        retryButton = (Button) findViewById(R.id.calibration_retry);
        useBackgroundImage = true;
    }

    /**
     * 校准成功
     */
    public final void showCalibrationSuccess() {
        // Title and status use the same string on the success screen.
        setCalibrationTitleText(R.string.calibration_all_finish);
        setCalibrationContentText(getResources().getString(R.string.calibration_all_finish_description));
        setCheckResultImage(R.drawable.icon_pair_success);
        setCheckResultVisibility(VISIBLE);
        setCalibrationStatusText(R.string.calibration_all_finish);
        setRetryPanelVisibility(GONE);
        setDonePanelVisibility(VISIBLE);

        // If showPlaceFinish ran earlier, the flag is false and the video stays visible instead of
        // the paired image.
        if (useBackgroundImage) {
            setVideoViewVisibility(GONE);
            setBackgroundImageViewVisibility(VISIBLE);
            setBackgroundImage(R.drawable.img_paired);
        }
    }

    /**
     * 绘制8字失败
     */
    public final void showDrawFail() {
        setCalibrationTitleText(R.string.calibration_draw_8_fail);
        setCalibrationContentText(getResources().getString(R.string.calibration_draw_8_fail_description));
        // The spinner is made invisible, not gone, so the layout keeps its space.
        setCheckingVisibility(INVISIBLE);
        setCheckResultImage(R.drawable.icon_pair_fail);
        setCheckResultVisibility(VISIBLE);
        setCalibrationStatusText(R.string.calibration_draw_8_fail);
        setDonePanelVisibility(GONE);
        setRetryPanelVisibility(VISIBLE);
    }

    /**
     * 绘制8字开始
     */
    public final void showDrawingStart() {
        setCalibrationTitleText(R.string.handle_identifying);
        setCalibrationContentText(getResources().getString(R.string.calibration_drawing_8_description));
        setCheckResultVisibility(INVISIBLE);
        setCheckingVisibility(VISIBLE);
        setCalibrationStatusText(R.string.calibration_drawing_8_start);
        setDonePanelVisibility(GONE);
        setRetryPanelVisibility(GONE);
        // Drawing start and the two place methods are the only ones that start a video. This one
        // passes true where the place methods pass false.
        StringUtils.startVideo(context, videoView, R.raw.calibrated, true);
    }

    /**
     * 绘制8字完成
     */
    public final void showDrawingFinish() {
        // set content and hide progress
        setCalibrationTitleText(R.string.calibration_drawing_8_finish);
        setCalibrationContentText(getResources().getString(R.string.calibration_drawing_8_description));
        // Unlike showPlaceFinish, this method sets the success icon itself before showing it.
        setCheckingVisibility(INVISIBLE);

        // show result and status
        setCheckResultImage(R.drawable.icon_pair_success);
        setCheckResultVisibility(VISIBLE);
        setCalibrationStatusText(R.string.calibration_drawing_8_finish);
        setDonePanelVisibility(GONE);
        setRetryPanelVisibility(GONE);
    }

    /**
     * 放置水平失败
     */
    public final void showPlaceFail() {
        // set content and hide progress
        setCalibrationTitleText(R.string.calibration_place_fail);
        setCalibrationContentText(getResources().getString(R.string.calibration_place_fail_description));
        setCheckingVisibility(INVISIBLE);

        // show result and status
        setCheckResultImage(R.drawable.icon_pair_fail);
        setCheckResultVisibility(VISIBLE);
        setCalibrationStatusText(R.string.calibration_place_fail);
        setDonePanelVisibility(GONE);
        setRetryPanelVisibility(VISIBLE);
    }

    /**
     * 放置水平开始
     */
    public final void showPlaceStart() {
        setCalibrationTitleText(R.string.handle_sitting);
        setCalibrationContentText(getResources().getString(R.string.calibration_place_description));
        setCheckResultVisibility(INVISIBLE);
        // The success icon is loaded while hidden; showPlaceFinish only makes the result icon
        // visible without choosing an image, so it relies on this step.
        setCheckResultImage(R.drawable.icon_pair_success);
        setCheckingVisibility(VISIBLE);
        setCalibrationStatusText(R.string.calibration_place_start);
        setDonePanelVisibility(GONE);
        setRetryPanelVisibility(GONE);
        StringUtils.startVideo(context, videoView, R.raw.place, false);
    }

    /**
     * 放置水平成功
     */
    public final void showPlaceFinish() {
        // show content and hide progress
        setCalibrationTitleText(R.string.calibration_place_finish);
        setCalibrationContentText(getResources().getString(R.string.calibration_place_description));
        setCheckingVisibility(INVISIBLE);

        // show result and status
        setCheckResultVisibility(VISIBLE);
        setCalibrationStatusText(R.string.calibration_place_finish);
        setDonePanelVisibility(GONE);
        setRetryPanelVisibility(GONE);
        StringUtils.startVideo(context, videoView, R.raw.place_successed_rollback, false);
        // Clearing the flag makes a later showCalibrationSuccess keep this rollback video instead
        // of switching to the background image.
        useBackgroundImage = false;
    }

    /**
     * 根据传入进度，显示对应状态页面
     *
     * @param period 校准进度
     */
    public void setCalibratePeriod(int period) {
        // Example: setCalibratePeriod(12) shows the place-finish state and setCalibratePeriod(3)
        // the draw-fail state. Any other value, such as 1 or 11, only logs a warning and leaves
        // the panel unchanged.
        switch (period) {
            case 10: // 放置水平开始
                showPlaceStart();
                break;
            case 12: // 放置水平成功
                showPlaceFinish();
                break;
            case 13: // 放置水平失败
                showPlaceFail();
                break;
            case 0: // 绘制8字开始
                showDrawingStart();
                break;
            case 2: // 绘制8字完成
                showDrawingFinish();
                break;
            case 3: // 绘制8字失败
                showDrawFail();
                break;
            case 20: // 校准全部完成
                showCalibrationSuccess();
                break;
            default:
                LogUtil.warn(LOG_TAG, () -> {
                    return "setPeriod, switch default case";
                });
                break;
        }
    }

    /**
     * 设置取消校准处理事件
     *
     * @param listener 监听器
     */
    public void setOnCancelCalibration(OnClickListener listener) {
        // A null listener is ignored, so an existing listener cannot be cleared through this
        // setter; calling it before the views are found also does nothing.
        if (cancelButton != null && listener != null) {
            cancelButton.setOnClickListener(listener);
        }
    }

    /**
     * 设置点击完成处理事件
     *
     * @param listener 监听器
     */
    public void setOnClickCalibrationDone(OnClickListener listener) {
        // Same rule as the cancel setter: both the button and the listener must be non-null for
        // anything to change.
        if (finishButton != null && listener != null) {
            finishButton.setOnClickListener(listener);
        }
    }

    /**
     * 设置点击重试按钮处理事件
     *
     * @param listener 监听器
     */
    public void setOnRetryCalibration(OnClickListener listener) {
        // The retry button sits in the retry panel, which only the two fail states make visible.
        if (retryButton != null && listener != null) {
            retryButton.setOnClickListener(listener);
        }
    }
}
