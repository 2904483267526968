package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shared Preference util.
 *
 */
public class SharedPrefUtil {
    /**
     * The TAG.
     */
    public static final String tag = LogUtil.buildTag("SharedPrefUtil");

    /**
     * get shared preference.
     *
     * @param context    context
     * @param stringName name of shared preference
     * @return SharedPreferences SharedPreferences
     */
    public static SharedPreferences getPrefs(Context context, String stringName) {
        SharedPreferences sharedPreferences;
        // A null name selects the default preferences. Any other name opens a private file of that
        // name. context must be non-null here.
        if (stringName == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            sharedPreferences = context.getSharedPreferences(stringName, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * write long value to the specified key.
     *
     * @param context        context
     * @param stringName     name of shared preference
     * @param key            key of the long value
     * @param value          value of the key
     */
    public static void putLong(
            Context context, String stringName, String key, long value) {
        if (context == null || key == null) {
            LogUtil.warn(tag, () -> "writeLong, params invalid");
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context, stringName).edit();
        editor.putLong(key, value);
        // commit writes synchronously, and its result is only logged, so callers cannot tell
        // whether the write failed.
        boolean isSucceedWrite = editor.commit();
        LogUtil.info(tag, () ->
                "writeLong, write " + key + (isSucceedWrite ? " success" : " fail"));
    }

    /**
     * write a boolean value to shared preference.
     *
     * @param context  the context
     * @param stringName      the name of the preference
     * @param itemName the key of the preference item
     * @param value    the value of the preference
     */
    public static void putBoolean(Context context,
                                  String stringName,
                                  String itemName,
                                  boolean value) {
        if (context == null || itemName == null) {
            LogUtil.warn(tag, () -> "writeBoolean, params invalid");
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context, stringName).edit();
        editor.putBoolean(itemName, value);
        // As in putLong, the commit result is only logged.
        boolean isSucceedWrite = editor.commit();
        LogUtil.info(tag, () ->
                "writeBoolean, write " + itemName + (isSucceedWrite ? " success" : " fail"));
    }

    /**
     * read a boolean value from shared preference.
     *
     * @param context    the context
     * @param stringName the name of the preference
     * @param itemName   the key of the preference item
     * @param defaultValue   the default value of the preference
     */
    public static boolean getBoolean(Context context,
                                      String stringName,
                                      String itemName,
                                      boolean defaultValue) {
        if (context == null || itemName == null) {
            LogUtil.warn(tag, () -> "getBoolean, params invalid");
            // Invalid arguments return false, not defaultValue.
            return false;
        }
        SharedPreferences preferences = getPrefs(context, stringName);
        // Throws ClassCastException if the key holds a value of another type.
        return preferences.getBoolean(itemName, defaultValue);
    }

    /**
     * write a string value to shared preference.
     *
     * @param context    the context
     * @param stringName the name of the preference
     * @param itemName   the key of the preference item
     * @param value      the value of the preference item
     */
    public static void putString(Context context, String stringName, String itemName, String value) {
        // A null value is rejected, so this method cannot remove a key.
        if (context == null || itemName == null || value == null) {
            LogUtil.warn(tag, () -> "writeString, params invalid");
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context, stringName).edit();
        editor.putString(itemName, value);
        boolean isSucceedWrite = editor.commit();
        LogUtil.info(tag, () ->
                "writeString, write " + itemName + (isSucceedWrite ? " success" : " fail"));
    }

    /**
     * read a string value from shared preference.
     *
     * @param context    the context
     * @param stringName the name of the preference
     * @param itemName   the key of the preference item
     * @param defaultValue   the default value of the preference
     */
    public static String getString(Context context, String stringName, String itemName,
                                    String defaultValue) {
        // A null default also counts as invalid and returns an empty string without reading the
        // store.
        if (context == null || itemName == null || defaultValue == null) {
            LogUtil.warn(tag, () -> "getString, params invalid");
            return "";
        }
        SharedPreferences preferences = getPrefs(context, stringName);
        return preferences.getString(itemName, defaultValue);
    }

    /**
     * read a long value from shared preference.
     *
     * @param context    the context
     * @param stringName the name of the preference
     * @param itemName   the key of the preference item
     * @param defaultValue   the default value of the preference
     */
    public static long getLong(Context context,
                                String stringName,
                                String itemName,
                                long defaultValue) {
        if (context == null || itemName == null) {
            LogUtil.warn(tag, () -> "getBoolean, params invalid");
            // Invalid arguments return 0, not defaultValue. A key stored with another type makes
            // getLong throw ClassCastException.
            return 0;
        }
        SharedPreferences preferences = getPrefs(context, stringName);
        return preferences.getLong(itemName, defaultValue);
    }
}
