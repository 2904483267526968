package com.huawei.norvovel.commonutil;

import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.function.Supplier;

/**
 * The logger util class for whole app
 *
 */
public class LogUtil {
    /**
     * Generate tag to log
     *
     * @param subTag sub tag
     * @return full tag
     */
    public static String generateTag(@NonNull String subTag) {
        // Every class tag in the app starts with "norvovel_".
        return "norvovel_" + subTag;
    }

    public static void d(@NonNull String tag, @NonNull Supplier<String> messageSupplier) {
        // The message is built only after the checks pass. An empty tag or a null supplier logs
        // nothing.
        if (!TextUtils.isEmpty(tag) && messageSupplier != null) {
            Log.d(tag, messageSupplier.get());
        }
    }

    public static void i(@NonNull String tag, @NonNull Supplier<String> messageSupplier) {
        if (!TextUtils.isEmpty(tag) && messageSupplier != null) {
            Log.i(tag, messageSupplier.get());
        }
    }

    public static void w(@NonNull String tag, @NonNull Supplier<String> messageSupplier) {
        if (!TextUtils.isEmpty(tag) && messageSupplier != null) {
            Log.w(tag, messageSupplier.get());
        }
    }

    public static void e(@NonNull String tag, @NonNull Supplier<String> messageSupplier) {
        if (!TextUtils.isEmpty(tag) && messageSupplier != null) {
            Log.e(tag, messageSupplier.get());
        }
    }
}
