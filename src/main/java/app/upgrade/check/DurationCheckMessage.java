package app.upgrade.check;

import android.text.TextUtils;

import report.msg.ReportMessage;

/**
 * 版本检查数据上报中：
 * 耗时信息+版本检查结果上报
 *
 */
public class DurationCheckMessage extends ReportMessage {
    /**
     * 版本检查结果信息，新版本信息，耗时信息
     *
     * @param status     版本检查结果
     * @param newVersion 新版本信息
     * @param duration   耗时信息
     */
    public DurationCheckMessage(int status, String newVersion, long duration) {
        super(17, 1);
        addJsonElement("status", status);
        addJsonElement("newVersion", TextUtils.isEmpty(newVersion) ? "" : newVersion);
        // Duration is added as given, with no unit conversion or range check; newVersion falls
        // back to an empty string.
        addJsonElement("duration", duration);
    }
}
