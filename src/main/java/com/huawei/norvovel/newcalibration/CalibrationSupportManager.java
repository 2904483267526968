/*
 * Decides whether the connected device's version is new enough for the newer calibration flow and
 * caches the answer for later reads. setSupportNewCalibration converts the version string with
 * CommonUtil and compares it to a fixed threshold. The no-argument isSupportNewCalibration returns
 * the cached flag, which is false until the setter is first called.
 */
package com.huawei.norvovel.newcalibration;

import android.text.TextUtils;

import com.huawei.norvovel.commonutil.CommonUtil;
import com.huawei.norvovel.commonutil.LogUtil;

/**
 * 设备是否支持新校准管理类
 */
public class CalibrationSupportManager {
    // 从该版本起支持新校准
    private static final int SUPPORT_NEW_CALIBRATION_VERSION_CODE = 4000005;
    private boolean mSupportNewCalibration = false;

    private CalibrationSupportManager() {
    }

    public static CalibrationSupportManager getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 设置是否支持新校准
     *
     * @param deviceVersion 设备版本号
     */
    public void setSupportNewCalibration(String deviceVersion) {
        // Each call replaces the cached value, so an empty version string after a supported one
        // turns support off.
        mSupportNewCalibration = isSupportNewCalibration(deviceVersion);
    }

    /**
     * 获取是否支持新校准
     *
     * @return true表示支持，false表示不支持
     */
    public boolean isSupportNewCalibration() {
        return mSupportNewCalibration;
    }

    /**
     * 设备版本号是否支持新校准
     *
     * @param deviceVersion 设备版本号
     * @return true表示支持，false表示不支持
     */
    private boolean isSupportNewCalibration(String deviceVersion) {
        if (TextUtils.isEmpty(deviceVersion)) {
            return false;
        }
        final int deviceVersionCode = CommonUtil.computeDeviceVersionCode(deviceVersion);
        LogUtil.w("ota_CalibrationSupportManager", () ->
            "isSupportNewCalibration, device version code = " + deviceVersionCode);
        // The check is inclusive: a code equal to 4000005 counts as supported.
        return deviceVersionCode >= SUPPORT_NEW_CALIBRATION_VERSION_CODE;
    }

    private static class Instance {
        private static final CalibrationSupportManager INSTANCE = new CalibrationSupportManager();
    }
}
