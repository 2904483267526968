/*
 * A report backend that sends events through the HiView API. It adds a fixed base to every event
 * id and converts some value types before storing them in the JSON payload. Both send paths attach
 * app information from the context. They also catch NoExtAPIException and log it, so a missing
 * platform API never reaches the caller.
 */
package report.backend;

import android.content.Context;
import android.text.TextUtils;

import app.util.LogUtil;

import com.huawei.android.app.HiEventEx;
import com.huawei.android.app.HiViewEx;
import com.huawei.android.util.NoExtAPIException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HiViewReporter
 */
public class HiViewReporter extends ReportBackend {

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
        if (jsonObject == null || TextUtils.isEmpty(name)) {
            LogUtil.warn("HiViewReporter", () -> "addReportElement, param invalid");
            return;
        }
        // Booleans are stored as numbers: true becomes 1 and false becomes 0.
        if (value instanceof Boolean) {
            jsonObject.put(name, ((Boolean) value) ? 1 : 0);
            return;
        }
        // Longs are stored as decimal strings, so a duration of 3500L becomes "3500"; durations
        // from the report classes arrive here boxed as Long.
        if (value instanceof Long) {
            jsonObject.put(name, String.valueOf(value));
            return;
        }
        // Every other type, such as Integer or String, is stored unchanged.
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
        if (context == null) {
            LogUtil.warn("HiViewReporter", () -> "reportEventId, context is null");
            return;
        }
        try {
            // reportJson adds the same base, so a given event id maps to the same HiView id on
            // both paths.
            HiEventEx hiEvent = new HiEventEx(990954000 + eventId);
            HiEventEx hiEventEx = hiEvent.putAppInfo(context);
            HiViewEx.report(hiEventEx);
        } catch (NoExtAPIException e) {
            LogUtil.warn("HiViewReporter", () -> "reportEventId exception, event id = "
                    + eventId + ", msg = " + e.getMessage());
        }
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
        if (context == null || json == null) {
            LogUtil.warn("HiViewReporter", () -> "reportJson, param invalid");
            return;
        }
        try {
            // The payload is used exactly as built by addReportElement, including its converted
            // Boolean and Long values.
            HiEventEx hiEvent = HiViewEx.byJson(eventId + 990954000, json);
            HiEventEx hiEventEx = hiEvent.putAppInfo(context);
            HiViewEx.report(hiEventEx);
        } catch (NoExtAPIException e) {
            LogUtil.warn("HiViewReporter", () -> "reportJson exception, event id = "
                    + eventId + ", msg = " + e.getMessage());
        }
    }
}
