/*
 * Builds a report message with a single "status" element holding the version-check result code.
 */
package app.upgrade.check;

import report.msg.ReportMessage;

/**
 * 版本检查数据上报中：
 * 版本检查结果上报
 *
 */
public class StatusCheckMessage extends ReportMessage {
    /**
     * 版本检查结果信息
     *
     * @param status 版本检查结果
     */
    public StatusCheckMessage(int status) {
        super(14, 1);
        addJsonElement("status", status);
    }
}
