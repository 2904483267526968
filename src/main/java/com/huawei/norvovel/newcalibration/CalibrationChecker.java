/*
 * Runs the two controller calibration checks, drawing a figure eight and placing the controller,
 * on worker threads from VrThreadPoolManager. It reports each stage by posting CalibrationManager
 * message codes to the Handler it was built with. Each check first reads the controller data once
 * and jumps to success if the relevant bit is already set. Otherwise it posts an in-progress
 * message and polls the data until the bit is set after at least 2 s, a time limit passes, or
 * cancelCalibrate is called. Cancelling is one-way, so every attempt needs a new checker.
 */
package com.huawei.norvovel.newcalibration;

import android.os.Handler;

import com.huawei.norvovel.BluetoothManager;
import com.huawei.norvovel.commonutil.HexUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.commonutil.VrThreadPoolManager;

/**
 * 手柄校准检查器
 */
public class CalibrationChecker {
    private static final String TAG = LogUtil.generateTag("CalibrationChecker");

    /**
     * Volatile because cancelCalibrate writes it from the caller's thread while the polling loops
     * read it on worker threads; nothing resets it to false.
     */
    private volatile boolean mCalibrationCancelled = false;

    private Handler mHandler;
    /**
     * Start times for the polling loops, set on the worker thread just before each loop begins.
     */
    private long mStartDrawEightTime;
    private long mStartPlaceHandleTime;

    public CalibrationChecker(Handler handler) {
        mHandler = handler;
    }

    /**
     * 取消校准
     */
    public void cancelCalibrate() {
        mCalibrationCancelled = true;
    }

    /**
     * 该次校准是否已取消
     *
     * @return true表示已取消, false表示没有取消
     */
    public boolean isCalibrateCancelled() {
        return mCalibrationCancelled;
    }

    /**
     * 开始画8字检查
     */
    public void startDrawEight() {
        final Runnable drawEightRunnable = new Runnable() {
            @Override
            public void run() {
                final byte[] handlerData = BluetoothManager.getInstance().getControllerData();
                final boolean isDrawEightSuccess = CalibrationUtil.isDrawEightSuccess(handlerData);
                // Fast path: the figure-eight bit is already set, so success is posted at once and
                // placing starts 2000 ms later without checking needPlaceHandle; startPlaceHandle
                // then does its own fast-path check.
                if (isDrawEightSuccess) {
                    LogUtil.i(TAG, () -> "startDrawEight, indeed no need draw 8");
                    sendMessage(CalibrationManager.MSG_DRAW_EIGHT_SUCCESS);
                    sendMessageDelayed(CalibrationManager.MSG_PLACE_HANDLE_START, 2000);
                    return;
                }
                mStartDrawEightTime = System.currentTimeMillis();
                sendMessage(CalibrationManager.MSG_DRAW_EIGHTING);
                final boolean isConditionEnough = processDrawingEight();
                // After cancellation the check posts no result message.
                if (isCalibrateCancelled()) {
                    return;
                }
                if (!isConditionEnough) {
                    LogUtil.w(TAG, () -> "draw eight failed");
                    sendMessage(CalibrationManager.MSG_DRAW_EIGHT_FAILED);
                } else {
                    // Both delays here count from this moment, so the success message arrives
                    // after 500 ms and the next stage or the finish 2000 ms after that.
                    sendMessageDelayed(CalibrationManager.MSG_DRAW_EIGHT_SUCCESS, 500);

                    // Whether placing is needed is judged from a fresh read of the controller
                    // data, taken after the loop ends.
                    final boolean isNeedPlaceHandle =
                        CalibrationUtil.needPlaceHandle(BluetoothManager.getInstance().getControllerData());
                    if (!isNeedPlaceHandle) {
                        LogUtil.i(TAG, () -> "no need place handle");
                        sendMessageDelayed(CalibrationManager.MSG_CALIBRATION_FINISH, 2500);
                    } else {
                        sendMessageDelayed(CalibrationManager.MSG_PLACE_HANDLE_START, 2500);
                    }
                }
            }
        };
        VrThreadPoolManager.getInstance().addNewThread(drawEightRunnable);
    }

    /**
     * 开始摆放手柄检查
     */
    public void startPlaceHandle() {
        final Runnable placeHandleRunnable = new Runnable() {
            @Override
            public void run() {
                final byte[] handlerData = BluetoothManager.getInstance().getControllerData();
                final boolean isPlaceHandleSuccess = CalibrationUtil.isPlaceHandleSuccess(handlerData);
                if (isPlaceHandleSuccess) {
                    LogUtil.i(TAG, () -> "startPlaceHandle, indeed no need place handle");
                    sendMessage(CalibrationManager.MSG_PLACE_HANDLE_SUCCESS);
                    sendMessageDelayed(CalibrationManager.MSG_CALIBRATION_FINISH, 2000);
                    return;
                }
                mStartPlaceHandleTime = System.currentTimeMillis();
                sendMessage(CalibrationManager.MSG_PLACE_HANDLING);
                final boolean isConditionEnough = processPlacingHandle();
                if (isCalibrateCancelled()) {
                    return;
                }
                if (!isConditionEnough) {
                    LogUtil.w(TAG, () -> "place handle failed");
                    sendMessage(CalibrationManager.MSG_PLACE_HANDLE_FAILED);
                } else {
                    // Unlike drawing, success is posted at once and the finish 2000 ms later.
                    sendMessage(CalibrationManager.MSG_PLACE_HANDLE_SUCCESS);
                    sendMessageDelayed(CalibrationManager.MSG_CALIBRATION_FINISH, 2000);
                }
            }
        };
        VrThreadPoolManager.getInstance().addNewThread(placeHandleRunnable);
    }

    /**
     * 处理画8
     *
     * @return 是否达到画8要求
     */
    private boolean processDrawingEight() {
        boolean isConditionEnough = false;
        // Loops until cancelled, timed out or satisfied, and returns true only on the satisfied
        // exit.
        while (!isCalibrateCancelled()) {
            // 画8限制条件为10s，需要画的时间不能低于2s
            final long drawingEightTime = System.currentTimeMillis() - mStartDrawEightTime;
            if (drawingEightTime >= 10000) {
                LogUtil.w(TAG, () -> "draw eight timeout");
                return isConditionEnough;
            }
            final byte[] handlerData = BluetoothManager.getInstance().getControllerData();
            final boolean isDrawEight = CalibrationUtil.isDrawEightSuccess(handlerData);
            // A set bit is not enough before 2000 ms. For example, a set bit seen at 1500 ms is
            // ignored and then accepted on the first read at or after 2000 ms if it is still set,
            // while a bit first set at 9000 ms is accepted at once.
            if (isDrawEight && (drawingEightTime >= 2000)) {
                LogUtil.i(TAG, () -> "draw eight success, use time = "
                    + drawingEightTime + ", handler data = " + HexUtil.convertByteArrayToHex(handlerData));
                isConditionEnough = true;
                return isConditionEnough;
            }
        }
        LogUtil.i(TAG, () -> "draw eight cancelled");
        return isConditionEnough;
    }

    /**
     * 处理摆放手柄
     *
     * @return 是否达到要求
     */
    private boolean processPlacingHandle() {
        boolean isConditionEnough = false;
        while (!isCalibrateCancelled()) {
            // 摆放手柄限制条件为25s，需要一直在摆放的时间不能低于2s
            final long placeHandleTime = System.currentTimeMillis() - mStartPlaceHandleTime;
            // Same scheme as drawing but with a 25000 ms limit, so a placement must be detected
            // between 2000 and 25000 ms after the loop starts.
            if (placeHandleTime >= 25000) {
                LogUtil.w(TAG, () -> "place handle timeout");
                return isConditionEnough;
            }
            final byte[] handlerData = BluetoothManager.getInstance().getControllerData();
            final boolean isPlaceHandle = CalibrationUtil.isPlaceHandleSuccess(handlerData);
            if (isPlaceHandle && (placeHandleTime >= 2000)) {
                LogUtil.i(TAG, () -> "place handle success, use time = "
                    + placeHandleTime + ", handler data = " + HexUtil.convertByteArrayToHex(handlerData));
                isConditionEnough = true;
                return isConditionEnough;
            }
        }
        LogUtil.i(TAG, () -> "place handle cancelled");
        return isConditionEnough;
    }

    /**
     * 发送信息
     *
     * @param what 信息标志
     */
    private void sendMessage(int what) {
        // With a null Handler both send helpers drop the message without any notice.
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(what));
        }
    }

    /**
     * 延迟发送信息
     *
     * @param what 信息标志
     * @param timeout 延迟的时间
     */
    private void sendMessageDelayed(int what, int timeout) {
        if (mHandler != null) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(what), timeout);
        }
    }
}
