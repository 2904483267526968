/*
 * Applies protection policies to files through the dispatcher that FileProtectManager builds.
 * initProtectPolicyOfExistingFiles labels every file FileUtil lists for each configured risk
 * level, and applyPolicy passes one file's policy straight through.
 */
package app.fileprotect;

import android.content.Context;

import app.util.FileUtil;
import app.util.LogUtil;

import java.util.List;

/**
 * 文件保护工具类。
 */
public class FileProtectUtil {
    /**
     * 标签。
     */
    private static final String TAG = LogUtil.buildTag("FileProtectUtil");

    /**
     * 文件风险级别。
     */
    private static final int[] LEVELS = new int[]{1};

    /**
     * 文件密级标签。
     */
    private static final String[] LABELS = new String[]{"S2"};

    /**
     * 加密标志。
     */
    private static final int[] FLAGS = new int[]{0};

    /**
     * 初始化存量文件的保护策略。
     *
     * @param context 上下文
     */
    public static void initProtectPolicyOfExistingFiles(Context context) {
        LogUtil.infoMessage(TAG, "init protect policy of existing files");

        // 按风险等级，给文件打标签
        for (int idx = 0; idx < LEVELS.length; idx++) {
            List<String> filePathList = FileUtil.getFilePathList(context, LEVELS[idx]);
            for (String item : filePathList) {
                // Each file gets a new FilePolicyInfo, because the risk-level strategy may change
                // the flag during dispatch.
                FilePolicyInfo filePolicyInfo = new FilePolicyInfo("SecurityLevel",
                        LABELS[idx], FLAGS[idx]);
                FileProtectManager.getDispatcher().dispatch(context, item, filePolicyInfo);
            }
        }
    }

    /**
     * 应用保护策略。
     *
     * @param context 上下文
     * @param filePath 文件路径
     * @param filePolicyInfo 文件保护策略信息
     */
    public static void applyPolicy(Context context, String filePath, FilePolicyInfo filePolicyInfo) {
        FileProtectManager.getDispatcher().dispatch(context, filePath, filePolicyInfo);
    }
}
