// Stand-in for the phone maker's framework extras (com.huawei.android.os.SystemPropertiesEx):
// reads Android system properties (android.os.SystemProperties, a platform-internal class).
package com.huawei.android.os;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Read access to the Android system properties (the "ro.*" build properties and the like).
 */
public class SystemPropertiesEx {
    private static final String TAG = "SystemPropertiesEx";

    private SystemPropertiesEx() {
    }

    /**
     * Reads a system property.
     *
     * @param key property name
     * @param def value returned when the property is not set or cannot be read
     * @return the property value, or def when it is unset or empty
     */
    public static String get(String key, String def) {
        if (key == null) {
            return def;
        }
        try {
            // android.os.SystemProperties is hidden from the public SDK, so it is reached by
            // reflection.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            Object value = method.invoke(null, key);
            if (value instanceof String && !((String) value).isEmpty()) {
                return (String) value;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Log.w(TAG, "get " + key + " failed: " + e);
        }
        return def;
    }

    /**
     * Reads a system property as an int.
     *
     * @param key property name
     * @param def value returned when the property is unset or not a number
     * @return the property value
     */
    public static int getInt(String key, int def) {
        String value = get(key, null);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
