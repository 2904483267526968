/*
 * Carries a context and a report so that OtaReportUtil.doReport runs on a pool thread instead of
 * the caller's; it checks both for null again before delegating.
 */
package ota.report;

import android.content.Context;

import app.util.LogUtil;

/**
 * 上报上下文任务
 *
 */
public class ReportTask implements Runnable {

    private static final String TAG = "ota_OtaReportThread";

    public Context context;
    public OtaReportInfo reportInfo;

    public ReportTask(Context context, OtaReportInfo reportInfo) {
        this.context = context;
        this.reportInfo = reportInfo;
    }

    @Override
    public void run() {
        if (context == null || reportInfo == null) {
            LogUtil.warn(TAG, () -> "report, param invalid");
            return;
        }

        // 执行具体的上报逻辑
        OtaReportUtil.doReport(context, reportInfo);
    }
}
