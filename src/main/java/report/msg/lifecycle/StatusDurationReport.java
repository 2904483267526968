/*
 * Message for event id 10 in JSON mode, carrying a status and a duration;
 * ReportManager.reportStatusDuration creates it for type 10.
 */
package report.msg.lifecycle;

import report.msg.ReportMessage;

/**
 * StatusDurationReport
 */
public class StatusDurationReport extends ReportMessage {
    private static final int eventId = 10;

    /**
     * StatusDurationReport
     *
     * @param status status
     * @param duration duration
     */
    public StatusDurationReport(int status, long duration) {
        super(eventId, 1);
        addJsonElement("status", status);
        // A long duration, so the HiView backend stores it as a string.
        addJsonElement("duration", duration);
    }
}
