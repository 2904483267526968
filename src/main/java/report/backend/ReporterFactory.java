/*
 * Picks the report backend: HiView when the EMUI SDK level is at least 25, otherwise BigData.
 */
package report.backend;

import com.huawei.android.os.BuildEx;

/**
 * ReporterFactory
 */
public class ReporterFactory {

    public static final boolean useHiView = BuildEx.VERSION.EMUI_SDK_INT >= 25;

    /**
     * create
     *
     * @return ReportBackend
     */
    public static ReportBackend create() {
        if (useHiView) {
            return new HiViewReporter();
        }
        return new BigDataReporter();
    }
}
