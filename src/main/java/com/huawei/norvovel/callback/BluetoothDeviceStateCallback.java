package com.huawei.norvovel.callback;

import com.huawei.norvovel.datatype.DeviceInfo;

/**
 * Callback for device state
 *
 */
public interface BluetoothDeviceStateCallback {
    /**
     * Callback when device connection state is changed
     *
     * @param deviceInfo device info
     * @param deviceState device state
     */
    void onDeviceConnectionStateChanged(DeviceInfo deviceInfo, int deviceState);

    /**
     * Callback when data is received
     *
     * @param deviceInfo device info
     * @param commandId received command id
     * @param payload received payload data
     * @param payloadLength payload data length
     */
    void onDataReceived(DeviceInfo deviceInfo, int commandId, byte[] payload, int payloadLength);
}
