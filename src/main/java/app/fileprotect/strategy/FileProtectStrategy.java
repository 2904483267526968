package app.fileprotect.strategy;

import android.content.Context;
import android.text.TextUtils;

import app.fileprotect.FilePolicyInfo;
import app.util.LogUtil;

/**
 * 文件保护抽象类
 */
public abstract class FileProtectStrategy {
    /**
     * 标签
     */
    protected static final String TAG = LogUtil.buildTag("FileProtectStrategy");

    /**
     * 应用保护策略
     *
     * @param context 上下文
     * @param filePath 文件路径
     * @param filePolicyInfo 策略信息
     */
    public abstract void applyPolicy(Context context, String filePath, FilePolicyInfo filePolicyInfo);

    /**
     * 检查保护策略信息是有效的
     *
     * @param context 上下文
     * @param filePath 文件路径
     * @param filePolicyInfo 策略信息
     * @return boolean 有效返回true，无效返回false
     */
    protected boolean isPolicyValid(Context context, String filePath, FilePolicyInfo filePolicyInfo) {
        // A null context, a null or empty path, or null policy info is rejected with one warning.
        // Label name and value are not checked here. Subclasses call this first and return
        // silently on false.
        boolean isValid = context != null && !TextUtils.isEmpty(filePath) && filePolicyInfo != null;
        if (!isValid) {
            LogUtil.warnMessage(TAG, "isPolicyParamsValid, param invalid");
            return false;
        }

        return true;
    }
}
