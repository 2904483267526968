/*
 * Receives each device found during a scan, and the scan's stop or error.
 */
package app.device.callback;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanCallback {
    void onDeviceFound(BluetoothDevice device);

    void onScanStopped();

    void onScanError();
}
