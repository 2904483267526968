/*
 * Builds a report message pairing the device's current version with the newest version for
 * version-check reporting.
 */
package app.upgrade.check;

import android.text.TextUtils;

import report.msg.ReportMessage;

/**
 * 版本检查数据上报中：
 * 设备版本信息和设备最新版本信息上报
 *
 */
public class VersionCheckMessage extends ReportMessage {
    /**
     * 当前版本、新版本的版本信息
     *
     * @param curVersion 当前版本信息
     * @param newVersion 新版本信息
     */
    public VersionCheckMessage(String curVersion, String newVersion) {
        super(15, 1);
        // Null or empty values become "", so both keys are always present in the JSON.
        addJsonElement("curVersion", TextUtils.isEmpty(curVersion) ? "" : curVersion);
        addJsonElement("newVersion", TextUtils.isEmpty(newVersion) ? "" : newVersion);
    }
}
