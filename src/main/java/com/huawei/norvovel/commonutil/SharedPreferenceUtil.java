/*
 * Stores and reads string values in private SharedPreferences files named by a module id. Each
 * public method checks its arguments, gets the file through getSharedPrefInstance as an Optional,
 * and does its work only when the Optional is present. Writes and clears use commit, so they
 * finish on disk before returning. Failures are signalled by empty maps, empty strings or a silent
 * return rather than by exceptions or null.
 */
package com.huawei.norvovel.commonutil;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Function: shared preference operation class<br>
 */
public class SharedPreferenceUtil {
    private static final String TAG = LogUtil.generateTag("SharedPreferenceUtil");

    /**
     * Function: get all shared preferences map by id
     *
     * @param context  app context
     * @param moduleId module id
     * @return shared preferences data
     */
    public static Map<String, String> getAllSharedPreferencesById(Context context, String moduleId) {
        Map<String, String> result;
        if (context == null || moduleId == null) {
            LogUtil.w(TAG, () -> "getAllSharedPreferencesById, context or moduleId is null");
            result = new HashMap<>(0);
            return result;
        }

        Optional<SharedPreferences> sharedPreference = getSharedPrefInstance(context, moduleId);
        // Copies only entries whose key and value are both non-null into a new map, so the caller
        // can change the result without touching the map getAll returned.
        final Optional<Map<String,String>> preferencesMap = sharedPreference.map(sharedPref -> {
            Map data = new HashMap<>(5);
            Map<String, String> map = (Map<String, String>) sharedPref.getAll();
            if (map == null) {
                LogUtil.w(TAG, () -> "getAllSharedPreferencesById, map is null");
                data = new HashMap<>(0);
            } else {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    data.put(entry.getKey(), entry.getValue());
                }
            }
            return data;
        });
        // An absent SharedPreferences instance gives an empty map, never null.
        result = preferencesMap.orElse(new HashMap<>(0));
        return result;
    }

    /**
     * Function: reset shared preference
     *
     * @param context  app context
     * @param moduleId module id
     */
    public static void resetSharedPreference(Context context, String moduleId) {
        if (context == null || moduleId == null) {
            LogUtil.w(TAG, () -> "resetSharedPreference, context or moduleId is null");
            return;
        }
        Optional<SharedPreferences> sharedPreference = getSharedPrefInstance(context, moduleId);
        // clear removes every key in this module's file; commit writes synchronously, and its
        // boolean result is not used here.
        sharedPreference.ifPresent(sharedPref -> {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.clear();
            editor.commit();
        });
    }

    /**
     * Function: set shared preference
     *
     * @param context    app context
     * @param moduleId   module id
     * @param storageKey storage key
     * @param value      value
     */
    public static void setSharedPreference(Context context, String moduleId, String storageKey, String value) {
        if (context == null || moduleId == null) {
            LogUtil.w(TAG, () -> "setSharedPreference, context or moduleId is null");
            return;
        }
        // A null key or value leaves the file unchanged and only logs a warning.
        if (storageKey == null || value == null) {
            LogUtil.w(TAG, () -> "setSharedPreference, storageKey or value is null");
            return;
        }

        Optional<SharedPreferences> sharedPreference = getSharedPrefInstance(context, moduleId);
        sharedPreference.ifPresent(sharedPref -> {
            SharedPreferences.Editor editor = sharedPref.edit();
            // putString replaces any earlier value stored under the same key.
            editor.putString(storageKey, value);
            editor.commit();
        });
    }

    /**
     * Function: get shared preference
     *
     * @param context    app context
     * @param moduleId   module id
     * @param storageKey storage key
     * @return string of SharedPreference
     */
    public static String getSharedPreference(Context context, String moduleId, String storageKey) {
        String result;
        if (context == null) {
            LogUtil.w(TAG, () -> "getSharedPreference, context is null");
            result = "";
            return result;
        }
        if (moduleId == null || storageKey == null) {
            LogUtil.w(TAG, () -> "getSharedPreference, moduleId or key is null");
            result = "";
            return result;
        }

        Optional<SharedPreferences> sharedPreference = getSharedPrefInstance(context, moduleId);
        // A missing key, like a null argument, yields the empty string, so callers cannot tell an
        // absent entry from one stored as empty.
        result = sharedPreference.map(sharedPref -> sharedPref.getString(storageKey, ""))
            .orElse("");
        return result;
    }

    private static Optional<SharedPreferences> getSharedPrefInstance(Context context, String moduleId) {
        Optional<SharedPreferences> result;
        if (context == null || moduleId == null) {
            LogUtil.w(TAG, () -> "getSharedPrefInstance, context or moduleId is null");
            result = Optional.empty();
            return result;
        }
        // moduleId is used directly as the preferences file name with MODE_PRIVATE, and
        // Optional.ofNullable turns a null return into an empty Optional.
        result = Optional.ofNullable(context.getSharedPreferences(moduleId, Context.MODE_PRIVATE));
        return result;
    }
}
