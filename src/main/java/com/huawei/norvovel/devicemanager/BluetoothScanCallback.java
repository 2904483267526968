/*
 * Adapts Android BLE scan results to BluetoothDeviceDiscoverCallback, passing the device of each
 * result on to onDeviceDiscovered.
 */
package com.huawei.norvovel.devicemanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.huawei.norvovel.callback.BluetoothDeviceDiscoverCallback;
import com.huawei.norvovel.commonutil.LogUtil;

/**
 * BluetoothScanCallback
 */
public class BluetoothScanCallback extends ScanCallback {
    private static final String TAG = LogUtil.generateTag("BluetoothScanCallback");

    private BluetoothDeviceDiscoverCallback mDiscoveryCallback;

    /**
     * The callback may be null, and results then go nowhere.
     */
    public BluetoothScanCallback(BluetoothDeviceDiscoverCallback callback) {
        this.mDiscoveryCallback = callback;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        // A null result is logged and skipped, while a null device or null callback is skipped
        // without logging.
        if (result == null) {
            LogUtil.w(TAG, () -> "onScanResult, scanResult is null");
            return;
        }

        BluetoothDevice device = result.getDevice();
        if (mDiscoveryCallback != null && device != null) {
            mDiscoveryCallback.onDeviceDiscovered(device);
        }
    }
}
