package app.upgrade.notify;

import android.text.TextUtils;

import report.msg.ReportMessage;

/**
 * 版本更新数据上报中：
 * 升级结果及升级耗时上报
 *
 */

public class DurationUpdateMessage extends ReportMessage {
    /**
     * 升级结果、新版本信息及升级耗时
     *
     * @param status     升级结果
     * @param newVersion 新版本信息
     * @param duration   升级耗时
     */
    public DurationUpdateMessage(int status, String newVersion, long duration) {
        super(21, 1);
        addJsonElement("status", status);
        addJsonElement("newVersion", TextUtils.isEmpty(newVersion) ? "" : newVersion);
        // Duration is added as given, with no unit conversion or range check; newVersion falls
        // back to an empty string.
        addJsonElement("duration", duration);
    }
}
