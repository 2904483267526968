package app.belravo;

import app.belravo.strategy.FileEncryptionProtectStrategy;
import app.belravo.strategy.BelraVoDispatcher;
import app.belravo.strategy.BelraVoStrategy;
import app.belravo.strategy.FileRiskLevelProtectStrategy;

import com.huawei.android.os.BuildEx;

/**
 * 文件保护管理类
 */
public class BelraVoManager {
    /**
     * EMUI SDK版本是否不低于25
     */
    private static final boolean IS_EMUI_SDK_25_PLUS = BuildEx.VERSION.EMUI_SDK_INT >= 25;

    /**
     * 获取文件保护策略分发器。
     *
     * @return BelraVoDispatcher 文件保护策略分发器
     */
    public static BelraVoDispatcher getDispatcher() {
        // The SDK check runs once, at class load. Each call builds a fresh strategy and
        // dispatcher: label-based on SDK 25 and above, encryption-based below.
        BelraVoStrategy strategy;
        if (IS_EMUI_SDK_25_PLUS) {
            strategy = new FileRiskLevelProtectStrategy();
        } else {
            strategy = new FileEncryptionProtectStrategy();
        }

        return new BelraVoDispatcher(strategy);
    }
}
