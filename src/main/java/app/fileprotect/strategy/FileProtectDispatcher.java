package app.fileprotect.strategy;

import android.content.Context;

import app.fileprotect.FilePolicyInfo;

/**
 * 文件保护调度器。
 */
public class FileProtectDispatcher {
    /**
     * 文件保护策略。
     */
    private FileProtectStrategy strategy;

    /**
     * 文件保护调度器构造函数。
     *
     * @param strategy 保护策略
     */
    public FileProtectDispatcher(FileProtectStrategy strategy) {
        // The strategy is fixed for the dispatcher's lifetime.
        this.strategy = strategy;
    }

    /**
     * 调度操作。
     *
     * @param context 上下文
     * @param filePath 文件路径
     * @param filePolicyInfo 文件保护策略信息
     */
    public void dispatch(Context context, String filePath, FilePolicyInfo filePolicyInfo) {
        // With a null strategy dispatch does nothing; getDispatcher always supplies one.
        if (strategy != null) {
            strategy.applyPolicy(context, filePath, filePolicyInfo);
        }
    }
}
