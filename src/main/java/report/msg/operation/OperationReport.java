package report.msg.operation;

import report.msg.ReportMessage;

/**
 * OperationReport
 */
public class OperationReport extends ReportMessage {
    /**
     * Inside this class eventId names this constant, hiding the inherited field.
     */
    private static final int eventId = 13;

    /**
     * OperationReport
     *
     * @param status status
     * @param type type
     * @param duration duration
     */
    public OperationReport(int status, int type, long duration) {
        super(eventId, 1);
        addJsonElement("status", status);
        addJsonElement("type", type);
        // Duration is a long, so the HiView backend sends it as a string.
        addJsonElement("duration", duration);
    }
}
