/*
 * Listener for data received from a device, per service with explicit length, and status changes.
 */
package app.device.callback;

import com.huawei.norvovel.datatype.DeviceInfo;

public interface DeviceDataCallback {
    void onDataReceived(DeviceInfo deviceInfo, int serviceId, byte[] data, int dataLength);

    void onDeviceStatusChanged(DeviceInfo deviceInfo, int newStatus);
}
