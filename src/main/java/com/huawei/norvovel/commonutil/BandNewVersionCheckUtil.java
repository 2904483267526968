/*
 * Reads and writes one long timestamp under a fixed key in a private SharedPreferences file, using
 * the application-wide context from NorvoVelApplication. Both methods skip the preference access
 * and only log a warning when that context is null, and the getter then returns 0.
 */
package com.huawei.norvovel.commonutil;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.norvovel.application.NorvoVelApplication;

/**
 * helper about new vr helmet version up gradation
 *
 */
public class BandNewVersionCheckUtil {
    private static final String TAG = LogUtil.generateTag("BandNewVersionCheckUtil");

    /**
     * 获取上次升级检查时间戳
     *
     * @return long 上次升级时间戳
     */
    public static long getLastCheckTimeStamp() {
        // 0 is returned both when no context is available and when the key has never been written,
        // so a caller cannot tell those two cases apart.
        long lastCheckTime = 0;
        /* 获得应用上下文 */
        Context context = NorvoVelApplication.getAppContext();
        if (context == null) {
            LogUtil.w(TAG, () -> "getLastCheckTimeStamp, context is null");
            return lastCheckTime;
        }

        /* 通过SharedPreferences获取上次升级检查时间 */
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("norvovel_perference", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The current value of lastCheckTime, 0, is passed as the default, so a missing key
            // also yields 0.
            lastCheckTime = sharedPreferences
                    .getLong("norvovel_last_check_timestamp", lastCheckTime);
        }
        return lastCheckTime;
    }

    /**
     * 设置上次升级检查时间戳
     *
     * @param timeStamp 上次升级时间戳
     */
    public static void setLastCheckTimeStamp(long timeStamp) {
        Context context = NorvoVelApplication.getAppContext();
        if (context == null) {
            LogUtil.w(TAG, () -> "setLastCheckTimeStamp, context is null");
            return;
        }

        /* 保存升级检查时间戳 */
        SharedPreferences sp =
                context.getSharedPreferences("norvovel_perference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            editor.putLong("norvovel_last_check_timestamp", timeStamp);
            // commit writes synchronously and blocks until the value is stored; its boolean
            // success result is not checked here.
            editor.commit();
        }
    }
}
