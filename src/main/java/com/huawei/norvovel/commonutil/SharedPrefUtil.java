package com.huawei.norvovel.commonutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes boolean values in SharedPreferences
 */
public class SharedPrefUtil {
    private static final String TAG = LogUtil.generateTag("SharedPrefUtil");

    /**
     * save boolean in SharedPreferences
     *
     * @param context app context
     * @param sharedPrefName shared preference name, null for the default one
     * @param key key
     * @param value value
     */
    public static void writeBoolean(Context context, String sharedPrefName, String key, boolean value) {
        // A null context or key writes nothing; whether the write succeeded is only logged.
        if (context == null || key == null) {
            LogUtil.w(TAG, () -> "writeBoolean, params invalid");
            return;
        }
        SharedPreferences settings = getSharedPref(context, sharedPrefName);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and reports success, which is what makes the result
        // available to the log line.
        boolean result = editor.commit();
        LogUtil.i(TAG, () -> "writeBoolean, write " + key + (result ? " success" : " fail"));
    }

    /**
     * get boolean in SharedPreferences
     *
     * @param context app context
     * @param sharedPrefName shared preference name, null for the default one
     * @param key key
     * @param defaultValue value returned when the key is absent
     * @return boolean result
     */
    public static boolean getBoolean(Context context, String sharedPrefName, String key, boolean defaultValue) {
        if (context == null || key == null) {
            LogUtil.w(TAG, () -> "getBoolean, params invalid");
            // Invalid arguments return false rather than defaultValue.
            return false;
        }
        SharedPreferences settings = getSharedPref(context, sharedPrefName);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * getSharedPref from sharedPreferenceName
     *
     * @param context app context
     * @param sharedPreferenceName shared preference name, null for the default one
     * @return result of shared preference
     */
    private static SharedPreferences getSharedPref(Context context, String sharedPreferenceName) {
        SharedPreferences sharedPreferences;
        // A null name selects the app's default preferences file; any other name opens a private
        // file of that name.
        if (sharedPreferenceName == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            sharedPreferences = context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }
}
