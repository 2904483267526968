// Stand-in for the phone maker's framework extras (com.huawei.android.app.HiEventEx): one event for
// the system's HiView event log, made of an event id and key/value parameters.
package com.huawei.android.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * An event for {@link HiViewEx#report(HiEventEx)}.
 */
public class HiEventEx {
    private static final String TAG = "HiEventEx";

    private final int eventId;

    private final JSONObject params = new JSONObject();

    /**
     * Creates an event without parameters.
     *
     * @param eventId HiView event id
     */
    public HiEventEx(int eventId) {
        this.eventId = eventId;
    }

    /**
     * Adds the reporting app's package name and version to the event.
     *
     * @param context context of the reporting app
     * @return this event
     */
    public HiEventEx putAppInfo(Context context) {
        if (context == null) {
            return this;
        }
        String packageName = context.getPackageName();
        try {
            params.put("PACKAGE_NAME", packageName);
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            params.put("VERSION_NAME", info.versionName);
            params.put("VERSION_CODE", info.versionCode);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Log.w(TAG, "putAppInfo, " + e.getMessage());
        }
        return this;
    }

    /**
     * Returns the event id.
     *
     * @return event id
     */
    public int getEventId() {
        return eventId;
    }

    /**
     * Copies every top-level entry of a JSON object into the event parameters.
     *
     * @param json source entries
     */
    void putAll(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                params.put(key, json.opt(key));
            } catch (JSONException e) {
                Log.w(TAG, "putAll, " + e.getMessage());
            }
        }
    }

    /**
     * Returns the event as one JSON line, the form the event log stores.
     *
     * @return JSON text
     */
    String toLogLine() {
        JSONObject line = new JSONObject();
        try {
            line.put("eventId", eventId);
            line.put("params", params);
        } catch (JSONException e) {
            Log.w(TAG, "toLogLine, " + e.getMessage());
        }
        return line.toString();
    }
}
