package report.backend;

import android.content.Context;
import android.text.TextUtils;

import app.bdservice.BigDataSdk;
import app.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BigDataReporter
 */
public class BigDataReporter extends ReportBackend {

    /**
     * addReportElement
     *
     * @param jsonObject jsonObject
     * @param name name
     * @param value value
     * @param <T> T
     * @throws JSONException exception
     */
    @Override
    public <T> void addReportElement(JSONObject jsonObject, String name, T value)
            throws JSONException {
        // A null object or empty name is logged and skipped. The value is stored unconverted,
        // unlike in the HiView backend.
        if (jsonObject == null || TextUtils.isEmpty(name)) {
            LogUtil.warn("BigDataReporter", () -> "addReportElement, param invalid");
            return;
        }
        jsonObject.put(name, value);
    }

    /**
     * reportEventId
     *
     * @param context context
     * @param eventId eventId
     */
    @Override
    public void reportEventId(Context context, int eventId) {
        // A null context drops the event without logging.
        if (context == null) {
            return;
        }
        BigDataSdk.reportEvent(context, eventId);
    }

    /**
     * reportJson
     *
     * @param context context
     * @param eventId eventId
     * @param json json
     */
    @Override
    public void reportJson(Context context, int eventId, JSONObject json) {
        // Nothing is sent unless both the context and the JSON are present.
        if (context == null || json == null) {
            return;
        }
        BigDataSdk.reportJsonEvent(context, eventId, json);
    }
}
