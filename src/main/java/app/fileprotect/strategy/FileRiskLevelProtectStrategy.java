/*
 * Protects a file by writing a security label through HwSfpPolicyManager. applyPolicy checks the
 * common parameters, forces the flag to 0 for any label other than S3, and hands off to
 * applyLabelPolicy. That method reads the file's current label and flag and writes only when
 * either differs.
 */
package app.fileprotect.strategy;

import android.content.Context;
import android.text.TextUtils;

import app.fileprotect.FilePolicyInfo;
import app.util.LogUtil;

import com.huawei.android.util.NoExtAPIException;
import com.huawei.fileprotect.HwSfpPolicyManager;

/**
 * 风险级别文件保护策略
 */
public class FileRiskLevelProtectStrategy extends FileProtectStrategy {
    /**
     * 标签
     */
    private static final String TAG3 = LogUtil.buildTag("FileRiskLevelProtectStrategy");

    @Override
    public void applyPolicy(Context context, String filePath, FilePolicyInfo filePolicyInfo) {
        if (!isPolicyValid(context, filePath, filePolicyInfo)) {
            return;
        }

        // 对于非S3密级文件，策略中的flags置为0
        String labelValue = filePolicyInfo.getLabelValue();
        // This changes the caller's FilePolicyInfo. Example: label S2 with flag 1 leaves with flag
        // 0, while label S3 keeps its flag. A null label skips this step and is then rejected by
        // applyLabelPolicy.
        if (labelValue != null && !labelValue.equals("S3")) {
            filePolicyInfo.setFlag(0);
        }

        applyLabelPolicy(context, filePath, filePolicyInfo);
    }

    /**
     * 应用标签策略。
     *
     * @param context 上下文
     * @param filePath 文件路径
     * @param filePolicyInfo 文件保护策略信息
     */
    private void applyLabelPolicy(Context context, String filePath, FilePolicyInfo filePolicyInfo) {
        String labelName = filePolicyInfo.getLabelName();
        String labelValue = filePolicyInfo.getLabelValue();
        if (TextUtils.isEmpty(labelName) || TextUtils.isEmpty(labelValue)) {
            LogUtil.warnMessage(TAG3, "setFileLabelPolicy, policy info invalid");
            return;
        }

        try {
            final String validMsg = "setFileLabelPolicy, already set, no need reset";
            String queryLabelValue = HwSfpPolicyManager.getDefault().getLabel(context, filePath, labelName);
            int queryFlag = HwSfpPolicyManager.getDefault().getFlag(context, filePath, labelName);
            int flag = filePolicyInfo.getFlag();
            // The write is skipped when both already match, for example a file labelled S2 with
            // flag 0 that is asked for S2 and flag 0.
            if (queryLabelValue != null && queryLabelValue.equals(labelValue) && queryFlag == flag) {
                LogUtil.debugMessage(TAG3, validMsg);
                return;
            }

            int failCode = HwSfpPolicyManager.getDefault().setLabel(context, filePath, labelName, labelValue, flag);
            // A non-zero result is only logged; the method returns normally either way.
            if (failCode != 0) {
                LogUtil.warnMessage(TAG3, "setFileLabelPolicy fail, failCode = " + failCode);
            }
        } catch (NoExtAPIException | IllegalArgumentException | IllegalStateException | NoSuchMethodError exception) {
            // These errors, including a method missing at runtime, are swallowed after logging.
            LogUtil.warnMessage(TAG3, "setFileLabelPolicy exception, filePolicyInfo = " + filePolicyInfo);
        }
    }
}
