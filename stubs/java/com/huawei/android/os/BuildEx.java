// Stand-in for the phone maker's framework extras (com.huawei.android.os.BuildEx): the version of
// the maker's system SDK, read from the system property that the maker's builds set.
package com.huawei.android.os;

/**
 * Build information of the maker's system layer.
 */
public class BuildEx {
    private BuildEx() {
    }

    /**
     * Version numbers of the maker's system layer.
     */
    public static class VERSION {
        /**
         * API level of the maker's system SDK, from "ro.build.hw_emui_api_level"; 0 on a system
         * without it.
         */
        public static final int EMUI_SDK_INT = SystemPropertiesEx.getInt("ro.build.hw_emui_api_level", 0);

        private VERSION() {
        }
    }
}
