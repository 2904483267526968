package report.backend;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReportBackend
 */
public abstract class ReportBackend {
    /**
     * addReportElement
     *
     * @param jsonObject jsonObject
     * @param name name
     * @param element element
     * @param <T> T
     * @throws JSONException exception
     */
    public abstract <T> void addReportElement(JSONObject jsonObject, String name, T element)
            throws JSONException;

    /**
     * reportEventId
     *
     * @param context context
     * @param eventId eventId
     */
    public abstract void reportEventId(Context context, int eventId);

    /**
     * reportJson
     *
     * @param context context
     * @param eventId eventId
     * @param jsonObject jsonObject
     */
    public abstract void reportJson(Context context, int eventId, JSONObject jsonObject);
}
