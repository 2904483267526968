/*
 * Connects bound clients to the VrSdkApi singleton. onCreate installs a listener that passes
 * controller data and connection states to the registered DeviceStateAidl client, and onDestroy
 * removes it. Most binder methods call VrSdkApi directly. Scan, Bluetooth switch and firmware
 * transfer requests instead wrap the client's callback binder in an adapter that turns backend
 * events into remote calls. Binder threads and backend callbacks share two volatile fields, the
 * client callback and the current transfer. A RemoteException from a client is logged and
 * swallowed, so a dead client does not throw into the backend.
 */
package app.vr;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.device.callback.CommandCallback;
import app.device.callback.DeviceDataCallback;
import app.device.callback.DeviceScanCallback;
import app.scan.VrSdkApi;
import app.util.ControllerCalibration;
import app.util.LogUtil;
import device.ota.OtaFileTransfer;

import com.huawei.norvovel.datatype.DataOtaParameters;
import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The app's device service. Its binder (NorvoVelService) carries the screens' requests to the
 * controller backend VrSdkApi, and reports connection states, controller data, scan results,
 * Bluetooth switch states and firmware transfer results back through the callback binders.
 * app.norvovel.connection.VrConnectionManager binds it.
 */
public class VrHandleService extends Service {
    public static final String TAG = LogUtil.buildTag("VrHandleService");

    /**
     * Client type for the used-device list: 1 keeps the addresses (2 would mask them), which the
     * screens need to connect and disconnect.
     */
    private static final int CLIENT_TYPE_APP = 1;

    /**
     * One stub instance is returned to every bind, so all clients share the same registered
     * callback and transfer.
     */
    private final DeviceServiceBinder binder = new DeviceServiceBinder();

    /**
     * Callback of the registered client; null when none.
     */
    private volatile DeviceStateAidl deviceStateCallback = null;

    /**
     * Firmware transfer in progress; null when none.
     */
    private volatile OtaFileTransfer otaFileTransfer = null;

    /**
     * Receives everything VrSdkApi reports. Replies of the controller also feed a running firmware
     * transfer, which needs the OTA replies (service 9) and the send interval (1/17).
     */
    private final DeviceDataCallback deviceDataCallback = new DeviceDataCallback() {
        @Override
        public void onDataReceived(DeviceInfo deviceInfo, int length, byte[] data, int dataType) {
            // The volatile field is read once into a local, so the null check and the call use the
            // same transfer even if another thread clears or replaces the field in between.
            OtaFileTransfer transfer = otaFileTransfer;
            // 1: normal command channel
            if (transfer != null && dataType == 1) {
                // The transfer gets the bytes first. The client still receives every packet below,
                // whatever its dataType.
                transfer.parseOtaReceivedData(data);
            }
            // This uses the same single-read pattern. With no client registered, the packet is
            // dropped here once it has reached any transfer.
            DeviceStateAidl callback = deviceStateCallback;
            if (callback == null) {
                return;
            }
            try {
                callback.sendDeviceData(deviceInfo, length, data, dataType);
            } catch (RemoteException e) {
                LogUtil.warn(TAG, () -> "sendDeviceData, RemoteException, msg = " + e.getMessage());
            }
        }

        @Override
        public void onDeviceStatusChanged(DeviceInfo deviceInfo, int newStatus) {
            DeviceStateAidl callback = deviceStateCallback;
            if (callback == null) {
                return;
            }
            try {
                callback.setDeviceState(deviceInfo, newStatus);
            } catch (RemoteException e) {
                LogUtil.warn(TAG, () -> "setDeviceState, RemoteException, msg = " + e.getMessage());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.info(TAG, () -> "onCreate");
        // Forwarding starts before any client binds. Until registerListener runs, onDataReceived
        // only feeds a running transfer and status changes are dropped.
        VrSdkApi.getInstance().setListener(deviceDataCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.info(TAG, () -> "onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        LogUtil.info(TAG, () -> "onDestroy");
        // The backend listener is detached first, so no new event reaches the client while the
        // callback and transfer are being cleared.
        VrSdkApi.getInstance().setListener(null);
        deviceStateCallback = null;
        releaseOtaTransfer();
        super.onDestroy();
    }

    private void releaseOtaTransfer() {
        OtaFileTransfer transfer = otaFileTransfer;
        // The field is cleared before release, so later reads in onDataReceived no longer find the
        // transfer being released.
        otaFileTransfer = null;
        if (transfer != null) {
            transfer.release();
        }
    }

    /**
     * Reads the controller's OTA parameters from the JSON that device.ota.OtaManager builds.
     *
     * @param otaParamsJson parameters as JSON
     * @return parameters, null when the JSON is invalid
     */
    static DataOtaParameters parseOtaParameters(String otaParamsJson) {
        // A null or empty string returns null without attempting a parse.
        if (TextUtils.isEmpty(otaParamsJson)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(otaParamsJson);
            DataOtaParameters parameters = new DataOtaParameters();
            // getInt and getLong throw JSONException for a missing or non-numeric key, so any bad
            // key yields null instead of partly filled parameters. For example, {"mWaitTimeout":5}
            // lacks the other four keys and returns null.
            parameters.setWaitTimeout(json.getInt("mWaitTimeout"));
            parameters.setDeviceRestartTimeout(json.getInt("mDeviceRestartTimeout"));
            parameters.setOtaUnitSize(json.getInt("mOtaUnitSize"));
            parameters.setAckEnable(json.getLong("mAckEnableState"));
            parameters.setOtaInterval(json.getLong("mOtaInterval"));
            return parameters;
        } catch (JSONException e) {
            LogUtil.warn(TAG, () -> "parseOtaParameters exception, msg = " + e.getMessage());
            return null;
        }
    }

    /**
     * The service side of NorvoVelService.
     */
    private final class DeviceServiceBinder extends NorvoVelService.Stub {
        @Override
        public void registerEventCallback(BtDeviceDiscoverer callback) {
            LogUtil.info(TAG, () -> "registerEventCallback, start discovery");
            VrSdkApi sdkApi = VrSdkApi.getInstance();
            // Marks the start time, so the time until the chosen controller connects is reported.
            sdkApi.setDiscovering(true);
            // Each call starts a new discovery with its own DiscoverCallback bound to the given
            // client binder.
            sdkApi.startDeviceDiscovery(new DiscoverCallback(callback));
        }

        @Override
        public void addDevice(String mac) {
            VrSdkApi.getInstance().connectDevice(mac);
        }

        @Override
        public void removeDevice(String mac) {
            VrSdkApi.getInstance().disconnectDevice(mac);
        }

        @Override
        public void startPairing(String mac, String name, String version, String buildManufacturingId,
                                 int deviceType, OtaResultCallback callback) {
            LogUtil.info(TAG, () -> "start ota transfer, version = " + version + ", mode = " + deviceType);
            // The previous transfer is released before the new one is stored, so only the newest
            // transfer receives controller replies. The old transfer's finishTransfer then leaves
            // the field alone because it no longer matches.
            releaseOtaTransfer();
            OtaFileTransfer transfer = new OtaFileTransfer(mac);
            otaFileTransfer = transfer;
            // Invalid parameters are reported by startTransferOtaFile as 109001.
            transfer.startTransferOtaFile(name, mac, parseOtaParameters(buildManufacturingId),
                new OtaTransferCallback(transfer, callback));
        }

        @Override
        public void registerListener(DeviceStateAidl deviceState, int deviceType) {
            LogUtil.info(TAG, () -> "registerListener, deviceType = " + deviceType);
            // Only one client is kept. A later registration replaces the earlier one and the
            // earlier client is not told.
            deviceStateCallback = deviceState;
        }

        @Override
        public void unregisterListener(DeviceStateAidl deviceState, int deviceType) {
            LogUtil.info(TAG, () -> "unregisterListener, deviceType = " + deviceType);
            DeviceStateAidl current = deviceStateCallback;
            // Binders are compared rather than the callback objects, because proxies can differ
            // between calls while asBinder returns the same remote binder. An unregister from an
            // older client therefore cannot remove a newer one.
            if (current != null && deviceState != null && current.asBinder() == deviceState.asBinder()) {
                deviceStateCallback = null;
            }
        }

        @Override
        public void updateDevice(int deviceType, String mac, String newName) {
            VrSdkApi sdkApi = VrSdkApi.getInstance();
            if (TextUtils.isEmpty(mac)) {
                LogUtil.warn(TAG, () -> "updateDevice, mac is empty");
                return;
            }
            // The lookup and the rename happen under the list lock, so the index still points to
            // the same entry when it is used. A result of -1 means no entry matches the address.
            synchronized (sdkApi.getDeviceListLock()) {
                int index = sdkApi.getDeviceIndexByIdentify(mac);
                if (index == -1) {
                    LogUtil.warn(TAG, () -> "updateDevice, device not in list");
                    return;
                }
                sdkApi.deviceInfoList.get(index).setDeviceName(newName);
            }
            // The used-device list is written to storage after the lock is released, and only when
            // a name actually changed.
            sdkApi.recordUsedDevicesToStorage();
        }

        @Override
        public void setMode(int mode) {
            LogUtil.info(TAG, () -> "setMode, calibration period = " + mode);
            ControllerCalibration.setCalibrationState(mode);
        }

        @Override
        public void sendCommand(VRDeviceCommand command) {
            VrSdkApi.getInstance().sendDeviceCommand(command);
        }

        @Override
        public byte[] getCalibrationData(int deviceType) {
            return VrSdkApi.getInstance().getCachedData();
        }

        @Override
        public String queryDevice(String mac) {
            VrSdkApi sdkApi = VrSdkApi.getInstance();
            if (TextUtils.isEmpty(mac)) {
                // An empty string is the answer for both an empty address and an unknown device,
                // so callers cannot tell the two apart.
                return "";
            }
            synchronized (sdkApi.getDeviceListLock()) {
                int index = sdkApi.getDeviceIndexByIdentify(mac);
                if (index == -1) {
                    return "";
                }
                return sdkApi.serializeDeviceInfo(sdkApi.deviceInfoList.get(index));
            }
        }

        @Override
        public List<DeviceInfo> getDeviceList() {
            return VrSdkApi.getInstance().getUsedDeviceList(CLIENT_TYPE_APP);
        }

        @Override
        public void reset() {
            VrSdkApi.getInstance().cancelDeviceDiscovery();
        }

        @Override
        public void registerStateCallback(BtSwitchStateListener callback) {
            // Every call passes a new lambda to VrSdkApi. Each switch state it reports is sent
            // straight to this client's binder, and a failed remote call is only logged.
            VrSdkApi.getInstance().enableBluetoothSwitch(switchState -> {
                try {
                    callback.onSwitchStateChanged(switchState);
                } catch (RemoteException e) {
                    LogUtil.warn(TAG, () -> "onSwitchStateChanged, RemoteException, msg = " + e.getMessage());
                }
            });
        }

        @Override
        public int getState() {
            return VrSdkApi.getInstance().getBluetoothState();
        }

        @Override
        public void stopDiscovery() {
            VrSdkApi.getInstance().notifyNearbyStopScan();
        }
    }

    /**
     * Passes scan events to the client: a found device as name and address; the finished scan as
     * startScan and the cancelled scan as stopScan, the way app.vr.VrDeviceManager reads them.
     */
    private static final class DiscoverCallback implements DeviceScanCallback {
        private final BtDeviceDiscoverer discoverer;

        DiscoverCallback(BtDeviceDiscoverer discoverer) {
            this.discoverer = discoverer;
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {
            // A fresh DeviceInfo is built per found device, with only the name and address set.
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceName(device.getName());
            deviceInfo.setDeviceIdentify(device.getAddress());
            try {
                discoverer.onDeviceFound(deviceInfo);
            } catch (RemoteException e) {
                LogUtil.warn(TAG, () -> "onDeviceFound, RemoteException, msg = " + e.getMessage());
            }
        }

        @Override
        public void onScanStopped() {
            try {
                discoverer.startScan();
            } catch (RemoteException e) {
                LogUtil.warn(TAG, () -> "discovery finished, RemoteException, msg = " + e.getMessage());
            }
        }

        @Override
        public void onScanError() {
            try {
                discoverer.stopScan();
            } catch (RemoteException e) {
                LogUtil.warn(TAG, () -> "discovery cancelled, RemoteException, msg = " + e.getMessage());
            }
        }
    }

    /**
     * Passes the transfer's results to the client: onProgress is the progress, onCheckResult the check
     * result of the controller (0 failed, else the restart timeout), onFailed a failure. The
     * transfer is released once it has ended.
     */
    private final class OtaTransferCallback implements CommandCallback {
        private final OtaFileTransfer transfer;
        private final OtaResultCallback resultCallback;

        OtaTransferCallback(OtaFileTransfer transfer, OtaResultCallback resultCallback) {
            this.transfer = transfer;
            this.resultCallback = resultCallback;
        }

        @Override
        public void onCheckResult(int status) {
            // The transfer is detached and released before the client hears the result, so a
            // client that reacts by starting a new transfer does not find this one still active.
            finishTransfer();
            try {
                resultCallback.onOtaStateChanged(status);
            } catch (RemoteException e) {
                LogUtil.warn(TAG, () -> "onOtaStateChanged, RemoteException, msg = " + e.getMessage());
            }
        }

        /**
         * Progress does not end the transfer, so the transfer and the field are left untouched.
         */
        @Override
        public void onProgress(int code) {
            try {
                resultCallback.onOtaProgress(code);
            } catch (RemoteException e) {
                LogUtil.warn(TAG, () -> "onOtaProgress, RemoteException, msg = " + e.getMessage());
            }
        }

        @Override
        public void onFailed(int status, String message) {
            // A failure ends the transfer the same way as a check result, and the code and message
            // are passed through unchanged.
            finishTransfer();
            try {
                resultCallback.onOtaFinished(status, message);
            } catch (RemoteException e) {
                LogUtil.warn(TAG, () -> "onOtaFinished, RemoteException, msg = " + e.getMessage());
            }
        }

        private void finishTransfer() {
            // The field is cleared only if it still holds this transfer. If startPairing has
            // already stored a newer transfer, that one stays in place. This transfer is released
            // either way.
            if (otaFileTransfer == transfer) {
                otaFileTransfer = null;
            }
            transfer.release();
        }
    }
}
