package com.huawei.norvovel.callback;

/**
 * Get band version callback
 *
 */
public interface BandVersionInfoCallback {
    /**
     * Callback when get band version
     *
     * @param deviceName device name
     */
    void onResponse(String deviceName);
}
