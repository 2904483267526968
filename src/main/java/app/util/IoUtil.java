package app.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * The io util
 *
 */
public class IoUtil {
    /**
     * The constant tag.
     */
    public static final String tag = LogUtil.buildTag("IoUtil");

    /**
     * Close io.
     *
     * @param closeable the closeable to close
     */
    public static void closeQuietly(Closeable closeable) {
        // A null closeable is only logged; an IOException from close is logged and swallowed,
        // never rethrown.
        if (closeable == null) {
            LogUtil.warn(tag, () -> "closeIo, closeable is null");
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.warn(tag, () -> "closeIo, close IO exception");
        }
    }
}
