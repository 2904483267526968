/*
 * Builds a report message with the upgrade result and the newest version under "status" and
 * "newVersion".
 */
package app.upgrade.notify;

import android.text.TextUtils;

import report.msg.ReportMessage;

/**
 * 版本更新数据上报中：
 * 升级结果及最新版本信息上报
 *
 */
public class StatusVersionUpdateMessage extends ReportMessage {
    /**
     * 升级结果及新版本信息
     *
     * @param status     升级结果
     * @param newVersion 新版本信息
     */
    public StatusVersionUpdateMessage(int status, String newVersion) {
        super(20, 1);
        addJsonElement("status", status);
        // Null or empty versions are sent as "" so the key is always present.
        addJsonElement("newVersion", TextUtils.isEmpty(newVersion) ? "" : newVersion);
    }
}
