/*
 * Tracks at most one pending cable operation, stored as a numeric type plus a start timestamp, and
 * sends telemetry messages about cable checks, downloads and upgrades. setOperationType records
 * the type and starts the clock. Each gated report method sends only when the stored type matches
 * its own code (10, 20, 30 or 31, 40, 41, 42), adds the elapsed time where its message needs it,
 * and then resets. A second call for the same type therefore sends nothing until setOperationType
 * runs again. The remaining methods build a message and send it straight away, without reading or
 * changing the stored state. getInstance gives one shared instance, but the public constructor can
 * still create separate instances with their own state.
 */
package report;

import android.content.Context;

import app.upgrade.check.DurationCheckMessage;
import app.upgrade.check.StatusCheckMessage;
import app.upgrade.check.StatusVersionCheckMessage;
import app.upgrade.check.VersionCheckMessage;
import app.upgrade.notify.DurationUpdateMessage;
import app.upgrade.notify.StatusUpdateMessage;
import app.upgrade.notify.StatusVersionUpdateMessage;
import app.upgrade.notify.VersionUpdateMessage;
import report.msg.lifecycle.StatusDurationReport;
import report.msg.lifecycle.TypedDurationReport;
import report.msg.operation.OperationReport;
import app.util.LogUtil;

/**
 * ReportManager
 */
public class ReportManager {

    public static final String logTag = LogUtil.buildTag("ReportManager");

    /**
     * 0 means no operation is pending; none of the gated report methods match it.
     */
    public int operationType = 0;

    /**
     * -1 means the clock has not started, and getElapsedTime then reports 0.
     */
    public long startTime = -1;

    public ReportManager() {
        reset();
    }

    /**
     * getInstance
     *
     * @return ReportManager
     */
    public static ReportManager getInstance() {
        return InstanceHolder.getInstance();
    }

    private String buildLogMessage() {
        return "setOperationType, type = " + operationType;
    }

    public final int getOperationType() {
        return operationType;
    }

    /**
     * The single gate used by reportEventWithDuration, so types 30 and 31 share one report path.
     */
    public final boolean isType30Or31() {
        return isType30() || isType31();
    }

    public final boolean isType40() {
        return getOperationType() == 40;
    }

    public final boolean isType41() {
        return getOperationType() == 41;
    }

    public final boolean isType30() {
        return getOperationType() == 30;
    }

    public final boolean isType20() {
        return getOperationType() == 20;
    }

    public final boolean isType10() {
        return getOperationType() == 10;
    }

    public final boolean isType31() {
        return getOperationType() == 31;
    }

    public final boolean isType42() {
        return getOperationType() == 42;
    }

    public final long getElapsedTime() {
        // Before setOperationType, or after reset, startTime is -1 and the result is 0. If the
        // start was at 1000 ms and the time is now 4500 ms, the result is 3500. The value comes
        // from the wall clock, so a clock change during an operation shifts it.
        if (startTime < 0) {
            return 0;
        }
        return System.currentTimeMillis() - startTime;
    }

    public final void reset() {
        operationType = 0;
        startTime = -1;
    }

    /**
     * set operation type
     *
     * @param type type
     */
    public void setOperationType(int type) {
        // Overwrites any pending type and restarts the clock, so after two calls only the latest
        // type and its start time remain.
        operationType = type;
        startTime = System.currentTimeMillis();
        LogUtil.info(logTag, () -> buildLogMessage());
    }

    /**
     * report StatusUpdateMessage
     *
     * @param context context
     * @param checkStatus checkStatus
     */
    public void reportCableCheck(Context context , int checkStatus) {
        // This method and the other three below that take explicit values send unconditionally,
        // and the stored type and timer are left untouched.
        LogUtil.infoMessage(logTag, "tryReportCableCheckEvent checkStatus = " + checkStatus);
        StatusUpdateMessage msg = new StatusUpdateMessage(checkStatus);
        msg.report(context);
    }

    /**
     * reportCableDownload
     *
     * @param context context
     * @param downloadStatus downloadStatus
     * @param newVersion newVersion
     */
    public void reportCableDownload(Context context, int downloadStatus, String newVersion) {
        LogUtil.infoMessage(logTag, "tryReportCableDownloadEvent downloadStatus = " +
                downloadStatus + ", newVersion = " + newVersion);
        StatusVersionUpdateMessage msg = new StatusVersionUpdateMessage(downloadStatus, newVersion);
        msg.report(context);
    }

    /**
     * reportCableNewVersion
     *
     * @param context context
     * @param curVersion curVersion
     * @param newVersion newVersion
     */
    public void reportCableNewVersion(Context context, String curVersion, String newVersion) {
        LogUtil.infoMessage(logTag, "tryReportCableNewVersionEvent curVersion = " + curVersion +
                ", newVersion = " + newVersion);
        VersionUpdateMessage msg = new VersionUpdateMessage(curVersion, newVersion);
        msg.report(context);
    }

    /**
     * reportCableUpgrade
     *
     * @param context context
     * @param upgradeStatus upgradeStatus
     * @param newVersion newVersion
     * @param elapsedTime elapsedTime
     */
    public void reportCableUpgrade(Context context, int upgradeStatus, String newVersion, long elapsedTime) {
        LogUtil.infoMessage(logTag, "tryReportCableUpgradeEvent upgradeStatus = " + upgradeStatus
                + ", newVersion = " + newVersion + ", duration = " + elapsedTime);
        // Here the duration comes from the caller and is not taken from getElapsedTime.
        DurationUpdateMessage msg = new DurationUpdateMessage(upgradeStatus, newVersion, elapsedTime);
        msg.report(context);
    }

    /**
     * report EventWithDuration
     *
     * @param context context
     * @param type type
     * @param eventStatus eventStatus
     */
    public void reportEventWithDuration(
            Context context, int type, int eventStatus) {
        // The stored type only decides whether anything is sent; the report carries the caller's
        // type argument, which can differ from the stored 30 or 31.
        if (isType30Or31()) {
            OperationReport report = new OperationReport(
                    eventStatus, type, getElapsedTime());
            report.report(context);
            // Clearing the state after sending stops a repeated call from reporting the same
            // operation twice.
            reset();
        }
    }

    /**
     * report TypedDuration
     *
     * @param context context
     * @param eventStatus eventStatus
     */
    public void reportTypedDuration(Context context, int eventStatus) {
        if (isType20()) {
            // The type field is always 1 for this report, whatever the caller's operation was.
            TypedDurationReport report = new TypedDurationReport(
                    eventStatus, 1, getElapsedTime());
            report.report(context);
            reset();
        }
    }

    /**
     * report CableVersionChange
     *
     * @param context context
     * @param curVersion curVersion
     * @param finalVersion finalVersion
     */
    public void reportCableVersionChange(Context context, String curVersion, String finalVersion) {
        // Not gated by the stored type, and it does not reset the state.
        VersionCheckMessage msg = new VersionCheckMessage(
                curVersion, finalVersion);
        msg.report(context);
    }

    /**
     * report CableStatus
     *
     * @param context context
     * @param eventStatus eventStatus
     */
    public void reportCableStatus(Context context, int eventStatus) {
        // Sends only a status, with no duration, even though the timer was running since
        // setOperationType(40).
        if (isType40()) {
            StatusCheckMessage msg = new StatusCheckMessage(eventStatus);
            msg.report(context);
            reset();
        }
    }

    /**
     * reportCableFailure
     *
     * @param context context
     * @param eventStatus eventStatus
     * @param finalVersion finalVersion
     */
    public void reportCableFailure(Context context, int eventStatus, String finalVersion) {
        // Sends the status and the final version only for type 41, with no duration.
        if (isType41()) {
            StatusVersionCheckMessage msg = new StatusVersionCheckMessage(
                    eventStatus, finalVersion);
            msg.report(context);
            reset();
        }
    }

    /**
     * report CableFinish
     *
     * @param context context
     * @param eventStatus eventStatus
     * @param finalVersion finalVersion
     */
    public void reportCableFinish(Context context, int eventStatus, String finalVersion) {
        if (isType42()) {
            // Unlike the type 40 and 41 reports, this one also carries the time elapsed since
            // setOperationType(42).
            DurationCheckMessage msg = new DurationCheckMessage(
                    eventStatus, finalVersion, getElapsedTime());
            msg.report(context);
            reset();
        }
    }

    /**
     * reportStatusDuration
     *
     * @param context context
     * @param eventStatus eventStatus
     */
    public void reportStatusDuration(Context context, int eventStatus) {
        // Pairs with setOperationType(10); the report carries the status and the elapsed time.
        if (isType10()) {
            StatusDurationReport report = new StatusDurationReport(
                    eventStatus, getElapsedTime());
            report.report(context);
            reset();
        }
    }

    /**
     * InstanceHolder
     */
    public static class InstanceHolder {
        /**
         * Created when InstanceHolder is first used; JVM class initialization runs it once, so
         * every getInstance call returns the same object.
         */
        public static final ReportManager instance = new ReportManager();

        /**
         * getInstance
         *
         * @return ReportManager
         */
        public static ReportManager getInstance() {
            return instance;
        }
    }
}
