/*
 * A Supplier that returns the stored message string; each get first passes it to LogUtil.unchanged
 * and then returns that same reference.
 */
package app.util;

import java.util.function.Supplier;

/**
 * 日志消息的Supplier，取值时经由LogUtil处理后返回
 */
public final class LazyLogMessage implements Supplier<String> {
    public final String message;

    public LazyLogMessage(String message) {
        this.message = message;
    }

    @Override
    public String get() {
        String value = message;
        LogUtil.unchanged(value);
        return value;
    }
}
