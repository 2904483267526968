package report.msg.lifecycle;

import report.msg.ReportMessage;

/**
 * TypedDurationReport
 */
public class TypedDurationReport extends ReportMessage {
    private static final int eventId = 11;

    /**
     * TypedDurationReport
     *
     * @param status status
     * @param type type
     * @param duration duration
     */
    public TypedDurationReport(int status, int type, long duration) {
        // Mode 1 sends the JSON payload. ReportManager always passes type 1 with the elapsed time.
        super(eventId, 1);
        addJsonElement("status", status);
        addJsonElement("type", type);
        addJsonElement("duration", duration);
    }
}
