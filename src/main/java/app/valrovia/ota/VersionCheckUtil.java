/*
 * Static helpers for the OTA version check: reading the device address sent with the request,
 * deciding whether a device firmware version may take part in OTA, and reading and writing the
 * new-version tip flag in shared preferences.
 */
package app.valrovia.ota;

import android.content.Context;
import android.text.TextUtils;

import app.scan.BluetoothDeviceManager;
import app.util.StringUtils;
import app.util.LogUtil;
import app.util.SharedPrefUtil;
import app.vr.VrDeviceManager;
import ota.OtaVersionCheckUtil;

/**
 * 版本检测工具类
 *
 */
public class VersionCheckUtil extends OtaVersionCheckUtil {
    private static final String TAG = "ota_ValroViaVersionCheckUtil";

    /**
     * Chooses where getDeviceAddress reads the address: the VR device manager when true,
     * StringUtils.getDeviceId otherwise.
     */
    public static boolean useDeviceManager;

    public static String getDeviceAddress(Context context) {
        String deviceAddress;
        String lastFourChars;
        // Both sources give the full address, which is returned; only its last four characters go
        // to the log.
        if (useDeviceManager) {
            deviceAddress = VrDeviceManager.getInstance().getDeviceIdentify();
            lastFourChars = BluetoothDeviceManager.getInstance().getLastFourChars(deviceAddress);
        } else {
            deviceAddress = StringUtils.getDeviceId(context);
            lastFourChars = StringUtils.getLastFourChars(deviceAddress);
        }
        LogUtil.info(TAG, () -> "maskedAddress = " + lastFourChars);
        return deviceAddress;
    }

    /**
     * 判断设备版本号是否不为空，且支持OTA升级
     *
     * @param deviceVersion 设备版本号
     * @return 版本号校验成功返回true，否则返回false
     */
    public static boolean isVersionSupported(String deviceVersion) {
        if (TextUtils.isEmpty(deviceVersion)) {
            LogUtil.warn(TAG, () -> "device version is empty");
            return false;
        }
        int versionCode = StringUtils.computeDeviceVersionCode(deviceVersion);
        // A code of -1 is treated as an unreadable version.
        if (versionCode == -1) {
            LogUtil.warn(TAG, () -> "device version invalid");
            return false;
        }
        // Supported codes are 4000003 and up, except 4000005 and 4000007 through 4000010. Example:
        // 4000006 passes every test and returns true, 4000008 fails the final range test and
        // returns false, and 4000011 returns true.
        if (versionCode < 4000003) {
            return false;
        }
        if (versionCode == 4000005) {
            return false;
        }
        return versionCode < 4000007
                || versionCode > 4000010;
    }

    /**
     * 查询新固件版本的提示开关
     *
     * @param context Context
     * @return boolean，true，打开提示开关；false：关闭提示开关
     */
    public static boolean shouldShowNewVersionTip(Context context) {
        // Defaults to false when the key was never written, so no tip shows before the first check
        // result.
        return SharedPrefUtil.getBoolean(context, "shared_pref_name",
                "show_firmware_new_version_tip", false);
    }

    /**
     * 设置新固件版本的提示开关
     *
     * @param context Context
     * @param newValue boolean，true，打开提示开关；false：关闭提示开关
     */
    public static void setShowNewVersionTip(Context context, boolean newValue) {
        SharedPrefUtil.putBoolean(context, "shared_pref_name", "show_firmware_new_version_tip", newValue);
    }
}
