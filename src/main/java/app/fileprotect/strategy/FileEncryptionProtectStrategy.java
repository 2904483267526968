/*
 * Protects a file with an encryption policy chosen by the policy's flag, after checking the common
 * parameters and that HwSfpPolicyManager supports it. Flag 0 selects the ECE policy and 1 the SECE
 * policy. Failures from these calls are logged and not rethrown.
 */
package app.fileprotect.strategy;

import android.content.Context;

import app.fileprotect.FilePolicyInfo;
import app.util.LogUtil;

import com.huawei.fileprotect.HwSfpPolicyManager;

import java.io.IOException;

/**
 * 文件加密保护策略
 */
public class FileEncryptionProtectStrategy extends FileProtectStrategy {
    /**
     * 标签
     */
    private static final String TAG2 = LogUtil.buildTag("FileEncryptionProtectStrategy");

    @Override
    public void applyPolicy(Context context, String filePath, FilePolicyInfo filePolicyInfo) {
        if (!isPolicyValid(context, filePath, filePolicyInfo)) {
            return;
        }

        try {
            if (!HwSfpPolicyManager.isSupportIudf()) {
                LogUtil.warnMessage(TAG2, "not support setFilePolicy");
                return;
            }

            int policyType = filePolicyInfo.getFlag();
            // Any other flag value sets no policy and logs nothing.
            if (policyType == 0) { // ECE加密保护
                HwSfpPolicyManager.getDefault().setEcePolicy(context, filePath);
            } else if (policyType == 1) { // SECE加密保护
                HwSfpPolicyManager.getDefault().setSecePolicy(context, filePath);
            }
        } catch (IllegalArgumentException | IllegalStateException | IllegalAccessException | IOException
                | NoSuchMethodError exception) {
            // Every caught failure ends here, so callers cannot tell success from failure.
            LogUtil.warnMessage(TAG2, "setFilePolicy exception, filePolicyInfo = " + filePolicyInfo);
        }
    }
}
