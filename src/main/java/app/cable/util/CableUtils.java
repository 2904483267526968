package app.cable.util;

import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.util.LogUtil;

public class CableUtils {
    /**
     * Example: "Foo" becomes "C2C_Foo". generateCommonTag then passes this through
     * LogUtil.buildTag.
     */
    public static String buildTag(String tag) {
        return "C2C_" + tag;
    }

    /**
     * generateCommonTag
     *
     * @param tag tag
     * @return common tag
     */
    public static @NonNull String generateCommonTag(@NonNull String tag) {
        // A null or empty tag gets the package name instead of a prefixed tag.
        if (TextUtils.isEmpty(tag)) {
            LogUtil.warnMessage(tag, "generateCommonTag param is null or empty");
            return "com.huawei.norvovel";
        }
        return LogUtil.buildTag(buildTag(tag));
    }

    /**
     * send message
     *
     * @param handler handler
     * @param what what
     * @param tag tag
     */
    public static void sendMessage(final Handler handler, int what, final String tag) {
        if (handler == null) {
            LogUtil.warnMessage(tag, "CableUsbManager sendMessage handler is not init");
            return;
        }
        handler.sendMessage(handler.obtainMessage(what));
    }

    /**
     * send message with parameter
     *
     * @param handler handler
     * @param what what
     * @param tag tag
     * @param errorMsg MSG
     */
    public static void sendMessageWithParam(final Handler handler, int what, final String tag,
        Object errorMsg) {
        // A null payload also drops the message, so nothing is sent.
        if (handler == null || errorMsg == null) {
            LogUtil.warnMessage(tag, "CableUsbManager sendMessageWithParam handler is not init");
            return;
        }
        handler.sendMessage(handler.obtainMessage(what, errorMsg));
    }
}
