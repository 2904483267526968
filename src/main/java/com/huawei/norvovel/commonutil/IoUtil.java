/*
 * Closes any Closeable; null is ignored with a warning.
 */
package com.huawei.norvovel.commonutil;

import java.io.Closeable;
import java.io.IOException;

/**
 * Io util
 *
 */
public class IoUtil {
    private static final String TAG = LogUtil.generateTag(IoUtil.class.getSimpleName());

    /**
     * Close IO
     *
     * @param closeable closeable object
     */
    public static void closeIo(Closeable closeable) {
        if (closeable == null) {
            LogUtil.w(TAG, () -> "closeIo, closeable is null");
            return;
        }
        try {
            // An IOException is logged and not rethrown.
            closeable.close();
        } catch (IOException e) {
            LogUtil.w(TAG, () -> "closeIo, close IO exception");
        }
    }
}
