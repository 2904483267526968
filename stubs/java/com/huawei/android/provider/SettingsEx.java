// Stand-in for the phone maker's framework extras (com.huawei.android.provider.SettingsEx): reads
// android.provider.Settings.System values for a given Android user.
package com.huawei.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import com.huawei.android.os.UserHandleEx;

import java.lang.reflect.Method;

/**
 * Per-user access to the system settings.
 */
public class SettingsEx {
    private SettingsEx() {
    }

    /**
     * The Settings.System table.
     */
    public static final class System {
        private static final String TAG = "SettingsEx";

        private System() {
        }

        /**
         * Reads an int from Settings.System for the given user.
         *
         * @param resolver content resolver
         * @param name setting name
         * @param def value returned when the setting is missing or not an int
         * @param userId Android user id
         * @return the setting value
         */
        public static int getIntForUser(ContentResolver resolver, String name, int def, int userId) {
            if (userId == UserHandleEx.myUserId()) {
                return Settings.System.getInt(resolver, name, def);
            }
            try {
                // Another user's table is only reachable through the hidden per-user accessor.
                Method method = Settings.System.class.getMethod("getIntForUser",
                        ContentResolver.class, String.class, int.class, int.class);
                return (Integer) method.invoke(null, resolver, name, def, userId);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "getIntForUser " + name + " for user " + userId + " failed: " + e);
                return def;
            }
        }
    }
}
