/*
 * Drives calibration as a singleton. startCalibration reads the device's raw data and then starts
 * drawing an eight, starts placing the handle, or reports that nothing is needed. A fresh
 * CalibrationChecker runs each step on the VR thread pool and posts message ids back to the
 * handler. The handler turns them into CalibrationCallback calls and, for
 * SEND_PLACE_HANDLE_MESSAGE, starts the next step. state remembers which step failed last so
 * retryCalibration can rerun just that one; cancelCalibration resets it, stops the checker and
 * clears queued messages.
 */
package app.calibration;

import android.os.Handler;
import android.os.Message;

import app.vr.VrDeviceManager;
import app.util.LogUtil;

/**
 * 校准管理类
 */
public class CalibrationManager {
    /**
     * 标签
     */
    private static final String TAG = LogUtil.buildTag("CalibrationManager");

    /**
     * 发送画8请求
     */
    public static final int SEND_DRAW_EIGHT_MESSAGE = 0;

    /**
     * 发送放置手柄请求
     */
    public static final int SEND_PLACE_HANDLE_MESSAGE = 10;

    /**
     * 画8完成后更新校准步骤的回调
     */
    public static final int UPDATE_CALIBRATION_STEP = 2;

    /**
     * 画8进行中的回调
     */
    public static final int DRAW_EIGHT_UPDATE = 1;

    /**
     * 画8失败的回调
     */
    public static final int DRAW_EIGHT_FAILED = 3;

    /**
     * 手柄放置中的回调
     */
    public static final int PLACE_HANDLE_UPDATE = 11;

    /**
     * 放置手柄失败的回调
     */
    public static final int PLACE_HANDLE_FAILED = 13;

    /**
     * 放置手柄完成的回调
     */
    public static final int PLACE_HANDLE_SUCCESS = 12;

    /**
     * 校准完成或无需校准
     */
    public static final int UPDATE_NO_CALIBRATE = 20;

    /**
     * 校准流程初始态
     */
    private static final int STEP_INIT = 21;

    /**
     * 校准状态机
     */
    private int state = STEP_INIT;

    /**
     * 消息回调
     */
    private CalibrationCallback listener;

    /**
     * 触发器
     */
    private CalibrationChecker checker;

    /**
     * 消息处理器
     */
    private Handler handler = new Handler() {
        // The handler is built with the no-argument Handler constructor while the singleton is
        // created. Messages are therefore handled on the looper of the thread that first calls
        // getInstance, and every listener callback below runs there.
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            // Ids come from CalibrationChecker and from this class, and must stay distinct.
            // STEP_INIT must also differ from the two failure ids, which state stores. Each id
            // is also the NewCalibrationPanel code the screen shows (see CalibrationCallback).
            switch (msg.what) {
                case SEND_DRAW_EIGHT_MESSAGE:
                    sendDrawEightMessage();
                    break;

                case DRAW_EIGHT_UPDATE:
                    // Posted when drawing starts.
                    notifyDrawingEight();
                    break;

                case PLACE_HANDLE_UPDATE:
                    notifyPlacingHandle();
                    break;

                case PLACE_HANDLE_SUCCESS:
                    // Completion follows separately as UPDATE_NO_CALIBRATE.
                    notifyPlaceHandleSuccess();
                    break;

                case UPDATE_NO_CALIBRATE:
                    notifyCalibrationFinish();
                    break;

                case DRAW_EIGHT_FAILED:
                    notifyDrawEightFailed();
                    break;

                case PLACE_HANDLE_FAILED:
                    notifyPlaceHandleFailed();
                    break;

                // The checker posts this after drawing succeeds or when flag 14 was already set;
                // it starts the place-handle step through a new pool task.
                case SEND_PLACE_HANDLE_MESSAGE:
                    sendPlaceHandleMessage();
                    break;

                // UPDATE_CALIBRATION_STEP marks a finished draw-eight step, so it maps to
                // onDrawEightSuccess.
                case UPDATE_CALIBRATION_STEP:
                    notifyDrawEightSuccess();
                    break;

                default:
                    LogUtil.warn(TAG, () -> "handleMessage switch default case");
                    break;
            }
        }
    };


    private CalibrationManager() {
    }

    /**
     * get instance
     *
     * @return CalibrationManager
     */
    public static CalibrationManager getInstance() {
        return CalibrationManagerHolder.getInstance();
    }

    /**
     * 开始校准
     *
     * @param listener 用户视图回调
     */
    public void startCalibration(CalibrationCallback listener) {
        // The listener and checker are replaced on every start. Messages from any older checker
        // still come to this same handler and reach the new listener.
        this.listener = listener;
        checker = new CalibrationChecker(handler);
        byte[] readData = VrDeviceManager.getInstance().queryRawData();
        // Order matters: flag 14 is checked first. An invalid packet (null or not 20 bytes) makes
        // flag 14 read as clear, so a failed read starts the draw-eight step.
        if (CalibrationDataChecks.isFlagAt14Clear(readData)) {
            LogUtil.info(TAG, () -> "startCalibration, need draw eight");
            sendDrawEightMessage();
        } else if (CalibrationDataChecks.isFlagAt12Clear(readData)) {
            LogUtil.info(TAG, () -> "startCalibration, need place handle");
            sendPlaceHandleMessage();
        } else {
            LogUtil.info(TAG, () -> "startCalibration, no need calibrate");
            // This runs synchronously, so onCalibrationFinish fires on the caller's thread before
            // startCalibration returns.
            notifyCalibrationFinish();
        }
    }

    /**
     * 取消校准
     */
    public void cancelCalibration() {
        LogUtil.info(TAG, () -> "cancel calibrate");
        // Resetting state here means a later retryCalibration does nothing until a step fails
        // again.
        setState(STEP_INIT);
        if (checker != null) {
            checker.cancel();
        }
        // A null token removes all pending messages and callbacks, including delayed ones such as
        // UPDATE_NO_CALIBRATE queued 2000 or 2500 ms ahead.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 根据失败状态重试校准
     *
     * @param listener 用户视图回调
     */
    public void retryCalibration(CalibrationCallback listener) {
        this.listener = listener;
        checker = new CalibrationChecker(handler);
        // state holds DRAW_EIGHT_FAILED or PLACE_HANDLE_FAILED only after a failure message. Any
        // start, finish or cancel sets STEP_INIT again, and a retry then only logs.
        if (state == DRAW_EIGHT_FAILED) {
            LogUtil.info(TAG, () -> "retryCalibration, retry draw eight");
            sendDrawEightMessage();
        } else if (state == PLACE_HANDLE_FAILED) {
            LogUtil.info(TAG, () -> "retryCalibration, retry place handle");
            sendPlaceHandleMessage();
        } else {
            LogUtil.info(TAG, () -> "retryCalibration, other case");
        }
    }

    private void notifyCalibrationFinish() {
        // 校准完成，更新校准状态标记位
        setState(STEP_INIT);
        if (listener != null) {
            // 校准完成回调更新界面
            listener.onCalibrationFinish();
        }
    }

    private void notifyPlaceHandleFailed() {
        // 放置手柄超时失败后，更新校准超时标志位
        setState(PLACE_HANDLE_FAILED);
        if (listener != null) {
            // 回调更新视图内容
            listener.onPlaceHandleFailed();
        }
    }

    private void notifyPlacingHandle() {
        // 放置手柄开始后，回调更新界面
        if (listener != null) {
            listener.onPlacingHandle();
        }
    }

    private void notifyPlaceHandleSuccess() {
        // 放置手柄完成后，回调更新校准进度
        if (listener != null) {
            listener.onPlaceHandleSuccess();
        }
    }

    private void notifyDrawEightFailed() {
        // 画8超时失败，回调更新视图内容
        setState(DRAW_EIGHT_FAILED);
        if (listener != null) {
            listener.onDrawEightFailed();
        }
    }

    private void notifyDrawingEight() {
        // 画8流程中触发，更新画8动画界面
        if (listener != null) {
            listener.onDrawingEight();
        }
    }

    private void notifyDrawEightSuccess() {
        // 画8完成后，回调更新校准步骤
        if (listener != null) {
            listener.onDrawEightSuccess();
        }
    }

    private void sendDrawEightMessage() {
        // Clearing state as the step begins keeps an older failure from steering a later retry.
        setState(STEP_INIT);
        if (listener != null) {
            listener.onDrawEightStart();
        }
        // checker is assigned only in startCalibration and retryCalibration; before either runs,
        // the step shows its start callback but no task runs.
        if (checker != null) {
            checker.startDrawEight();
        }
    }

    private void sendPlaceHandleMessage() {
        setState(STEP_INIT);
        if (listener != null) {
            listener.onPlaceHandleStart();
        }
        if (checker != null) {
            checker.startPlaceHandle();
        }
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * CalibrationManagerHolder
     */
    private static class CalibrationManagerHolder {
        /**
         * CalibrationManager的唯一实例
         */
        private static final CalibrationManager INSTANCE = new CalibrationManager();

        /**
         * The holder class is initialized on the first getInstance call, which creates the one
         * instance. Class initialization runs once even when several threads call together.
         */
        public static CalibrationManager getInstance() {
            return INSTANCE;
        }
    }
}
