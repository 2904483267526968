/*
 * Keeps one flag telling whether a device version supports the new calibration flow. updateSupport
 * recomputes it from a version string, and isSupported returns the last result. The flag is false
 * until updateSupport runs.
 */
package app.calibration;

import android.text.TextUtils;

import app.util.LogUtil;
import app.util.StringUtils;

/**
 * 版本检查新版校准支持类
 */
public class CalibrationSupportManager {
    /**
     * 判断版本是否支持
     */
    private boolean supported = false;


    private CalibrationSupportManager() {

    }

    /**
     * get instance
     *
     * @return CalibrationSupportManager
     */
    public static CalibrationSupportManager getInstance() {
        return CalibrationSupportManagerHolder.getInstance();
    }

    public boolean isSupported() {
        return supported;
    }

    private boolean checkSupportsNewCalibration(String deviceVersion) {
        // A null or empty version reports unsupported without computing a code.
        if (TextUtils.isEmpty(deviceVersion)) {
            return false;
        }

        int deviceVersionCode = StringUtils.computeDeviceVersionCode(deviceVersion);
        LogUtil.warn("ota_CalibrationSupportManager",
                () -> "isSupportNewCalibration, device version code = "
                        + deviceVersionCode);
        // The comparison is inclusive: a code of exactly 4000005 counts as supported, and anything
        // lower does not.
        return deviceVersionCode >= 4000005;
    }

    /**
     * 更新支持
     *
     * @param deviceVersion 设备版本
     */
    public void updateSupport(String deviceVersion) {
        supported = checkSupportsNewCalibration(deviceVersion);
    }

    /**
     * CalibrationSupportManagerHolder
     */
    private static class CalibrationSupportManagerHolder {
        /**
         * CalibrationSupportManager的唯一实例
         */
        private static final CalibrationSupportManager INSTANCE = new CalibrationSupportManager();

        public static CalibrationSupportManager getInstance() {
            return INSTANCE;
        }
    }
}
