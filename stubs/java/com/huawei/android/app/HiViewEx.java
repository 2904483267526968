// Stand-in for the phone maker's framework extras (com.huawei.android.app.HiViewEx): the client of
// the system's HiView event log. Here the event log is the Android log under the tag "HiView".
package com.huawei.android.app;

import android.util.Log;

import com.huawei.android.os.BuildEx;
import com.huawei.android.util.NoExtAPIException;

import org.json.JSONObject;

/**
 * Reports events to the system event log.
 */
public class HiViewEx {
    /**
     * Log tag of the event log.
     */
    public static final String TAG = "HiView";

    /**
     * First maker SDK level that has the event log.
     */
    private static final int MIN_SDK = 25;

    private HiViewEx() {
    }

    /**
     * Builds an event from a JSON object of parameters.
     *
     * @param eventId HiView event id
     * @param json event parameters
     * @return the event
     */
    public static HiEventEx byJson(int eventId, JSONObject json) {
        HiEventEx event = new HiEventEx(eventId);
        if (json != null) {
            event.putAll(json);
        }
        return event;
    }

    /**
     * Writes an event to the event log.
     *
     * @param event the event
     * @throws NoExtAPIException when the system has no event log
     */
    public static void report(HiEventEx event) {
        if (BuildEx.VERSION.EMUI_SDK_INT < MIN_SDK) {
            throw new NoExtAPIException("HiView is not available, maker SDK level "
                    + BuildEx.VERSION.EMUI_SDK_INT);
        }
        if (event == null) {
            return;
        }
        Log.i(TAG, event.toLogLine());
    }
}
