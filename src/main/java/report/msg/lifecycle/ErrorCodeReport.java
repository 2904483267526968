/*
 * Message for event id 12 in JSON mode, carrying one errorCode field.
 */
package report.msg.lifecycle;

import report.msg.ReportMessage;

/**
 * ErrorCodeReport
 */
public class ErrorCodeReport extends ReportMessage {
    private static final int eventId = 12;

    /**
     * ErrorCodeReport
     *
     * @param code code
     */
    public ErrorCodeReport(int code) {
        super(eventId, 1);
        addJsonElement("errorCode", code);
    }
}
