/*
 * Chooses how files are protected. The BuildEx SDK level, read once at class load, selects
 * label-based risk-level protection at 25 or above and encryption policies below that.
 * getDispatcher wraps a new strategy in a new dispatcher on every call.
 */
package app.fileprotect;

import app.fileprotect.strategy.FileEncryptionProtectStrategy;
import app.fileprotect.strategy.FileProtectDispatcher;
import app.fileprotect.strategy.FileProtectStrategy;
import app.fileprotect.strategy.FileRiskLevelProtectStrategy;

import com.huawei.android.os.BuildEx;

/**
 * 文件保护管理类
 */
public class FileProtectManager {
    /**
     * EMUI SDK版本是否不低于25
     */
    private static final boolean IS_EMUI_SDK_25_PLUS = BuildEx.VERSION.EMUI_SDK_INT >= 25;

    /**
     * 获取文件保护策略分发器。
     *
     * @return FileProtectDispatcher 文件保护策略分发器
     */
    public static FileProtectDispatcher getDispatcher() {
        FileProtectStrategy strategy;
        if (IS_EMUI_SDK_25_PLUS) {
            strategy = new FileRiskLevelProtectStrategy();
        } else {
            strategy = new FileEncryptionProtectStrategy();
        }

        return new FileProtectDispatcher(strategy);
    }
}
