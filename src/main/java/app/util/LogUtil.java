package app.util;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.function.Supplier;

/**
 * the log class
 *
 */
public class LogUtil {
    /**
     * print debug message.
     */
    public static void debug(@NonNull String tag, @NonNull Supplier<String> s) {
        // An empty tag or a null supplier drops the message silently. The supplier is evaluated on
        // every accepted call, whatever the log level.
        if (TextUtils.isEmpty(tag) || (s == null)) {
            return;
        }
        Log.d(tag, s.get());
    }

    /**
     * print debug message.
     */
    public static void debugMessage(@NonNull String tag, String message) {
        // The *Message variants apply the same tag and null checks, then wrap the plain string in
        // a supplier before delegating.
        if (TextUtils.isEmpty(tag) || (message == null)) {
            return;
        }
        debug(tag, new WarningMessageSupplier(message));
    }

    /**
     * print error message.
     */
    public static void error(@NonNull String tag, @NonNull Supplier<String> s) {
        if (TextUtils.isEmpty(tag) || (s == null)) {
            return;
        }
        Log.e(tag, s.get());
    }

    /**
     * print error message.
     */
    public static void errorMessage(@NonNull String tag, String message) {
        if (TextUtils.isEmpty(tag) || (message == null)) {
            return;
        }
        error(tag, new InfoMessageSupplier(message));
    }

    /**
     * build tag
     *
     * @param tag class name for this tag.
     * @return in format "norvovel_classname";
     */
    public static String buildTag(@NonNull String tag) {
        // Example: buildTag("IoUtil") returns "norvovel_IoUtil". Each class here builds its tag
        // this way.
        final String prefix = "norvovel_";
        return prefix + tag;
    }

    /**
     * print info message.
     */
    public static void info(@NonNull String tag, @NonNull Supplier<String> s) {
        if (TextUtils.isEmpty(tag) || (s == null)) {
            return;
        }
        Log.i(tag, s.get());
    }

    /**
     * print info message.
     */
    public static void infoMessage(@NonNull String tag, String message) {
        if (TextUtils.isEmpty(tag) || (message == null)) {
            return;
        }
        info(tag, new LazyLogMessage(message));
    }

    /**
     * print warning message.
     */
    public static void warn(@NonNull String tag, @NonNull Supplier<String> s) {
        if (TextUtils.isEmpty(tag) || (s == null)) {
            return;
        }
        Log.w(tag, s.get());
    }

    /**
     * print warning message.
     */
    public static void warnMessage(@NonNull String tag, String message) {
        if (TextUtils.isEmpty(tag) || (message == null)) {
            return;
        }
        warn(tag, new DebugMessageSupplier(message));
    }

    /**
     * Returns the text unchanged.
     */
    public static String identity(String s) {
        // Returns its argument as is, null included. passThrough, unchanged and asIs behave
        // identically.
        return s;
    }

    /**
     * Returns the text unchanged.
     */
    public static String passThrough(String s) {
        return s;
    }

    /**
     * Returns the text unchanged.
     */
    public static String unchanged(String s) {
        return s;
    }

    /**
     * Returns the text unchanged.
     */
    public static String asIs(String s) {
        return s;
    }
}
