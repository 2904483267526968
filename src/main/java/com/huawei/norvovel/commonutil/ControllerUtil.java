/*
 * Runs a controller calibration state machine over incoming data packets, using static state
 * shared by every caller whatever the device. setCalibrationPeriod picks the phase and clears all
 * timers and flags. processCalibration then routes each packet by phase. Phase 1 collects four
 * byte-pattern flags and reports once all are set and more than 10 s have passed since the first
 * hit, then moves to phase 2. Phase 3 reports once matching packets have arrived without a break
 * for more than 10 s, then returns to idle. isValidNorvoVelDevice separately accepts device names
 * by prefix.
 */
package com.huawei.norvovel.commonutil;

import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.norvovel.callback.BluetoothDeviceStateCallback;
import com.huawei.norvovel.datatype.DeviceInfo;

/**
 * Controller calibration period related utility
 *
 */
public class ControllerUtil {
    /**
     * All tags share the "norvovel_" prefix produced by LogUtil.generateTag.
     */
    private static final String TAG = LogUtil.generateTag(ControllerUtil.class.getSimpleName());

    /**
     * Name prefixes accepted by isValidNorvoVelDevice; matching uses startsWith, so names with any
     * suffix after a listed entry also pass.
     */
    private static final String[] VR_HANDLE_DEVICE_ARRAY = new String[]{
            "Testmotion",
            "Huawei Controller",
            "HUAWEI CF20"
    };

    /**
     * Current phase; -1 means idle. Only 1 and 3 cause processing, so any other value, including
     * the 2 that phase 1 moves to, makes processCalibration ignore packets.
     */
    private static int sCalibrationPeriod = -1;

    /**
     * Step counter advanced by processPlaceHandle about every 5 s, capped at mask length + 1 = 5,
     * and reset to 0 on completion or by setCalibrationPeriod.
     */
    private static int sPlaceHandlePeriod = 0;

    /**
     * Start of the current timed window in elapsedRealtime milliseconds, with -1 meaning not
     * started. Phase 1 sets it on the first matching byte, and phase 3 sets it on the first valid
     * packet and clears it on any invalid one.
     */
    private static long sStartTime = -1;

    private static long sPlaceHandlePeriodTime = -1;

    /**
     * One flag per draw-eight condition; phase 1 finishes only when all four are true.
     */
    private static boolean[] sCalibrationMask = new boolean[]{false, false, false, false};

    /**
     * Process calibration
     *
     * @param deviceInfo device information
     * @param dataContent data content byte array information
     * @param callback callback receiving the calibration results
     */
    public static void processCalibration(DeviceInfo deviceInfo, byte[] dataContent, BluetoothDeviceStateCallback callback) {
        if (deviceInfo == null || callback == null) {
            LogUtil.w(TAG, () -> "processCalibration, deviceInfo or callback is null");
            return;
        }
        if (dataContent == null || dataContent.length == 0) {
            LogUtil.w(TAG, () -> "processCalibration, dataContent is invalid");
            return;
        }

        // Packets are dropped while the phase is -1; the phase must be set through
        // setCalibrationPeriod before calibration data counts.
        if (sCalibrationPeriod != -1) {
            if (sCalibrationPeriod == 1) {
                processDrawEight(deviceInfo, dataContent, callback);
            } else if (sCalibrationPeriod == 3) {
                processPlaceHandle(deviceInfo, dataContent, callback);
            }
        }
    }

    private static void processDrawEight(DeviceInfo deviceInfo, byte[] dataContent, BluetoothDeviceStateCallback callback) {
        // Indices 9 to 11 are read below, so at least 12 bytes are required.
        if (dataContent.length < 12) {
            LogUtil.w(TAG, () -> "processDrawEight, data content length invalid");
            return;
        }
        // Byte 9 drives both mask 0 (7 or 8) and mask 3 (-8 or -9), so one packet can never set
        // both; separate packets are needed.
        if ((dataContent[9] == 7)
                || (dataContent[9] == 8)) {
            // Set only on the first packet matching any condition, so the 10 s window runs from
            // that first hit and not from each flag.
            if (sStartTime == -1) {
                sStartTime = SystemClock.elapsedRealtime();
            }
            if (!sCalibrationMask[0]) {
                sCalibrationMask[0] = true;
                LogUtil.i(TAG, () -> "processDrawEight, Mask0 completed, " + dataContent[9]);
            }
        }
        // Inclusive range: 6, 7 or 8 sets mask 1.
        if ((dataContent[10] >= 6)
                && (dataContent[10] <= 8)) {
            if (sStartTime == -1) {
                sStartTime = SystemClock.elapsedRealtime();
            }
            if (!sCalibrationMask[1]) {
                sCalibrationMask[1] = true;
                LogUtil.i(TAG, () -> "processDrawEight, Mask1 completed, " + dataContent[10]);
            }
        }
        if ((dataContent[11] == 7)
                || (dataContent[11] == 8)) {
            if (sStartTime == -1) {
                sStartTime = SystemClock.elapsedRealtime();
            }
            if (!sCalibrationMask[2]) {
                sCalibrationMask[2] = true;
                LogUtil.i(TAG, () -> "processDrawEight, Mask2 completed, " + dataContent[11]);
            }
        }
        if ((dataContent[9] == -8)
                || (dataContent[9] == -9)) {
            if (sStartTime == -1) {
                sStartTime = SystemClock.elapsedRealtime();
            }
            if (!sCalibrationMask[3]) {
                sCalibrationMask[3] = true;
                LogUtil.i(TAG, () -> "processDrawEight, Mask3 completed, " + dataContent[9]);
            }
        }
        // Checked after every packet, even one that matched nothing, so completion can fire on a
        // later packet once the time has passed.
        feedbackDrawEightFinish(deviceInfo, dataContent, callback);
    }

    private static void feedbackDrawEightFinish(DeviceInfo deviceInfo, byte[] dataContent, BluetoothDeviceStateCallback callback) {
        if (sCalibrationMask[0] && sCalibrationMask[1]
                && sCalibrationMask[2] && sCalibrationMask[3]
                && (SystemClock.elapsedRealtime() - sStartTime) > 10000L) {
            LogUtil.i(TAG, () -> "feedbackDrawEightFinish, calibration period 1 terminate, send callback");
            callback.onDataReceived(deviceInfo, 2,
                    dataContent, 3);
            // Clearing the start time and flags lets a later phase 1 start fresh; the new phase 2
            // is not handled by processCalibration.
            sStartTime = -1;
            sCalibrationPeriod = 2;
            for (int index = 0, length = sCalibrationMask.length; index < length; index++) {
                sCalibrationMask[index] = false;
            }
        }
    }

    private static void processPlaceHandle(DeviceInfo deviceInfo, byte[] dataContent, BluetoothDeviceStateCallback callback) {
        // The first packet only records the time; the step counter advances on later packets more
        // than 5 s apart, and stops once it reaches 5.
        if (sPlaceHandlePeriodTime == -1) {
            sPlaceHandlePeriodTime = SystemClock.elapsedRealtime();
        } else if ((SystemClock.elapsedRealtime() - sPlaceHandlePeriodTime
                > 5000L) && (sPlaceHandlePeriod < (sCalibrationMask.length + 1))) {
            sPlaceHandlePeriodTime = SystemClock.elapsedRealtime();
            sPlaceHandlePeriod++;
        }
        // Any invalid packet restarts the window, so the callback needs an unbroken run of valid
        // packets. It fires on the first valid packet more than 10 s after the run began.
        if (!checkPlaceHandleDataValid(dataContent)) {
            sStartTime = -1;
        } else if (sStartTime == -1) {
            sStartTime = SystemClock.elapsedRealtime();
        } else if ((SystemClock.elapsedRealtime() - sStartTime) > 10000L) {
            LogUtil.i(TAG, () -> "processPlaceHandle, calibration period 3 terminate, send callback");
            callback.onDataReceived(deviceInfo, 4,
                    dataContent, 3);
            // Returns to idle and clears every timer, so further packets are ignored until
            // setCalibrationPeriod is called again.
            sCalibrationPeriod = -1;
            sStartTime = -1;
            sPlaceHandlePeriod = 0;
            sPlaceHandlePeriodTime = -1;
        }
    }

    private static boolean checkPlaceHandleDataValid(byte[] dataContent) {
        // Needs at least 15 bytes for indices 9 to 14, and each of those bytes must equal one of
        // its two allowed values.
        return dataContent.length >= 15
                && (dataContent[9] == 0
                || dataContent[9] == -1)
                && (dataContent[10] == 0
                || dataContent[10] == 1)
                && (dataContent[11] == 7
                || dataContent[11] == 8)
                && (dataContent[12] == 0
                || dataContent[12] == -1)
                && (dataContent[13] == 0
                || dataContent[13] == -1)
                && (dataContent[14] == 0
                || dataContent[14] == -1);
    }

    /**
     * Set calibration period
     *
     * @param period calibration period
     */
    public static void setCalibrationPeriod(int period) {
        // Resets every timer and flag even when the same period is set again, so calling this
        // restarts the phase from scratch.
        sCalibrationPeriod = period;
        sStartTime = -1;
        sPlaceHandlePeriodTime = -1;
        sPlaceHandlePeriod = 0;
        for (int index = 0, length = sCalibrationMask.length; index < length; index++) {
            sCalibrationMask[index] = false;
        }
    }

    /**
     * Judge if the device name is VR handle devices
     *
     * @param deviceName device name
     * @return true if it is VR handle devices
     */
    public static boolean isValidNorvoVelDevice(String deviceName) {
        boolean result = false;
        // A null or empty name returns false without checking the list.
        if (!TextUtils.isEmpty(deviceName)) {
            for (String deviceNameFilter : VR_HANDLE_DEVICE_ARRAY) {
                if (deviceName.startsWith(deviceNameFilter)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
