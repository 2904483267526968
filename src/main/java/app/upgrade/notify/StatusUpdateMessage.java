/*
 * Builds a report message with a single "status" element holding the upgrade result code.
 */
package app.upgrade.notify;

import report.msg.ReportMessage;

/**
 * 版本更新数据上报中：
 * 升级结果上报
 *
 */
public class StatusUpdateMessage extends ReportMessage {
    /**
     * 升级结果信息
     *
     * @param status 升级结果
     */
    public StatusUpdateMessage(int status) {
        super(18, 1);
        addJsonElement("status", status);
    }
}
