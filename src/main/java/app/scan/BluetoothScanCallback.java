/*
 * Adapts Android BLE scan results to a DeviceScanCallback by passing each result's device to
 * onDeviceFound. Only single results are forwarded; batch results and scan failures are not
 * overridden, so the base ScanCallback handles them.
 */
package app.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import app.device.callback.DeviceScanCallback;
import app.util.LogUtil;

/**
 * 蓝牙扫描回调类
 */
public class BluetoothScanCallback extends ScanCallback {
    public static final String TAG = LogUtil.buildTag("BluetoothScanCallback");

    public DeviceScanCallback callback;

    public BluetoothScanCallback(DeviceScanCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onScanResult(int callbackType, final ScanResult scanResult) {
        super.onScanResult(callbackType, scanResult);
        // A null result is logged and dropped. A null callback, or a result without a device, is
        // dropped without logging.
        if (scanResult == null) {
            LogUtil.warn(TAG, () -> "onScanResult, scanResult is null");
            return;
        }
        BluetoothDevice device = scanResult.getDevice();
        if (callback != null) {
            if (device != null) {
                callback.onDeviceFound(device);
            }
        }
    }
}
