/*
 * Base class for telemetry messages. Subclasses fill a JSON payload through addJsonElement in
 * their constructors, and report later sends it. Each message gets its own backend from
 * ReporterFactory. Mode 1 sends the payload with the event id, mode 2 sends only the id, and any
 * other mode sends nothing.
 */
package report.msg;

import android.content.Context;
import android.text.TextUtils;

import report.backend.ReportBackend;
import report.backend.ReporterFactory;
import app.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReportMessage
 */
public class ReportMessage {

    public static final String TAG = LogUtil.buildTag("BaseReportMsg");

    public int eventId = 0;

    public int reportMode = 0;

    public JSONObject payload = new JSONObject();

    /**
     * Field initializers run before any subclass constructor body, so the backend already exists
     * when subclasses call addJsonElement.
     */
    public ReportBackend backend = ReporterFactory.create();

    /**
     * ReportMessage
     *
     * @param eventId eventId
     * @param reportMode reportMode
     */
    public ReportMessage(int eventId, int reportMode) {
        this.eventId = eventId;
        this.reportMode = reportMode;
    }

    /**
     * addJsonElement
     *
     * @param name name
     * @param value value
     * @param <T> T
     */
    public <T> void addJsonElement(String name, T value) {
        if (TextUtils.isEmpty(name)) {
            LogUtil.warn(TAG, () -> "addJsonElement, param invalid");
            return;
        }
        try {
            // The backend decides how each value is stored; on a JSONException the element is
            // dropped and logged, and later elements are still added.
            backend.addReportElement(payload, name, value);
        } catch (JSONException e) {
            LogUtil.warn(TAG, () -> "addJsonElement failed, msg = " + e.getMessage());
        }
    }

    /**
     * report
     *
     * @param context context
     */
    public void report(Context context) {
        if (context == null) {
            LogUtil.warn(TAG, () -> "report, context is null");
            return;
        }
        // A null context stops both modes before any backend call.
        if (reportMode == 1) {
            backend.reportJson(context, eventId, payload);
            return;
        }

        if (reportMode == 2) {
            backend.reportEventId(context, eventId);
        }
    }
}
