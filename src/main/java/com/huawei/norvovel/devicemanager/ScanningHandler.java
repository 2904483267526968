/*
 * Runs a device discovery through BluetoothManager and reports the outcome through
 * DeviceDiscoverCallback. The listener given to startVrDeviceDiscovery only posts messages, so
 * mHandler handles discovery and timeout events on the main thread. When a device that is not
 * already known is discovered, it is added to the scan list, discovery is cancelled, and the first
 * entry of that list goes to onConnectDiscoveredDevice. A timeout calls onDiscoverTimeout. Set the
 * callback before events arrive, because events with no callback are dropped.
 */
package com.huawei.norvovel.devicemanager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.norvovel.BluetoothManager;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.datatype.DeviceInfo;

import java.util.List;

/**
 * ScanningHandler
 */
public class ScanningHandler {
    private static final String TAG = LogUtil.generateTag("ScanningHandler");

    private DeviceDiscoverCallback mDeviceDiscoverCallback;

    /**
     * Bound to the main looper, so handleMessage and everything it calls run on the main thread,
     * whatever thread the listener fires on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int messageWhat = msg.what;
            LogUtil.i(TAG, () -> "mHandler, messageWhat = " + messageWhat);
            switch (messageWhat) {
                // 发现设备
                case 0:
                    // A discovery message whose obj is not a DeviceInfo, including null, is
                    // ignored.
                    if (msg.obj instanceof DeviceInfo) {
                        DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
                        handleDeviceDiscovered(deviceInfo);
                    }
                    break;
                // 扫描超时
                case 1:
                    handleDiscoverTimeout();
                    break;
                default:
                    LogUtil.w(TAG, () -> "handleMessage, switch default case");
                    break;
            }
        }
    };

    /**
     * start Discover Device
     */
    public void startDiscoverDevice() {
        LogUtil.i(TAG, () -> "enter startDiscoverDevice");
        int discoverType = 1;
        BluetoothManager.getInstance().startVrDeviceDiscovery(discoverType,
            new BluetoothManager.DiscoverListener() {
                @Override
                public void onDiscoverDevice(DeviceInfo deviceInfo) {
                    // what 0 marks a discovery and carries the DeviceInfo as obj, and what 1 below
                    // marks the timeout.
                    mHandler.sendMessage(mHandler.obtainMessage(0, deviceInfo));
                }

                @Override
                public void onDiscoverTimeout() {
                    mHandler.sendMessage(mHandler.obtainMessage(1));
                }
            });
    }

    private void handleDeviceDiscovered(DeviceInfo deviceInfo) {
        // Devices already in the scan list are ignored, so repeats neither cancel discovery nor
        // notify again.
        if (!BluetoothManager.getInstance().checkDeviceExist(deviceInfo)) {
            BluetoothManager.getInstance().updateScanDeviceList(deviceInfo);
            notifyConnectDiscoveredDevice();
        }
    }

    private void handleDiscoverTimeout() {
        if (mDeviceDiscoverCallback != null) {
            mDeviceDiscoverCallback.onDiscoverTimeout();
        }
    }

    private void notifyConnectDiscoveredDevice() {
        // Discovery is cancelled before the list is read, so the first new device ends the scan.
        BluetoothManager.getInstance().cancelVrDeviceDiscovery();
        List<DeviceInfo> deviceInfoList = BluetoothManager.getInstance().acquireScanningList();
        if (deviceInfoList == null) {
            LogUtil.w(TAG, () -> "notifyConnectDiscoveredDevice, deviceInfoList is null");
            return;
        }
        // Reports the entry at index 0 of the scan list, not the DeviceInfo passed to
        // handleDeviceDiscovered.
        int firstPosition = 0;
        int size = deviceInfoList.size();
        if (size == 0) {
            LogUtil.w(TAG, () -> "notifyConnectDiscoveredDevice, device list length is 0");
            return;
        }
        DeviceInfo deviceInfo = deviceInfoList.get(firstPosition);
        if (deviceInfo == null) {
            LogUtil.w(TAG, () -> "notifyConnectDiscoveredDevice, deviceInfo is null");
            return;
        }
        // Only the identify and name values are copied into a fresh DeviceInfo for the callback.
        DeviceInfo connectDeviceInfo = new DeviceInfo();
        connectDeviceInfo.setDeviceIdentify(deviceInfo.getDeviceIdentify());
        connectDeviceInfo.setDeviceName(deviceInfo.getDeviceName());
        if (mDeviceDiscoverCallback != null) {
            mDeviceDiscoverCallback.onConnectDiscoveredDevice(connectDeviceInfo);
        }
    }

    public void setDeviceDiscoverCallback(DeviceDiscoverCallback deviceDiscoverCallback) {
        this.mDeviceDiscoverCallback = deviceDiscoverCallback;
    }

    /**
     * DeviceDiscoverCallback
     */
    public interface DeviceDiscoverCallback {
        void onDiscoverTimeout();

        void onConnectDiscoveredDevice(DeviceInfo deviceInfo);
    }
}
