/*
 * Hosts the origin calibration screen: onCreateView binds the panel and video, wires the panel's
 * done, cancel and retry buttons and the back button, then starts calibration with this fragment's
 * callback. Each callback event goes through onCalibrationStep to transitToCalibratePeriod, which
 * passes a CalibrationManager phase constant to the panel, and several events also record report
 * data. onCreate must run before view creation because it fetches the page jumper that initEvents
 * needs. onDestroy cancels calibration and clears the connection manager's calibration flag.
 */
package com.huawei.norvovel.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import app.vr.PageJumper;
import app.calibration.CalibrationCallback;
import app.calibration.CalibrationManager;
import app.norvovel.connection.VrConnectionManager;
import report.ReportManager;
import app.util.LogUtil;
import app.util.StringUtils;

import com.huawei.norvovel.R;
import com.huawei.norvovel.newcalibration.NewCalibrationPanel;

/**
 * 原点校准界面
 */

@SuppressLint("ValidFragment")
public class NewCalibrationFragment extends BaseFragment {
    public static final String TAG = LogUtil.buildTag("NewCalibrationFragment");

    public NewCalibrationPanel calibrationPanel;

    public VideoView videoView;

    /**
     * Passed to startCalibration and retryCalibration. Each method maps to one panel phase
     * constant; for example, onDrawEightFailed sets DRAW_EIGHT_FAILED and calls
     * reportEventWithDuration with 1 and 1.
     */
    public CalibrationCallback calibrationCallback = new CalibrationCallback() {
        @Override
        public void onDrawEightStart() {
            onCalibrationStep(NewCalibrationFragment.this, CalibrationManager.SEND_DRAW_EIGHT_MESSAGE);
            // Operation type 30 is recorded for the draw-eight step and 31 for the place-handle
            // step.
            ReportManager.getInstance().setOperationType(30);
        }

        @Override
        public void onPlaceHandleStart() {
            onCalibrationStep(NewCalibrationFragment.this, CalibrationManager.SEND_PLACE_HANDLE_MESSAGE);
            ReportManager.getInstance().setOperationType(31);
        }

        @Override
        public void onPlaceHandleSuccess() {
            onCalibrationStep(NewCalibrationFragment.this, CalibrationManager.PLACE_HANDLE_SUCCESS);
            // Place-handle success and failure report the same id 2 and differ only in the last
            // argument, 0 or 1; the draw-eight pair uses id 1 in the same way.
            ReportManager.getInstance().reportEventWithDuration(
                    activity, 2,
                    0);
        }

        @Override
        public void onPlacingHandle() {
            onCalibrationStep(NewCalibrationFragment.this, CalibrationManager.PLACE_HANDLE_UPDATE);
        }

        @Override
        public void onPlaceHandleFailed() {
            onCalibrationStep(NewCalibrationFragment.this, CalibrationManager.PLACE_HANDLE_FAILED);
            ReportManager.getInstance().reportEventWithDuration(
                    activity, 2,
                    1);
        }

        @Override
        public void onDrawingEight() {
            onCalibrationStep(NewCalibrationFragment.this, CalibrationManager.DRAW_EIGHT_UPDATE);
        }

        @Override
        public void onCalibrationFinish() {
            // Finishing maps to UPDATE_NO_CALIBRATE, while draw-eight success maps to
            // UPDATE_CALIBRATION_STEP.
            onCalibrationStep(NewCalibrationFragment.this, CalibrationManager.UPDATE_NO_CALIBRATE);
        }

        @Override
        public void onDrawEightSuccess() {
            onCalibrationStep(NewCalibrationFragment.this, CalibrationManager.UPDATE_CALIBRATION_STEP);
            ReportManager.getInstance().reportEventWithDuration(
                    activity, 1,
                    0);
        }

        @Override
        public void onDrawEightFailed() {
            onCalibrationStep(NewCalibrationFragment.this, CalibrationManager.DRAW_EIGHT_FAILED);
            ReportManager.getInstance().reportEventWithDuration(
                    activity, 1,
                    1);
        }
    };

    /**
     * Set in onCreate; while it is null, initEvents returns early and no button gets a listener.
     */
    public PageJumper pageJumpCallback;

    public final void initActionBar() {
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "NewCalibrationFragment, mActionBar is null");
            return;
        }

        actionBar.setActionBarVisibility(View.VISIBLE);
        actionBar.setTitle(R.string.calibration_title);
        actionBar.setLeftButtonVisibility(View.VISIBLE);
        actionBar.setBlankAreaVisibility(View.INVISIBLE);
        actionBar.setRightButtonVisibility(View.GONE);
    }

    /**
     * Done and cancel both lead to the pairing success page, while retry restarts calibration with
     * the same callback and stays on the page. The back button also cancels the running
     * calibration before it leaves.
     */
    public final void initEvents() {
        // Needs the jumper from onCreate and an attached activity; without them no listener is set
        // at all, including the back button's.
        if (pageJumpCallback == null || activity == null) {
            LogUtil.warn(TAG, () -> "initEvents, mPageJumpCallback or mActivity is null");
            return;
        }
        if (calibrationPanel != null) {
            calibrationPanel.setOnClickCalibrationDone(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.info(TAG, () -> "calibration finish, user click done button");
                    pageJumpCallback.jumpToPairingSuccessPage(activity);
                }
            });

            calibrationPanel.setOnCancelCalibration(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.info(TAG, () -> "calibration failed, user click cancel button");
                    pageJumpCallback.jumpToPairingSuccessPage(activity);
                }
            });

            calibrationPanel.setOnRetryCalibration(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.info(TAG, () -> "calibration failed, user click retry button");
                    CalibrationManager.getInstance().retryCalibration(calibrationCallback);
                }
            });
        }

        if (actionBar != null) {
            actionBar.setLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.info(TAG, () -> "user click back button to cancel calibrate");
                    // Cancels the running calibration first, so leaving through the back button
                    // does not leave it running.
                    CalibrationManager.getInstance().cancelCalibration();
                    pageJumpCallback.jumpToPairingSuccessPage(activity);
                }
            });
        }
    }

    /**
     * Static bridge used by the callback; event is one of CalibrationManager's phase constants.
     */
    public static void onCalibrationStep(NewCalibrationFragment fragment, int event) {
        fragment.transitToCalibratePeriod(event);
    }

    public static PageJumper getPageJumpCallback(NewCalibrationFragment fragment) {
        return fragment.pageJumpCallback;
    }

    public static CalibrationCallback getCalibrationCallback(NewCalibrationFragment fragment) {
        return fragment.calibrationCallback;
    }

    public final void transitToCalibratePeriod(int event) {
        // Events that arrive before the panel is bound, or when the layout has no panel, are
        // dropped.
        if (calibrationPanel != null) {
            LogUtil.info(TAG, () -> "transitToCalibratePeriod, switch period = " + event);
            calibrationPanel.setCalibratePeriod(event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");

        initActionBar();

        pageJumpCallback = PageJumper.getInstance();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing is bound and calibration is never started.
        if (inflater == null || container == null) {
            return null;
        }

        LogUtil.info(TAG, () -> "enter onCreateView");
        View view = inflater.inflate(
                R.layout.activity_main_ui_new_calibration, container, false);
        calibrationPanel = (NewCalibrationPanel) view.findViewById(R.id.calibration_panel);

        videoView = (VideoView) view.findViewById(R.id.video_view);
        videoView.setZOrderOnTop(true);

        FrameLayout imageHolder =
                (FrameLayout) view.findViewById(R.id.image_calibration_holder);
        StringUtils.setViewHalfOfScreen(activity, imageHolder);

        TextView title = (TextView) view.findViewById(R.id.calibration_title);
        if (!StringUtils.isAndroid10OrAbove()) {
            title.getPaint().setFakeBoldText(true);
        }

        // The panel and listeners are set up before startCalibration because callback events write
        // to calibrationPanel.
        initEvents();

        CalibrationManager.getInstance().startCalibration(calibrationCallback);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
        if (videoView != null) {
            videoView.suspend();
        }

        // Cancels any calibration still running and clears the connection manager's calibration
        // flag when the screen is destroyed.
        CalibrationManager.getInstance().cancelCalibration();
        VrConnectionManager.getInstance().setDuringCalibration(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");
        if (videoView != null) {
            videoView.start();
        }
    }
}
