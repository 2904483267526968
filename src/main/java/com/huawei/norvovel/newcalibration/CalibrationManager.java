/*
 * Drives controller calibration as two stages, drawing a figure eight and then placing the
 * controller, and forwards each stage to a CalibrationListener. startCalibration and
 * retryCalibration each create a fresh CalibrationChecker bound to this class's Handler. The
 * checker posts message codes from worker threads, and handleMessage turns them into the handle
 * methods, which update the stored failure type and call the listener. The failure type records
 * which stage failed last so retryCalibration restarts only that stage. cancelCalibration clears
 * it, stops the checker and drops all pending messages.
 */
package com.huawei.norvovel.newcalibration;

import android.os.Handler;
import android.os.Message;

import com.huawei.norvovel.BluetoothManager;
import com.huawei.norvovel.commonutil.LogUtil;

/**
 * 手柄校准管理类
 */
public class CalibrationManager {
    private static final String TAG = LogUtil.generateTag("CalibrationManager");

    /**
     * 无需校准时的失败类型
     */
    private static final int FAIL_TYPE_NO_NEED = 21;

    /**
     * Message codes posted by CalibrationChecker; the two FAILED codes also serve as values of
     * mFailType.
     */
    static final int MSG_DRAW_EIGHT_START = 0;
    static final int MSG_DRAW_EIGHTING = 1;
    static final int MSG_DRAW_EIGHT_SUCCESS = 2;
    static final int MSG_DRAW_EIGHT_FAILED = 3;

    static final int MSG_PLACE_HANDLE_START = 10;
    static final int MSG_PLACE_HANDLING = 11;
    static final int MSG_PLACE_HANDLE_SUCCESS = 12;
    static final int MSG_PLACE_HANDLE_FAILED = 13;

    static final int MSG_CALIBRATION_FINISH = 20;

    private CalibrationListener mCalibrationListener;
    private CalibrationChecker mCalibrationChecker;

    // 校准失败类型，有画8字失败，摆放手柄失败，无需校准为FAIL_TYPE_NO_NEED
    private int mFailType = FAIL_TYPE_NO_NEED;

    private CalibrationManager() {
    }

    public static CalibrationManager getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 开始校准
     *
     * @param listener 回调
     */
    public void startCalibration(CalibrationListener listener) {
        mCalibrationListener = listener;
        // A new checker is made each time because a checker stays cancelled once cancelCalibrate
        // has been called.
        mCalibrationChecker = new CalibrationChecker(mHandler);

        // Picks the first stage from one read of the controller data. If the figure-eight bit is
        // unset, or the data is not 20 bytes long, drawing starts; otherwise placing starts if its
        // bit is unset; with both bits set, calibration finishes at once.
        final byte[] handlerData = BluetoothManager.getInstance().getControllerData();
        if (CalibrationUtil.needDrawEight(handlerData)) {
            LogUtil.i(TAG, () -> "startCalibration, need draw eight");
            // These first-stage calls run on the caller's thread rather than through mHandler.
            handleDrawEightStart();
        } else if (CalibrationUtil.needPlaceHandle(handlerData)) {
            LogUtil.i(TAG, () -> "startCalibration, need place handle");
            handlePlaceHandleStart();
        } else {
            LogUtil.i(TAG, () -> "startCalibration, no need calibrate");
            handleCalibrationFinish();
        }
    }

    /**
     * 重新开始校准
     *
     * @param listener 回调
     */
    public void retryCalibration(CalibrationListener listener) {
        mCalibrationListener = listener;
        mCalibrationChecker = new CalibrationChecker(mHandler);

        // Only a failed stage is retried. With mFailType at FAIL_TYPE_NO_NEED, as after a finish
        // or a cancel, nothing starts and the listener gets no callback.
        if (mFailType == MSG_DRAW_EIGHT_FAILED) {
            LogUtil.i(TAG, () -> "retryCalibration, retry draw eight");
            handleDrawEightStart();
        } else if (mFailType == MSG_PLACE_HANDLE_FAILED) {
            LogUtil.i(TAG, () -> "retryCalibration, retry place handle");
            handlePlaceHandleStart();
        }
    }

    /**
     * 取消校准
     */
    public void cancelCalibration() {
        LogUtil.i(TAG, () -> "cancel calibrate");
        setCalibrationFailType(FAIL_TYPE_NO_NEED);
        if (mCalibrationChecker != null) {
            mCalibrationChecker.cancelCalibrate();
        }
        // A null token removes every pending message, including delayed success and finish
        // messages the checker has already queued.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 处理画8开始
     */
    private void handleDrawEightStart() {
        // Starting a stage clears the recorded failure, so a later retry reflects only this
        // attempt.
        setCalibrationFailType(FAIL_TYPE_NO_NEED);
        if (mCalibrationListener != null) {
            mCalibrationListener.onDrawEightStart();
        }
        if (mCalibrationChecker != null) {
            mCalibrationChecker.startDrawEight();
        }
    }

    /**
     * 处理画8中
     */
    private void handleDrawingEight() {
        if (mCalibrationListener != null) {
            mCalibrationListener.onDrawingEight();
        }
    }

    /**
     * 处理画8成功
     */
    private void handleDrawEightSuccess() {
        if (mCalibrationListener != null) {
            mCalibrationListener.onDrawEightSuccess();
        }
    }

    /**
     * 处理画8失败
     */
    private void handleDrawEightFailed() {
        // Recorded before the callback, so a retryCalibration made from inside onDrawEightFailed
        // restarts drawing.
        setCalibrationFailType(MSG_DRAW_EIGHT_FAILED);
        if (mCalibrationListener != null) {
            mCalibrationListener.onDrawEightFailed();
        }
    }

    /**
     * 摆放手柄开始
     */
    private void handlePlaceHandleStart() {
        setCalibrationFailType(FAIL_TYPE_NO_NEED);
        if (mCalibrationListener != null) {
            mCalibrationListener.onPlaceHandleStart();
        }
        if (mCalibrationChecker != null) {
            mCalibrationChecker.startPlaceHandle();
        }
    }

    /**
     * 处理摆放手柄中
     */
    private void handlePlacingHandle() {
        if (mCalibrationListener != null) {
            mCalibrationListener.onPlacingHandle();
        }
    }

    /**
     * 摆放手柄成功
     */
    private void handlePlaceHandleSuccess() {
        if (mCalibrationListener != null) {
            mCalibrationListener.onPlaceHandleSuccess();
        }
    }

    /**
     * 摆放手柄失败
     */
    private void handlePlaceHandleFailed() {
        setCalibrationFailType(MSG_PLACE_HANDLE_FAILED);
        if (mCalibrationListener != null) {
            mCalibrationListener.onPlaceHandleFailed();
        }
    }

    /**
     * 校准结束
     */
    private void handleCalibrationFinish() {
        setCalibrationFailType(FAIL_TYPE_NO_NEED);
        if (mCalibrationListener != null) {
            mCalibrationListener.onCalibrationFinish();
        }
    }

    private void setCalibrationFailType(int failType) {
        mFailType = failType;
    }

    private static class Instance {
        private static final CalibrationManager INSTANCE = new CalibrationManager();
    }

    /**
     * Created with the no-argument constructor, so it uses the Looper of the thread that first
     * calls getInstance. Every listener callback except those made directly by startCalibration or
     * retryCalibration runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            // Each code maps to one handle method; unknown codes are only logged.
            switch (msg.what) {
                case MSG_DRAW_EIGHT_START:
                    handleDrawEightStart();
                    break;
                case MSG_DRAW_EIGHTING:
                    handleDrawingEight();
                    break;
                case MSG_DRAW_EIGHT_SUCCESS:
                    handleDrawEightSuccess();
                    break;
                case MSG_DRAW_EIGHT_FAILED:
                    handleDrawEightFailed();
                    break;
                case MSG_PLACE_HANDLE_START:
                    handlePlaceHandleStart();
                    break;
                case MSG_PLACE_HANDLING:
                    handlePlacingHandle();
                    break;
                case MSG_PLACE_HANDLE_SUCCESS:
                    handlePlaceHandleSuccess();
                    break;
                case MSG_PLACE_HANDLE_FAILED:
                    handlePlaceHandleFailed();
                    break;
                case MSG_CALIBRATION_FINISH:
                    handleCalibrationFinish();
                    break;
                default:
                    LogUtil.w(TAG, () -> "handleMessage switch default case");
                    break;
            }
        }
    };
}
