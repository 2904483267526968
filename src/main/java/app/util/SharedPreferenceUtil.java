package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Static helpers over one SharedPreferences file per moduleId. Null inputs are logged and turned
 * into empty results instead of exceptions.
 */
public class SharedPreferenceUtil {
    public static final String logTag = LogUtil.buildTag("SharedPreferenceUtil");

    /**
     * get all values from SharedPreferences
     *
     * @param context to use
     * @param moduleId module id
     * @return all values
     */
    public static Map<String, String> getAllPreferences(Context context, String moduleId) {
        // Every failure path returns a new empty map, never null.
        if (context == null || moduleId == null) {
            LogUtil.warn(logTag, () -> "getAllSharedPreferencesById, context or moduleId is null");
            return new HashMap<>(0);
        }
        // Entries are copied into a fresh map because the map from getAll must not be modified, so
        // callers may change the result freely.
        return getSharedPreferenceInstance(context, moduleId).map(sharedPreferences -> {
            Map newMap = new HashMap<>(5);
            Map<String, ?> map = sharedPreferences.getAll();
            if (map == null) {
                LogUtil.warn(logTag, () -> "getAllSharedPreferencesById, map is null");
                return new HashMap<String, String>(0);
            }
            for (Map.Entry<String, ?> it : map.entrySet()) {
                // Null keys and null values are dropped, so the result can hold fewer entries than
                // the file.
                if (it == null || it.getKey() == null || it.getValue() == null) {
                    continue;
                }
                newMap.put(it.getKey(), it.getValue());
            }
            return (Map<String, String>) newMap;
        }).orElse(new HashMap<>(0));
    }

    /**
     * return SharedPreferences instance by moduleId and context
     *
     * @param context to use
     * @param moduleId module id
     * @return SharedPreferences instance
     */
    public static Optional<SharedPreferences> getSharedPreferenceInstance(Context context,
        String moduleId) {
        if (context == null || moduleId == null) {
            LogUtil.warn(logTag, () -> "getSharedPrefInstance, context or moduleId is null");
            return Optional.empty();
        }
        // Mode 0 is Context.MODE_PRIVATE. moduleId is the preferences file name, so equal ids
        // share one file.
        return Optional.ofNullable(context.getSharedPreferences(moduleId, 0));
    }

    /**
     * get saved SharedPreference value.
     *
     * @param context Context instance
     * @param moduleId module id
     * @param key key to get
     * @return saved SharedPreference value. or "" is there is no value saved
     */
    public static String getSharedPreferenceValue(Context context, String moduleId, String key) {
        if (context == null) {
            LogUtil.warn(logTag, () -> "getSharedPreference, context is null");
            return "";
        }
        if (moduleId == null || key == null) {
            LogUtil.warn(logTag, () -> "getSharedPreference, moduleId or key is null");
            return "";
        }
        // A missing key and a stored empty string both come back as "", so callers cannot tell
        // them apart.
        return getSharedPreferenceInstance(context, moduleId)
            .map(sharedPreferences -> sharedPreferences.getString(key, ""))
            .orElse("");
    }

    /**
     * remove all the data in SharedPreferences
     *
     * @param context to use
     * @param moduleId module id
     */
    public static void resetSharedPreference(Context context, String moduleId) {
        if (context == null || moduleId == null) {
            LogUtil.warn(logTag, () -> "resetSharedPreference, context or moduleId is null");
            return;
        }
        getSharedPreferenceInstance(context, moduleId).ifPresent(sharedPreferences -> {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            // commit writes synchronously before returning, so the clear is on disk for the next
            // reader. Its result is ignored.
            editor.commit();
        });
    }

    /**
     * set SharedPreference value.
     *
     * @param context Context instance
     * @param moduleId module id
     * @param storageKey key to set
     * @param value value to set
     */
    public static void setSharedPreference(Context context, String moduleId,
        String storageKey, String value) {
        if (context == null || moduleId == null) {
            LogUtil.warn(logTag, () -> "setSharedPreference, context or moduleId is null");
            return;
        }
        // A null value is rejected rather than removing the key. Use resetSharedPreference to drop
        // data.
        if (storageKey == null || value == null) {
            LogUtil.warn(logTag, () -> "setSharedPreference, storageKey or value is null");
            return;
        }
        getSharedPreferenceInstance(context, moduleId).ifPresent(sharedPreferences -> {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(storageKey, value);
            editor.commit();
        });
    }
}
