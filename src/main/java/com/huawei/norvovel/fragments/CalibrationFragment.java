/*
 * Runs a step-by-step calibration screen driven by numbered periods. onCreateView inflates the
 * layout, wires the buttons and posts period 1 to a main-thread handler. The handler passes each
 * period to transitToPeriod, which shows it on the panel. Periods 1 and 3 are then handed to
 * VrDeviceManager with calibrationCallback, whose onState posts whatever period it receives back
 * to the handler. Periods 2 and 4 step forward by themselves after two seconds. onDestroy drops
 * pending steps, passes -1 to the device manager and clears the during-calibration flag on
 * VrConnectionManager.
 */
package com.huawei.norvovel.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import app.vr.PageJumper;
import app.vr.VrDeviceManager;
import app.device.callback.StateCallback;
import app.norvovel.connection.VrConnectionManager;
import app.ui.ActionBarController;
import app.util.StringUtils;
import app.util.LogUtil;

import com.huawei.norvovel.R;
import com.huawei.norvovel.commonui.CalibrationPanel;

@SuppressLint("ValidFragment")
public class CalibrationFragment extends BaseFragment {
    public static final String TAG = LogUtil.buildTag("CalibrationFragment");

    public CalibrationPanel calibrationPanel;
    public VideoView videoView;
    public PageJumper pageJumpCallback;

    /**
     * Bound to the main looper, so transitToPeriod and its view updates run on the UI thread
     * whichever thread the state callback fires on. Only message code 1 is handled, with the
     * period in arg1.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msgParam) {
            switch (msgParam.what) {
                case 1:
                    transitToPeriod(msgParam.arg1);
                    break;
                default:
                    LogUtil.warn(TAG, () -> "handleMessage, switch default case");
                    break;
            }
        }
    };

    public final StateCallback calibrationCallback = new StateCallback() {
        @Override
        public void onState(final int period) {
            LogUtil.info(TAG, () -> "mCalibrationCallBack onResponse, period = " + period);
            // Message code 1 carries the reported period in arg1. arg2 is -1 and is never read.
            handler.sendMessage(handler.obtainMessage(1, period, -1));
        }
    };

    public final void initActionBar() {
        // The null check is done on a local copy, while the calls after it use the field directly.
        ActionBarController actionBar = actionBarController;
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "CalibrationFragment, mActionBar is null");
            return;
        }
        actionBar.setActionBarVisibility(View.VISIBLE);
        actionBarController.setTitle(R.string.calibration_title);
        actionBarController.setLeftButtonVisibility(View.VISIBLE);
        actionBarController.setBlankAreaVisibility(View.INVISIBLE);
        actionBarController.setRightButtonVisibility(View.GONE);
    }

    public final void initEvents() {
        // Both listeners below call jumpToPairingSuccessPage(activity), so neither is attached if
        // either value is null. pageJumpCallback is set in onCreate, which runs before
        // onCreateView calls this method.
        if (pageJumpCallback == null || activity == null) {
            LogUtil.warn(TAG, () -> "initEvents, mPageJumpCallback or mActivity is null");
            return;
        }
        if (calibrationPanel != null) {
            // The panel's done button and the action bar's left button lead to the same
            // pairing-success page.
            calibrationPanel.setOnClickCalibrationDone(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pageJumpCallback.jumpToPairingSuccessPage(activity);
                }
            });
        }

        if (actionBarController != null) {
            actionBarController.setLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pageJumpCallback.jumpToPairingSuccessPage(activity);
                }
            });
        }
    }

    public final void transitToPeriod(int msgParam) {
        LogUtil.info(TAG, () -> "transitToPeriod, " + "switch period = " + msgParam);
        // The panel receives every period, including values the switch below does not handle.
        if (calibrationPanel != null) {
            calibrationPanel.setPeriod(msgParam);
        }
        // Trace from period 1: the device is asked for period 1. The device reports 2, and after
        // 2000 ms the handler posts 3. Period 3 goes to the device, which reports 4. After another
        // 2000 ms the handler posts 5, which hits the default branch and only logs.
        switch (msgParam) {
            case 1:
                VrDeviceManager.getInstance().setCalibrationPeriod(msgParam, calibrationCallback);
                break;
            case 2:
                handler.sendMessageDelayed(handler.obtainMessage(1, msgParam + 1, -1), 2000L);
                break;
            case 3:
                VrDeviceManager.getInstance().setCalibrationPeriod(msgParam, calibrationCallback);
                break;
            case 4:
                handler.sendMessageDelayed(handler.obtainMessage(1, msgParam + 1, -1), 2000L);
                break;
            default:
                LogUtil.warn(TAG, () -> "transitToPeriod, switch default case");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.info(TAG, () -> "enter onCreate");
        // Runs before the view exists, so it depends only on actionBarController from the base
        // class.
        initActionBar();

        pageJumpCallback = PageJumper.getInstance();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning no view here also means initEvents never runs and period 1 is never posted, so
        // calibration does not start.
        if (inflater == null || container == null) {
            return null;
        }
        LogUtil.info(TAG, () -> "enter onCreateView");

        View view = inflater.inflate(R.layout.activity_main_ui_calibration, container, false);

        calibrationPanel = view.findViewById(R.id.calibration_panel);

        videoView = view.findViewById(R.id.video_view);
        // Places the video surface above the fragment's window so it is not hidden by the
        // surrounding layout.
        videoView.setZOrderOnTop(true);
        FrameLayout holder = view.findViewById(R.id.image_calibration_holder);
        StringUtils.setViewHalfOfScreen(activity, holder);

        initEvents();

        // Starts the sequence at period 1 through the handler, not by a direct call.
        handler.sendMessage(handler.obtainMessage(1, 1, -1));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
        if (videoView != null) {
            videoView.suspend();
        }

        // Removes any delayed step so no transition or device call runs after the fragment is
        // destroyed.
        handler.removeMessages(1);

        VrDeviceManager.getInstance().setCalibrationPeriod(-1, calibrationCallback);
        VrConnectionManager.getInstance().setDuringCalibration(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");
        // The video starts again on every resume, and onDestroy suspends it.
        if (videoView != null) {
            videoView.start();
        }
    }
}
