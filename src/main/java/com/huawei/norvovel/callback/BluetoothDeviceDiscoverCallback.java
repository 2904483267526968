package com.huawei.norvovel.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Callback for device discovery
 *
 */
public interface BluetoothDeviceDiscoverCallback {
    /**
     * Callback when device discovered.
     *
     * @param bluetoothDevice scanned device
     */
    void onDeviceDiscovered(BluetoothDevice bluetoothDevice);

    /**
     * Callback when device discovery finished
     */
    void onDeviceDiscoveryFinished();

    /**
     * Callback when device discovery canceled
     */
    void onDeviceDiscoveryCanceled();
}
