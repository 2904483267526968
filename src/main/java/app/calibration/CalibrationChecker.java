/*
 * Runs the two calibration steps, drawing an eight and placing the handle, as tasks on the VR
 * thread pool. Each task reads the device's raw data and returns at once if that step's flag is
 * already set. Otherwise it stamps a start time and polls the flag in a wait loop. Results go back
 * as message ids on the handler the manager passes in, and the manager turns them into view
 * callbacks and can start the next step. cancel sets a volatile flag that both wait loops check,
 * so a cancelled wait stops without reporting failure.
 */
package app.calibration;

import android.os.Handler;

import app.vr.VrDeviceManager;
import app.util.HexUtils;
import app.util.LogUtil;
import app.util.VrThreadPoolManager;

/**
 * 校准检查类
 */
public class CalibrationChecker {
    /**
     * 标签
     */
    private static final String TAG = LogUtil.buildTag("CalibrationChecker");

    /**
     * 控制流程参数，false=continue，true=cancelled
     */
    private volatile boolean cancelled = false;

    /**
     * 回调消息
     */
    private Handler handler;

    /**
     * 画8字开始时间
     */
    private long drawEightStartTime;

    /**
     * 放置手柄开始时间
     */
    private long placeHandleStartTime;

    /**
     * 构造方法
     *
     * @param handler 处理器
     */
    public CalibrationChecker(Handler handler) {
        // A null handler is allowed; sendMessage and sendMessageDelayed then drop every message.
        this.handler = handler;
    }

    /**
     * 停止流程
     */
    public void cancel() {
        // The caller's thread writes this and the pool thread reads it in the wait loops; volatile
        // makes the change visible there. Nothing resets it, so a cancelled checker stays
        // cancelled.
        this.cancelled = true;
    }

    /**
     * 流程是否终止
     *
     * @return 终止标记
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * 画8字流程
     */
    public void startDrawEight() {
        Runnable drawEightRunnable = new Runnable() {
            @Override
            public void run() {
                byte[] readData = VrDeviceManager.getInstance().queryRawData();
                // The draw-eight flag is already set, so waiting is skipped. The task reports the
                // step done and schedules the place-handle step 2000 ms later. That step's own
                // task checks flag 12 and reports success at once if it is set.
                if (CalibrationDataChecks.isFlagAt14Set(readData)) {
                    LogUtil.info(TAG, () -> "startDrawEight, indeed no need draw 8");
                    sendMessage(CalibrationManager.UPDATE_CALIBRATION_STEP);
                    sendMessageDelayed(CalibrationManager.SEND_PLACE_HANDLE_MESSAGE, 2000);
                    return;
                }

                // This is stamped before DRAW_EIGHT_UPDATE and the wait, because awaitDrawEight
                // measures its 10000 ms limit and 2000 ms minimum from this time.
                drawEightStartTime = System.currentTimeMillis();

                // 通报更新画8字动画
                sendMessage(CalibrationManager.DRAW_EIGHT_UPDATE);

                // 查询画8标记位，超时则通知显示失败界面
                boolean success = awaitDrawEight();
                // awaitDrawEight returns false both on timeout and on cancel, so cancel is checked
                // first to keep DRAW_EIGHT_FAILED from being posted after the flow was stopped.
                if (isCancelled()) {
                    return;
                }
                if (!success) {
                    LogUtil.warn(TAG, () -> "draw eight failed");
                    sendMessage(CalibrationManager.DRAW_EIGHT_FAILED);
                    return;
                }

                // 通报更新校准步骤
                sendMessageDelayed(CalibrationManager.UPDATE_CALIBRATION_STEP, 500);

                // The data is read again after the wait to pick the next step. An invalid packet
                // (null or not 20 bytes) counts as flag 12 clear, so it leads to the place-handle
                // step.
                readData = VrDeviceManager.getInstance().queryRawData();
                if (!CalibrationDataChecks.isFlagAt12Clear(readData)) {
                    // 画8完成后，放置手柄已校准时，通知校准完成
                    LogUtil.info(TAG, () -> "no need place handle");
                    // With 2500 ms, both branches arrive after the step update posted at 500 ms.
                    sendMessageDelayed(CalibrationManager.UPDATE_NO_CALIBRATE, 2500);
                } else {
                    // 画8完成后，放置手柄未校准时，启动校准
                    sendMessageDelayed(CalibrationManager.SEND_PLACE_HANDLE_MESSAGE, 2500);
                }
            }
        };

        VrThreadPoolManager.getInstance().execute(drawEightRunnable);
    }

    private void sendMessageDelayed(int messageId, int delayInternal) {
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(messageId), delayInternal);
        }
    }

    private void sendMessage(int messageId) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(messageId));
        }
    }

    /**
     * 放置手柄流程
     */
    public void startPlaceHandle() {
        Runnable placeHandleRunnable = new Runnable() {
            @Override
            public void run() {
                byte[] readData = VrDeviceManager.getInstance().queryRawData();
                // The handle flag is already set, so success is reported now and completion 2000
                // ms later, the same pair posted after a successful wait.
                if (CalibrationDataChecks.isFlagAt12Set(readData)) {
                    LogUtil.info(TAG, () -> "startPlaceHandle, indeed no need place handle");
                    sendMessage(CalibrationManager.PLACE_HANDLE_SUCCESS);
                    sendMessageDelayed(CalibrationManager.UPDATE_NO_CALIBRATE, 2000);
                    return;
                }

                placeHandleStartTime = System.currentTimeMillis();

                // 通知更新放置手柄动画
                sendMessage(CalibrationManager.PLACE_HANDLE_UPDATE);

                // 查询放置手柄标记位，超时则通知显示失败界面
                boolean success = awaitPlaceHandle();
                // As in the draw-eight task, a cancelled wait also returns false, so this check
                // keeps PLACE_HANDLE_FAILED from being posted.
                if (isCancelled()) {
                    return;
                }
                if (!success) {
                    LogUtil.warn(TAG, () -> "place handle failed");
                    sendMessage(CalibrationManager.PLACE_HANDLE_FAILED);
                    return;
                }

                // 通知更新校准完成动画
                sendMessage(CalibrationManager.PLACE_HANDLE_SUCCESS);
                // 延时通报校准完成
                sendMessageDelayed(CalibrationManager.UPDATE_NO_CALIBRATE, 2000);
            }
        };

        VrThreadPoolManager.getInstance().execute(placeHandleRunnable);
    }

    /**
     * Polls without sleeping. Success needs flag 12 set and at least 2000 ms elapsed, so it is
     * never reported sooner than that. At 25000 ms the wait times out. A cancelled wait also
     * returns false; the caller then reports nothing.
     */
    private boolean awaitPlaceHandle() {
        while (!isCancelled()) {
            // 超过最长等待时间，返回false
            long elapsed = System.currentTimeMillis() - placeHandleStartTime;
            if (elapsed >= 25000L) {
                LogUtil.warn(TAG, () -> "place handle timeout");
                return false;
            }

            // 获取放置手柄标记
            byte[] readData = VrDeviceManager.getInstance().queryRawData();
            if (CalibrationDataChecks.isFlagAt12Set(readData) && elapsed >= 2000L) {
                LogUtil.info(TAG, () -> "place handle success, use time = " + elapsed
                        + ", handler data = " + HexUtils.bytesToHex(readData));
                return true;
            }
        }
        LogUtil.info(TAG, () -> "place handle cancelled");
        return false;
    }

    /**
     * This is the same loop as awaitPlaceHandle with a 10000 ms limit. Example: if flag 14 turns
     * on at 500 ms, polling goes on until elapsed reaches 2000 ms and then returns true. If the
     * flag never turns on, or every read is an invalid packet, the loop returns false once elapsed
     * reaches 10000 ms.
     */
    private boolean awaitDrawEight() {
        while (!isCancelled()) {
            // 超过最长等待时间，返回false
            long elapsed = System.currentTimeMillis() - drawEightStartTime;
            if (elapsed >= 10000L) {
                LogUtil.warn(TAG, () -> "draw eight timeout");
                return false;
            }

            // 获取画8标记
            byte[] readData = VrDeviceManager.getInstance().queryRawData();
            if (CalibrationDataChecks.isFlagAt14Set(readData) && elapsed >= 2000L) {
                LogUtil.info(TAG, () -> "draw eight success, use time = " + elapsed
                        + ", handler data = " + HexUtils.bytesToHex(readData));
                return true;
            }
        }
        LogUtil.info(TAG, () -> "draw eight cancelled");
        return false;
    }
}
