package app.norvovel.connection;

import app.vr.BtSwitchStateListener;

import com.huawei.norvovel.datatype.DeviceInfo;

/**
 * Request that was made while the device service was not bound. VrConnectionManager runs it once
 * the service is connected, through the method that matches the request code.
 */
public interface ConnectionCallback {
    /**
     * Request code 1: disconnect the connected controller.
     */
    void onDisconnectDevice();

    /**
     * Request code 0: connect a controller.
     *
     * @param deviceInfo the controller to connect
     */
    void onConnectDevice(DeviceInfo deviceInfo);

    /**
     * Request code 2: turn Bluetooth on.
     *
     * @param listener gets the switch states
     */
    void onEnableBluetoothSwitch(BtSwitchStateListener listener);
}
