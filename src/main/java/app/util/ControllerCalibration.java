/*
 * Tracks a two-stage controller calibration from incoming data packets and reports the end of each
 * stage through a DeviceDataCallback. All state is static and shared by every caller.
 * setCalibrationState selects the stage and clears the timers, counter and masks.
 * processCalibration then routes each packet to the draw-eight check in state 1 or to the
 * place-still check in state 3, and ignores packets in any other state. The class also holds
 * helpers that match supported device names by prefix and reformat 17-character names.
 */
package app.util;

import android.os.SystemClock;
import android.text.TextUtils;

import app.device.callback.DeviceDataCallback;

import com.huawei.norvovel.datatype.DeviceInfo;

/**
 * 手柄校准
 */
public class ControllerCalibration {
    public static final String TAG = LogUtil.buildTag("ControllerUtil");

    public static final String[] DEVICE_PREFIXES = {"Testmotion", "Huawei Controller", "HUAWEI CF20"};

    public static int calibrationState = -1;

    public static int retryCount = 0;

    public static long drawEightStartTime = -1;

    public static long placeStartTime = -1;

    /**
     * Holds one flag per draw-eight condition checked in processDrawEight; all four must be set
     * before stage 1 can finish.
     */
    public static boolean[] drawEightMasks = {false, false, false, false};

    /**
     * Accepts a packet only when it has at least 15 bytes, byte 10 is 0 or 1, byte 11 is 7 or 8,
     * and bytes 9, 12, 13 and 14 are each 0 or -1 (0xFF). Example: bytes 9 to 14 of 0, 1, 8, -1,
     * 0, 0 pass, while a 9 at index 11 fails.
     */
    public static boolean isValidCalibrationPacket(byte[] dataContent) {
        if (dataContent.length < 15) {
            return false;
        }
        byte d9 = dataContent[9];
        if (d9 != 0 && d9 != -1) return false;

        byte d10 = dataContent[10];
        if (d10 != 0 && d10 != 1) return false;

        byte d11 = dataContent[11];

        if (d11 != 7 && d11 != 8) return false;

        byte d12 = dataContent[12];
        if (d12 != 0 && d12 != -1) return false;

        byte d13 = dataContent[13];
        if (d13 != 0 && d13 != -1) return false;

        byte d14 = dataContent[14];
        return d14 == 0 || d14 == -1;
    }

    /**
     * Reports stage 1 only when all four masks are set and more than 10000 ms have passed since
     * drawEightStartTime; otherwise the masks are kept. On success the state becomes 2, which
     * processCalibration ignores, so packets do nothing until setCalibrationState is called again.
     */
    public static void checkDrawEightFinished(DeviceInfo deviceInfo, byte[] dataContent, DeviceDataCallback callback) {
        if (drawEightMasks[0] && drawEightMasks[1] && drawEightMasks[2] && drawEightMasks[3]) {
            long currentTime = SystemClock.elapsedRealtime();
             if (currentTime - drawEightStartTime <= 10000L) {
                 return;
             }

             LogUtil.info(TAG, () -> "feedbackDrawEightFinish, calibration period 1 terminate, send callback");

             callback.onDataReceived(deviceInfo, 2, dataContent, 3);

             drawEightStartTime = -1;
             calibrationState = 2;

            for (int i = 0; i < drawEightMasks.length; i++) {
                drawEightMasks[i] = false;
            }
        }
    }

    /**
     * 判断设备名称是否为支持的手柄
     *
     * @param deviceName 设备名称
     * @return true-支持的手柄
     */
    public static boolean isSupportedDevice(String deviceName) {
        // Matching is case-sensitive and by prefix only, so any name that starts with a listed
        // prefix passes.
        if (TextUtils.isEmpty(deviceName)) {
            return false;
        }
        for (String prefix : DEVICE_PREFIXES) {
            if (deviceName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查并格式化手柄名称
     *
     * @param deviceName 手柄名称
     * @return 手柄名称
     */
    public static String formatDeviceName(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return "";
        }

        // A 17-character name becomes the fixed prefix plus characters 12-13 and 15-16, skipping
        // index 14. For example, "AA:BB:CC:DD:EE:FF" gives the prefix followed by "EEFF". Names of
        // other lengths are returned unchanged.
        if (deviceName.length() == 17) {
            deviceName = "HUAWEI CF20_" + deviceName.substring(12, 14) + deviceName.substring(15, 17);
        }
        return deviceName;
    }

    public static void processCalibration(DeviceInfo deviceInfo, byte[] dataContent, DeviceDataCallback callback) {
        if (deviceInfo == null || callback == null) {
            LogUtil.warn(TAG, () -> "processCalibration, deviceInfo or callback is null");
            return;
        }

        if (dataContent == null || dataContent.length == 0) {
            LogUtil.warn(TAG, () -> "processCalibration, dataContent is invalid");
            return;
        }

        // 状态1: 画八字校准; 状态3: 放置手柄校准
        switch (calibrationState) {
            case 1:
                processDrawEight(deviceInfo, dataContent, callback);
                break;
            case 3:
                processPlaceHandle(deviceInfo, dataContent, callback);
                break;
            default:
                break;
        }
    }

    /**
     * Reads bytes 9 to 11, so shorter packets are dropped. The first packet that meets any mask
     * condition starts the timer, and each mask stays set until reset. Masks 0 and 3 need
     * different values of byte 9 (7 or 8, and -8 or -9), so at least two packets are needed.
     */
    public static void processDrawEight(DeviceInfo deviceInfo, byte[] dataContent, DeviceDataCallback callback) {
        if (dataContent.length < 12) {
            LogUtil.warn(TAG, () -> "processDrawEight, data content length invalid");
            return;
        }

        long currentTime;
        if (dataContent[9] == 0x07 || dataContent[9] == 0x08) {
            if (drawEightStartTime == -1) {
                currentTime = SystemClock.elapsedRealtime();
                drawEightStartTime = currentTime;
            }

            if (!drawEightMasks[0]) {
                drawEightMasks[0] = true;
                LogUtil.info(TAG, () -> "processDrawEight, Mask0 completed, " + dataContent[9]);
            }
        }
        if (dataContent[10] >= 0x06 && dataContent[10] <= 0x08) {
            if (drawEightStartTime == -1) {
                currentTime = SystemClock.elapsedRealtime();
                drawEightStartTime = currentTime;
            }
            if (!drawEightMasks[1]) {
                drawEightMasks[1] = true;
                LogUtil.info(TAG, () -> "processDrawEight, Mask1 completed, " + dataContent[10]);
            }
        }

        if (dataContent[11] == 0x07 || dataContent[11] == 0x08) {
            if (drawEightStartTime == -1) {
                currentTime = SystemClock.elapsedRealtime();
                drawEightStartTime = currentTime;
            }
            if (!drawEightMasks[2]) {
                drawEightMasks[2] = true;
                LogUtil.info(TAG, () -> "processDrawEight, Mask2 completed, " + dataContent[11]);
            }
        }

        if (dataContent[9] == (byte) 0xF8 || dataContent[9] == (byte) 0xF7) {
            if (drawEightStartTime == -1) {
                currentTime = SystemClock.elapsedRealtime();
                drawEightStartTime = currentTime;
            }
            if (!drawEightMasks[3]) {
                drawEightMasks[3] = true;
                LogUtil.info(TAG, () -> "processDrawEight, Mask3 completed, " + dataContent[9]);
            }
        }

        checkDrawEightFinished(deviceInfo, dataContent, callback);
    }

    /**
     * Stage 3 reuses drawEightStartTime as a stability timer. It starts at the first valid packet,
     * and any invalid packet resets it. Example: valid packets at 0, 4000 and 10001 ms finish the
     * stage on the last one, while an invalid packet at 6000 ms restarts the count at the next
     * valid packet.
     */
    public static void processPlaceHandle(DeviceInfo deviceInfo, byte[] dataContent, DeviceDataCallback callback) {
        // On each later call, once more than 5000 ms have passed since placeStartTime, it moves to
        // now and retryCount grows by one, stopping at five (mask count plus one).
        if (placeStartTime == -1) {
            placeStartTime = SystemClock.elapsedRealtime();
        } else {
            long currentTime = SystemClock.elapsedRealtime();
            if (retryCount < drawEightMasks.length + 1) {
                if (currentTime - placeStartTime > 5000L) {
                    placeStartTime = currentTime;
                    retryCount++;
                }
            }
        }

        if (!isValidCalibrationPacket(dataContent)) {
            drawEightStartTime = -1;
            return;
        }

        if (drawEightStartTime == -1) {
            drawEightStartTime = SystemClock.elapsedRealtime();
            return;
        }

        long currentTime = SystemClock.elapsedRealtime();

        if (currentTime - drawEightStartTime <= 10000L) {
            return;
        }

        LogUtil.info(TAG, () -> "processPlaceHandle, calibration period 3 terminate, send callback");

        callback.onDataReceived(deviceInfo, 4, dataContent, 3);

        // After the report, all stage state is cleared and the state goes to -1, so further
        // packets are ignored.
        calibrationState = -1;
        drawEightStartTime = -1;
        retryCount = 0;
        placeStartTime = -1;
    }

    public static void setCalibrationState(int state) {
        calibrationState = state;

        drawEightStartTime = -1;
        placeStartTime = -1;
        retryCount = 0;
        for (int i = 0; i < drawEightMasks.length; i++) {
            drawEightMasks[i] = false;
        }
    }
}
