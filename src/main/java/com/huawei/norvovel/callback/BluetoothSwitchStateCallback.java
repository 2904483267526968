package com.huawei.norvovel.callback;

/**
 * Callback for bluetooth switch state
 *
 */
public interface BluetoothSwitchStateCallback {
    /**
     * Callback for bluetooth switch state changed.
     *
     * @param bluetoothSwitchState bluetooth switch state
     */
    void onBluetoothSwitchStateCallBack(int bluetoothSwitchState);
}
