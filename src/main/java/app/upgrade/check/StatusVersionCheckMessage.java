/*
 * Builds a report message with the version-check status and the newest version under "status" and
 * "newVersion".
 */
package app.upgrade.check;

import android.text.TextUtils;

import report.msg.ReportMessage;

/**
 * 版本检查数据上报中：
 * 版本检查结果及最新版本信息上报
 *
 */
public class StatusVersionCheckMessage extends ReportMessage {
    /**
     * 版本检查结果信息及最新版本信息
     *
     * @param status     版本检查结果
     * @param newVersion 新版本信息
     */
    public StatusVersionCheckMessage(int status, String newVersion) {
        super(16, 1);
        addJsonElement("status", status);
        // Null or empty versions are sent as "" so the key is always present.
        addJsonElement("newVersion", TextUtils.isEmpty(newVersion) ? "" : newVersion);
    }
}
