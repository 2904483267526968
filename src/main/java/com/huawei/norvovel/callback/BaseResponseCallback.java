package com.huawei.norvovel.callback;

/**
 * Common response callback
 *
 */
public interface BaseResponseCallback {
    /**
     * Command callback
     *
     * @param command command
     * @param object callback object
     */
    void onResponse(int command, Object object);
}
