package app.norvovel.reconnect;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import app.device.callback.DeviceScanCallback;
import app.scan.BluetoothDeviceManager;
import app.scan.VrSdkApi;
import app.util.LogUtil;

/**
 * Background reconnect of the active controller. After a failed connection in the VR environment
 * a BLE scan (about 15 s) looks for the controller, and once it shows up it is connected again.
 */
public class VrReconnectController {
    public static final String TAG = LogUtil.buildTag("VrReconnectController");

    private static VrReconnectController instance = null;

    /**
     * Address of the controller the running scan looks for.
     */
    private volatile String targetIdentify = "";

    /**
     * True from notifyScan until the scan is finished, cancelled or has found the controller.
     * Not guarded by a lock: the scan callbacks run under BluetoothDeviceManager.LOCK.
     */
    private volatile boolean scanning = false;

    private final DeviceScanCallback scanCallback = new DeviceScanCallback() {
        @Override
        public void onDeviceFound(BluetoothDevice device) {
            if (device == null || !scanning || !targetIdentify.equalsIgnoreCase(device.getAddress())) {
                return;
            }
            String identify = targetIdentify;
            LogUtil.info(TAG, () -> "active device found, stop scan and reconnect");
            stopScan();
            VrSdkApi.getInstance().connectDevice(identify);
        }

        @Override
        public void onScanStopped() {
            LogUtil.info(TAG, () -> "reconnect scan finished");
            scanning = false;
        }

        @Override
        public void onScanError() {
            // Also reached when a screen starts its own discovery, which stops this scan first.
            LogUtil.info(TAG, () -> "reconnect scan cancelled");
            scanning = false;
        }
    };

    /**
     * Lazy creation under the class lock, so concurrent first calls build only one instance.
     *
     * @return the controller
     */
    public static VrReconnectController getInstance() {
        synchronized (VrReconnectController.class) {
            if (instance == null) {
                instance = new VrReconnectController();
            }
            return instance;
        }
    }

    /**
     * Starts the background scan for the active controller (the used device marked active). A scan
     * that is already running is kept.
     */
    public void notifyScan() {
        VrSdkApi sdkApi = VrSdkApi.getInstance();
        int activeIndex = sdkApi.getActiveDeviceIndex();
        if (activeIndex == -1) {
            LogUtil.warn(TAG, () -> "notifyScan, no active device");
            return;
        }
        String identify = sdkApi.deviceInfoList.get(activeIndex).getDeviceIdentify();
        if (TextUtils.isEmpty(identify)) {
            LogUtil.warn(TAG, () -> "notifyScan, active device identify is empty");
            return;
        }
        if (scanning) {
            LogUtil.info(TAG, () -> "notifyScan, reconnect scan is running");
            return;
        }

        LogUtil.info(TAG, () -> "notifyScan, start reconnect scan");
        targetIdentify = identify;
        scanning = true;
        BluetoothDeviceManager.getInstance().postDiscoverCallback(scanCallback);
    }

    /**
     * Stops the background scan, if one is running.
     */
    public void notifyStopScan() {
        if (!scanning) {
            LogUtil.info(TAG, () -> "notifyStopScan, no reconnect scan running");
            return;
        }
        LogUtil.info(TAG, () -> "notifyStopScan, stop reconnect scan");
        stopScan();
    }

    private void stopScan() {
        scanning = false;
        BluetoothDeviceManager.getInstance().cancelBluetoothDeviceDiscovery();
    }
}
