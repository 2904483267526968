/*
 * Compound view that guides a user through handle calibration. setPeriod maps the numbers 1 to 5
 * to five show methods, which swap the title, hint and status text, the progress spinner, the
 * success mark, the finish button, and the video or background image. All of them go through
 * null-checked private setters, so a panel whose initView stopped on a null context ignores every
 * call. The showBackground flag links the steps: showPlaceFinished clears it, and showAllFinished
 * then leaves the video in place; otherwise the last step hides the video and shows the paired
 * image. Each constructor stores the context before initView, which needs it to inflate.
 */
package com.huawei.norvovel.commonui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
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
 * a custom view, to show current guide and period
 * 1 recognizing handle 手柄识别中
 * 2 drawing 8 step 画8动作的步骤
 * 3 placing handle 摆放手柄动作的步骤
 * 4 place successfully 摆放手柄成功，准备返航
 * 5 finished all steps-> paired 完成全部的步骤-->进行连接
 */
public class CalibrationPanel extends LinearLayout {

    public static final String LOG_TAG = LogUtil.buildTag("CalibrationPanel");

    public Context context;

    public TextView titleText;
    public ImageView imageView;
    public VideoView videoView;
    public TextView hintText;

    public ProgressBar recognizingProgress;
    public ImageView recognizedImage;
    public TextView statusText;
    public Button finishButton;

    public boolean showBackground = true;

    public CalibrationPanel(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CalibrationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public CalibrationPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CalibrationPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    public final void initView() {
        if (context == null) {
            LogUtil.warn(LOG_TAG, () -> "initView, mContext is null");
            return;
        }
        // Inflates with this LinearLayout as parent, so the ids below are found among its
        // children.
        inflate(context, R.layout.commonui_calibration_panel, this);
        titleText = findViewById(R.id.calibration_title);
        imageView = findViewById(R.id.image_calibration);
        videoView = findViewById(R.id.video_view);
        hintText = findViewById(R.id.calibration_hint);
        recognizingProgress = findViewById(R.id.calibration_recognizing);
        recognizedImage = findViewById(R.id.calibration_recognized);
        statusText = findViewById(R.id.calibration_status);
        finishButton = findViewById(R.id.calibration_finish);
        // Reset here so a newly built panel shows the background image at the final step unless
        // showPlaceFinished runs first.
        showBackground = true;
    }

    /**
     * Any value outside 1 to 5 only logs a warning and leaves the current display unchanged.
     */
    public void setPeriod(int period) {
        switch (period) {
            case 1:
                showIdentifying();
                break;
            case 2:
                showDrawing8Finished();
                break;
            case 3:
                showPlacing();
                break;
            case 4:
                showPlaceFinished();
                break;
            case 5:
                showAllFinished();
                break;
            default:
                LogUtil.warn(LOG_TAG, () -> "setPeriod, switch default case");
                break;
        }
    }

    /**
     * Step 1: spinner on, success mark and finish button hidden, status set to the drawing start
     * text.
     */
    public final void showIdentifying() {
        setCalibrationTitleText(R.string.handle_identifying);
        setCalibrationContentText(R.string.calibration_drawing_8_description);
        setCalibrationCheckSuccessVisibility(View.INVISIBLE);
        // show recognizing
        setCalibrationCheckingVisibility(View.VISIBLE);
        setCalibrationStatusText(R.string.calibration_drawing_8_start);
        // hide
        setCalibrationDoneVisibility(View.INVISIBLE);
        // The last argument is true only for this first video and false for the later ones; its
        // effect is decided inside StringUtils.startVideo.
        StringUtils.startVideo(context, videoView, R.raw.calibrated, true);
    }

    /**
     * Step 2 starts no video, so whatever step 1 started keeps playing; only the texts and
     * indicators change.
     */
    public final void showDrawing8Finished() {
        setCalibrationTitleText(R.string.calibration_drawing_8_finish);
        setCalibrationContentText(R.string.calibration_drawing_8_description);
        setCalibrationCheckingVisibility(View.INVISIBLE);
        // show succeed
        setCalibrationCheckSuccessVisibility(View.VISIBLE);
        setCalibrationStatusText(R.string.calibration_drawing_8_finish);
        // hide
        setCalibrationDoneVisibility(View.INVISIBLE);
    }

    /**
     * Step 3 follows the same pattern as step 1, using the placing texts and the place video.
     */
    public final void showPlacing() {
        setCalibrationTitleText(R.string.handle_sitting);
        setCalibrationContentText(R.string.calibration_place_description);
        setCalibrationCheckSuccessVisibility(View.INVISIBLE);
        // show recognizing
        setCalibrationCheckingVisibility(View.VISIBLE);
        setCalibrationStatusText(R.string.calibration_place_start);
        // hide done
        setCalibrationDoneVisibility(View.INVISIBLE);
        StringUtils.startVideo(context, videoView, R.raw.place, false);
    }

    /**
     * Step 4 swaps the spinner for the success mark, starts the rollback video and clears
     * showBackground.
     */
    public final void showPlaceFinished() {
        setCalibrationTitleText(R.string.calibration_place_finish);
        setCalibrationContentText(R.string.calibration_place_description);
        setCalibrationCheckingVisibility(View.INVISIBLE);
        // show succeed
        setCalibrationCheckSuccessVisibility(View.VISIBLE);
        setCalibrationStatusText(R.string.calibration_place_finish);
        // hide done
        setCalibrationDoneVisibility(View.INVISIBLE);
        StringUtils.startVideo(context, videoView, R.raw.place_successed_rollback, false);
        // do not show background image when all steps finish
        showBackground = false;
    }

    /**
     * Step 5 shows the success mark and the finish button but never touches the spinner, so the
     * spinner keeps its visibility from the previous step.
     */
    public final void showAllFinished() {
        setCalibrationTitleText(R.string.calibration_all_finish);
        setCalibrationContentText(R.string.calibration_all_finish_description);
        setCalibrationCheckSuccessVisibility(View.VISIBLE);
        setCalibrationStatusText(R.string.calibration_all_finish);
        // show done
        setCalibrationDoneVisibility(View.VISIBLE);

        // show background
        if (showBackground) {
            // hide video view
            setVideoViewVisibility(View.GONE);
            // Reached only while showBackground is still true: the video is GONE and takes no
            // space, and the image view shows the paired picture. After step 4 this block is
            // skipped and the video stays.
            setBackgroundImageViewVisibility(View.VISIBLE);
            setBackgroundImage(R.drawable.img_paired);
        }
    }

    /**
     * A null listener, or a panel without a finish button, leaves any existing listener in place.
     */
    public void setOnClickCalibrationDone(View.OnClickListener listener) {
        if (finishButton == null) {
            return;
        }
        if (listener == null) {
            return;
        }
        finishButton.setOnClickListener(listener);
    }

    private void setCalibrationTitleText(int id) {
        if (titleText != null) {
            titleText.setText(id);
        }
    }

    private void setCalibrationContentText(int id) {
        if (hintText != null) {
            hintText.setText(id);
            // The content text is centred again on every change.
            hintText.setGravity(Gravity.CENTER);
        }
    }

    private void setCalibrationCheckSuccessVisibility(int visibility) {
        if (recognizedImage != null) {
            recognizedImage.setVisibility(visibility);
        }
    }

    private void setCalibrationCheckingVisibility(int visibility) {
        if (recognizingProgress != null) {
            recognizingProgress.setVisibility(visibility);
        }
    }

    private void setCalibrationStatusText(int id) {
        if (statusText != null) {
            statusText.setText(id);
        }
    }

    private void setCalibrationDoneVisibility(int visibility) {
        if (finishButton != null) {
            finishButton.setVisibility(visibility);
        }
    }

    private void setVideoViewVisibility(int visibility) {
        if (videoView != null) {
            videoView.setVisibility(visibility);
        }
    }

    private void setBackgroundImageViewVisibility(int visibility) {
        if (imageView != null) {
            imageView.setVisibility(visibility);
        }
    }

    private void setBackgroundImage(int resId) {
        if (imageView != null) {
            imageView.setImageResource(resId);
        }
    }
}
