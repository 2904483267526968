/*
 * Supplier that returns the message given at construction, after first passing it to LogUtil.asIs.
 */
package app.util;

import java.util.function.Supplier;

/**
 * 提供日志信息的 Supplier，返回构造时传入的参数。
 */
public final class DebugMessageSupplier implements Supplier<String> {
    private final String message;

    public DebugMessageSupplier(String message) {
        this.message = message;
    }

    @Override
    public final String get() {
        LogUtil.asIs(message);
        return message;
    }
}
