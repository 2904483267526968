/*
 * Fronts the VR Bluetooth controllers as one process-wide singleton. It keeps three things: a list
 * of previously used devices, stored as JSON in shared preferences; a map from MAC address to a
 * per-device SendCommandHelper; and the latest sensor payload. Connect, command and disconnect
 * requests resolve an address through BluetoothDeviceManager, then get or create that address's
 * helper with getDeviceInstance. Every helper reports back through deviceCallback, which sends
 * data to onDataReceived and state changes to processConnectionStateChange. List mutations
 * synchronize on getDeviceListLock and map mutations on getDeviceMapLock, while storage writes and
 * companion notifications run on VrThreadPoolManager.
 */
package app.scan;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;

import report.msg.lifecycle.TypedDurationReport;
import app.device.callback.DeviceDataCallback;
import app.device.callback.DeviceScanCallback;
import app.device.callback.ProgressCallback;
import app.util.HexUtils;
import app.util.LogUtil;
import app.util.SharedPreferenceUtil;
import app.util.VrThreadPoolManager;
import app.util.StringUtils;
import app.util.ControllerCalibration;
import app.util.VolumeController;
import app.norvovel.reconnect.VrReconnectController;

import com.huawei.norvovel.application.NorvoVelApplication;
import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外围代理类
 */
public class VrSdkApi {

    public static final String TAG = LogUtil.buildTag("VrSdkApi");

    public static final Object LOCK = new Object();

    /**
     * Created lazily by getInstance under the class monitor and never reset in this class.
     */
    public static VrSdkApi instance = null;

    /**
     * Maps each BluetoothDevice address to its helper; getDeviceInstance adds entries, and
     * removeDevice and disconnectOrRemoveDevice remove them. The map object itself is the monitor
     * returned by getDeviceMapLock.
     */
    public static Map<String, SendCommandHelper> deviceMap = new HashMap<>(3);

    public Context context;

    public DeviceDataCallback listener = null;

    /**
     * Holds previously used devices. It is rebuilt from storage at construction, grows when an
     * unknown device connects and shrinks in disconnectDevice. getActiveDeviceIndex scans it in
     * order, so the first entry with active state 1 wins.
     */
    public List<DeviceInfo> deviceInfoList = new ArrayList<>(3);

    /**
     * Stays null if the constructor returned early or no looper was obtained; adjustSystemVolume
     * checks for that before posting.
     */
    public Handler handler;

    /**
     * Holds the last multi-byte payload passed through onDataReceived; fetchData returns it as hex
     * and getCachedData returns the array.
     */
    public byte[] cachedData = null;

    /**
     * Starts at 3 and is overwritten by every processConnectionStateChange. fetchData also sets it
     * to 1 when it starts a connect, so later fetchData calls stop reconnecting until a callback
     * reports a new state.
     */
    public int connectState = 3;

    /**
     * Armed on reaching state 2 or on starting a connect in handleDeviceState. It is consumed by
     * the next state 3, which calls connectActiveDevice once. disconnectDevice clears it so an
     * explicit disconnect is not followed by a reconnect.
     */
    public boolean needReconnect = false;

    public boolean discovering = false;

    /**
     * -1 while not discovering; reportConnectDuration subtracts it from the current time.
     */
    public long discoveryStartTime = -1;

    public boolean inVrEnvironment;

    /**
     * -1 until setVrState is called; isGlassNear is true only for 2.
     */
    public int vrState = -1;

    /**
     * If the application context is null, the constructor returns with no handler, no state
     * receiver and an empty device list. Methods that check context then do nothing.
     */
    public VrSdkApi() {
        context = NorvoVelApplication.getAppContext();
        if (context == null) {
            LogUtil.warn(TAG, () -> "VrSdkApi, mContext is null");
            return;
        }

        initHandlerThread();

        synchronized (this) {
            LogUtil.info(TAG, () -> "init BluetoothProfile");
            BluetoothDeviceManager.getInstance().registerStateReceiver(context);
        }
        LogUtil.info(TAG, () -> "start to find last active device");
        readUsedDevicesFromStorage();
    }

    /**
     * The first call runs the constructor's receiver registration and storage read on the caller's
     * thread.
     */
    public static VrSdkApi getInstance() {
        synchronized (VrSdkApi.class) {
            if (instance == null) {
                instance = new VrSdkApi();
            }
            return instance;
        }
    }

    /**
     * Returns the static map itself as a monitor; the static synchronized modifier only guards
     * this getter.
     */
    public static synchronized Object getDeviceMapLock() {
        return deviceMap;
    }

    /**
     * getLooper blocks until the new thread's looper is ready. A null looper leaves handler null
     * and disables volume keys.
     */
    public final void initHandlerThread() {
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        if (looper != null) {
            handler = new Handler(looper);
        }
    }

    private void volumeUp() {
        VolumeController.sendKeyEvent(context, KeyEvent.KEYCODE_VOLUME_UP);
    }

    private void volumeDown() {
        VolumeController.sendKeyEvent(context, KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    /**
     * @return 是否靠近人眼
     */
    public boolean isGlassNear() {
        return getVrState() == 2;
    }

    /**
     * @return 是否处于vr环境中
     */
    public boolean isInVrEnvironment() {
        return inVrEnvironment;
    }

    /**
     * @return 是否正在搜索设备
     */
    public final boolean isDiscovering() {
        return discovering;
    }

    /**
     * Reverses serializeDeviceInfo using the same four keys; optString and optInt fill absent keys
     * with an empty string and 0. Empty input or malformed JSON yields null, which
     * readUsedDevicesFromStorage skips.
     */
    public final DeviceInfo parseDeviceInfo(String deviceInfoString) {
        if (TextUtils.isEmpty(deviceInfoString)) {
            LogUtil.warn(TAG, () -> "parseDeviceInfo, deviceInfoString is empty");
            return null;
        }
        try {
            JSONObject obj = new JSONObject(deviceInfoString);
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceName(obj.optString("mDeviceName"));
            deviceInfo.setDeviceIdentify(obj.optString("mDeviceIdentify"));
            deviceInfo.setDeviceActiveState(obj.optInt("mDeviceActiveState"));
            deviceInfo.setDeviceConnectState(obj.optInt("mDeviceConnectState"));
            return deviceInfo;
        } catch (JSONException e) {
            LogUtil.warn(TAG, () -> "parseDeviceInfo exception, msg = " + e.getMessage());
            return null;
        }
    }

    /**
     * Reached through deviceCallback from every helper. For example, data {1} with cmd 5 posts a
     * volume-up key. The same byte with cmd 1 goes to the listener unchanged. A longer array with
     * cmd 5 replaces cachedData and goes to ControllerCalibration with the current listener, which
     * may be null.
     */
    public final void onDataReceived(DeviceInfo deviceInfo, int err, byte[] data, int cmd) {
        if (deviceInfo == null || data == null) {
            return;
        }
        // Command 1 is forwarded as-is and never cached. Every other command but a key report
        // overwrites cachedData and goes through calibration. Calls with null deviceInfo or data
        // are dropped.
        if (cmd == 1) {
            DeviceDataCallback deviceDataCallback = listener;
            if (deviceDataCallback != null) {
                deviceDataCallback.onDataReceived(deviceInfo, err, data, cmd);
            }
            return;
        }
        // A one-byte report is a volume key of the controller (1 up, 0 down), not sensor data.
        if (data.length == 1) {
            adjustSystemVolume(data[0]);
            return;
        }

        cachedData = data;
        ControllerCalibration.processCalibration(deviceInfo, data, listener);
    }

    /**
     * The entry's address is matched case-insensitively, so only a device whose address is not yet
     * in the list is added and persisted. A reconnect of a known device writes nothing to storage.
     */
    public final void processDeviceConnected(DeviceInfo deviceInfo) {
        LogUtil.info(TAG, () -> "processDeviceConnected, set device active flag");
        deviceInfo.setDeviceActiveState(1);
        // recordUsedDevicesToStorage => 记录用上的设备
        if (getDeviceIndexByIdentify(deviceInfo.getDeviceIdentify()) == -1) {
            LogUtil.info(TAG, () -> "device not exist in list, add it");
            synchronized (getDeviceListLock()) {
                deviceInfoList.add(deviceInfo);
            }
            recordUsedDevicesToStorage();
        }

        // The companion notification runs later on the pool thread; sendConnectBroadcastToIconnect
        // rechecks that the state is still 2 when it runs.
        if (StringUtils.isIConnectInstalled()) {
            VrThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    LogUtil.info(getTag(), () -> "notify device connect success to IConnect");
                    sendConnectBroadcastToIconnect(deviceInfo);
                }
            });
        }
        LogUtil.info(TAG, () -> "when connected, set needReconnect true");
        // Arming here means the next state-3 callback for this device triggers
        // connectActiveDevice.
        needReconnect = true;
    }

    /**
     * Reached for every state except 2 and always drops the cached payload. Only state 3 goes on
     * to release the helper, and only one that disconnectOrRemoveDevice had paused.
     */
    public final void processDeviceNotConnected(DeviceInfo deviceInfo, int deviceConnectState) {
        LogUtil.info(TAG, () -> "processDeviceNotConnected, not connected status, clear mNorvoVelMessages");
        cachedData = HexUtils.hexToBytes("");

        if (deviceConnectState == 3) {
            BluetoothDeviceManager.getInstance().getBluetoothDeviceByMacAddress(deviceInfo.getDeviceIdentify())
                    .ifPresent(bluetoothDevice -> {
                        removeDevice(deviceInfo, bluetoothDevice);
                    });
        }
    }

    /**
     * A helper that is not paused stays in the map, so a later connectDevice reuses it instead of
     * creating a new one.
     */
    private void removeDevice(DeviceInfo deviceInfo, BluetoothDevice bluetoothDevice) {
        getDeviceInstance(bluetoothDevice).ifPresent(sendCommandHelper -> {
            if (sendCommandHelper.isPaused()) {
                LogUtil.info(TAG, () -> "remove device from map and release resources");
                synchronized (getDeviceMapLock()) {
                    deviceMap.remove(deviceInfo.getDeviceIdentify());
                }
                sendCommandHelper.onDestroy();
            }
        });
    }

    /**
     * Steps run in this order: record the state on deviceInfo and connectState, report duration
     * statistics, take the state-specific branch, update the stored entry, notify the listener,
     * broadcast, then reconnect or rescan. Example: state 3 with needReconnect set connects the
     * first active stored device if getBluetoothState returns 3. State 4 inside the VR environment
     * with vrState other than 2 asks VrReconnectController to scan.
     */
    public final void processConnectionStateChange(DeviceInfo deviceInfo, int deviceConnectState) {
        LogUtil.info(TAG, () -> "processDeviceConnectionStateChange, deviceState = " + deviceConnectState);
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "deviceInfo is null");
            return;
        }
        deviceInfo.setDeviceConnectState(deviceConnectState);
        connectState = deviceConnectState;
        handleConnectStatistics(deviceConnectState);

        if (deviceConnectState == 2) {
            processDeviceConnected(deviceInfo);
        } else {
            processDeviceNotConnected(deviceInfo, deviceConnectState);
        }

        // Writes the state into the stored list entry with the same address, which need not be the
        // same object as deviceInfo.
        updateDeviceState(deviceInfo, deviceConnectState);
        // 状态改变的通知永远上报，不需要判断有无修改
        if (listener != null) {
            listener.onDeviceStatusChanged(deviceInfo, deviceConnectState);
        }

        LogUtil.info(TAG, () -> "start to send vr connect state broadcast");
        // sendBroadcast with a receiver permission delivers the intent only to receivers that hold
        // that permission.
        Intent broadcastIntent = new Intent("com.huawei.norvovel.action.CONNECTION_STATE_CHANGED");
        Bundle bundle = new Bundle();
        bundle.putInt("DeviceConnState", deviceConnectState);
        broadcastIntent.putExtras(bundle);
        if (context != null) {
            context.sendBroadcast(broadcastIntent, "com.huawei.norvovel.permission.LOCAL_BROADCAST");
        }

        // Cleared before connecting, so one arming gives one automatic connect; handleDeviceState
        // re-arms it if it starts a new connection.
        if (deviceConnectState == 3 && needReconnect) {
            LogUtil.info(TAG, () -> "if device disconnected, but need reconnect, then start to connect");
            needReconnect = false;
            connectActiveDevice();
        }

        // On state 4 inside the VR environment, a rescan is requested only when isGlassNear is
        // false.
        if (deviceConnectState == 4 && isInVrEnvironment()) {
            LogUtil.info(TAG, () -> "device connect fail in vr environment");
            if (isGlassNear()) {
                LogUtil.info(TAG, () -> "glass is away, do not notify rescan");
                return;
            }
            LogUtil.info(TAG, () -> "glass is near, need notify rescan");
            VrReconnectController.getInstance().notifyScan();
        }
    }

    /**
     * 连接成功/连接失败时，上报时长埋点
     *
     * @param state 连接状态
     */
    public final void handleConnectStatistics(int state) {
        if (!isDiscovering()) {
            return;
        }
        if (state == 2) {
            reportConnectDuration(0);
            return;
        }
        if (state == 4) {
            reportConnectDuration(1);
        }
    }

    /**
     * The list is cleared first, so the loaded entries replace it rather than adding to it.
     * Entries that fail to parse are dropped. Their order follows the map from getAllPreferences.
     */
    public final void readUsedDevicesFromStorage() {
        if (context == null) {
            LogUtil.warn(TAG, () -> "readUsedDevicesFromStorage, mContext is null");
            return;
        }

        Map<String, String> deviceInfoMap = SharedPreferenceUtil.getAllPreferences(context, "sp_device_storage");
        synchronized (getDeviceListLock()) {
            deviceInfoList.clear();
        }
        for (Map.Entry<String, String> entry : deviceInfoMap.entrySet()) {
            DeviceInfo deviceInfo = parseDeviceInfo(entry.getValue());
            if (deviceInfo != null) {
                // Every loaded device starts in state 3 because no connection exists yet. Its
                // stored active state is kept so connectActiveDevice can pick it.
                deviceInfo.setDeviceConnectState(3);
                LogUtil.info(TAG, () -> "device active state = " + deviceInfo.getDeviceActiveState());
                synchronized (getDeviceListLock()) {
                    deviceInfoList.add(deviceInfo);
                }
            }
        }
    }

    /**
     * 获取已记录的设备列表
     *
     * @param type 为2时隐藏设备地址
     * @return 已使用过的设备列表
     */
    public List<DeviceInfo> getUsedDeviceList(int type) {
        // Returns copies so callers cannot change stored entries. With type 2 each copy's address
        // is replaced by a fixed placeholder, while name and states are kept.
        synchronized (getDeviceListLock()) {
            LogUtil.info(TAG, () -> describeDeviceListSize());
            List<DeviceInfo> deviceInfoListBackup = new ArrayList<>(3);
            for (DeviceInfo deviceInfo : deviceInfoList) {
                DeviceInfo deviceInfoCopy = copyDeviceInfo(deviceInfo);
                if (type == 2) {
                    deviceInfoCopy.setDeviceIdentify("00:00:00:00:00:00");
                }
                deviceInfoListBackup.add(deviceInfoCopy);
            }
            LogUtil.info(TAG, () -> "leave getUsedDeviceList, deviceInfoListBackup size = " + deviceInfoListBackup.size());
            return deviceInfoListBackup;
        }
    }

    /**
     * record the config of binded device
     */
    public final void recordUsedDevicesToStorage() {
        // The write happens later on a pool thread, so it saves the list as it is when the task
        // runs, not when it was queued. The file is reset and then rewritten with one key per
        // address, so entries with equal addresses collapse to the last one written.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (context == null || deviceInfoList == null) {
                    LogUtil.warn(getTag(), () -> "recordUsedDevicesToStorage, mContext or mDeviceInfoList is null");
                    return;
                }
                List<DeviceInfo> deviceInfoSnapshot;
                synchronized (getDeviceListLock()) {
                    deviceInfoSnapshot = new ArrayList<>(deviceInfoList);
                }
                SharedPreferenceUtil.resetSharedPreference(context, "sp_device_storage");
                for (DeviceInfo deviceInfo : deviceInfoSnapshot) {
                    if (deviceInfo == null) {
                        continue;
                    }
                    String deviceInfoString = serializeDeviceInfo(deviceInfo);
                    SharedPreferenceUtil.setSharedPreference(context, "sp_device_storage",
                            deviceInfo.getDeviceIdentify(), deviceInfoString);
                }
            }
        };
        VrThreadPoolManager.getInstance().execute(runnable);
    }

    /**
     * set system volume
     *
     * @param volumeIndex 1 to raise, 0 to lower
     */
    public void adjustSystemVolume(int volumeIndex) {
        // Only 1 and 0 act; other values are ignored. The key event is posted to the handler
        // thread instead of running on the caller's thread.
        if (handler == null) {
            LogUtil.warn(TAG, () -> "adjust system volume, mHandler is null");
            return;
        }
        if (volumeIndex == 1) {
            handler.post(() -> volumeUp());
        } else if (volumeIndex == 0) {
            handler.post(() -> volumeDown());
        }
    }

    /**
     * set device data callback
     *
     * @param deviceDataCallback deviceDataCallback
     */
    public void setListener(DeviceDataCallback deviceDataCallback) {
        this.listener = deviceDataCallback;
    }

    /**
     * stop device discovery
     */
    public void cancelDeviceDiscovery() {
        LogUtil.info(TAG, () -> "enter cancelDeviceDiscovery");
        BluetoothDeviceManager.getInstance().cancelBluetoothDeviceDiscovery();
    }

    /**
     * 上报连接时长
     *
     * @param eventId 事件id
     */
    public final void reportConnectDuration(int eventId) {
        // Called only while discovering, so discoveryStartTime holds a real start time. The report
        // type is fixed at 2, and discovery is cleared so no second duration is reported.
        long duration = System.currentTimeMillis() - discoveryStartTime;
        TypedDurationReport reportUtil = new TypedDurationReport(eventId, 2, duration);
        reportUtil.report(context);
        setDiscovering(false);
    }

    /**
     * 连接激活的设备
     */
    public final void connectActiveDevice() {
        // Connects only if an entry is marked active, its address is non-empty and
        // getBluetoothState returns 3; otherwise it just logs.
        int activeDeviceIndex = getActiveDeviceIndex();
        if (activeDeviceIndex == -1) {
            LogUtil.warn(TAG, () -> "no active device exist");
            return;
        }
        DeviceInfo deviceInfo = deviceInfoList.get(activeDeviceIndex);
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "deviceInfo is null");
            return;
        }
        String identify = deviceInfo.getDeviceIdentify();
        if (TextUtils.isEmpty(identify)) {
            LogUtil.warn(TAG, () -> "device identify is empty");
            return;
        }
        if (getBluetoothState() == 3) {
            LogUtil.info(TAG, () -> "bluetooth is on, start to connect device");
            connectDevice(identify);
        }
    }

    /**
     * connect device
     *
     * @param identify identify
     */
    public void connectDevice(String identify) {
        // An address that BluetoothDeviceManager cannot resolve does nothing. Otherwise the helper
        // is fetched or created, and handleDeviceState decides whether to connect.
        LogUtil.info(TAG, () -> "enter connectDevice");
        if (TextUtils.isEmpty(identify)) {
            LogUtil.warn(TAG, () -> "identify is empty");
            return;
        }
        BluetoothDeviceManager.getInstance().getBluetoothDeviceByMacAddress(identify)
                .ifPresent(bluetoothDevice -> {
                    connectToDevice(bluetoothDevice);
                });
    }

    private void connectToDevice(BluetoothDevice bluetoothDevice) {
        getDeviceInstance(bluetoothDevice).ifPresent(sendCommand -> {
            handleDeviceState(sendCommand);
        });
    }

    /**
     * State 2 only re-reports the connection to the listener. State 1 does nothing, so no second
     * connect is started. Any other state arms needReconnect and asks the helper to connect.
     */
    private void handleDeviceState(SendCommandHelper sendCommandHelper) {
        int deviceConnectState = sendCommandHelper.getConnectState();
        LogUtil.info(TAG, () -> "deviceConnectState = " + deviceConnectState);
        if (deviceConnectState == 2) {
            // 设备已连接，通知监听者
            sendCommandHelper.getDeviceInfoOptional().ifPresent(deviceInfo -> {
                notifyListenerConnected(deviceInfo);
            });
        } else if (deviceConnectState != 1) {
            LogUtil.info(TAG, () -> "set needReconnect to true");
            needReconnect = true;
            sendCommandHelper.connectBluetoothDevice();
        } else {
            LogUtil.info(TAG, () -> "deviceConnectState, else case");
        }
    }

    /**
     * Calls the listener directly, so unlike processConnectionStateChange it sends no broadcast
     * and changes no stored state.
     */
    private void notifyListenerConnected(DeviceInfo deviceInfo) {
        if (listener != null) {
            listener.onDeviceStatusChanged(deviceInfo, 2);
        }
    }

    /**
     * send command to device
     *
     * @param deviceCommand device command
     */
    public void sendDeviceCommand(VRDeviceCommand deviceCommand) {
        // The command is queued on the helper for its address, and a helper is created if none
        // exists yet.
        if (deviceCommand == null) {
            LogUtil.warn(TAG, () -> "sendBluetoothDeviceData, deviceCommand is null");
            return;
        }
        BluetoothDeviceManager.getInstance().getBluetoothDeviceByMacAddress(deviceCommand.getIdentify())
                .ifPresent(bluetoothDevice -> {
                    sendCommandToDevice(deviceCommand, bluetoothDevice);
                });
    }

    private void sendCommandToDevice(VRDeviceCommand deviceCommand, BluetoothDevice bluetoothDevice) {
        getDeviceInstance(bluetoothDevice).ifPresent(sendCommand -> {
            sendCommand.addCommand(deviceCommand);
        });
    }

    public final void sendConnectBroadcastToIconnect(DeviceInfo deviceInfo) {
        LogUtil.info(TAG, () -> "enter sendConnectBroadcastToIconnect, identify = " + BluetoothDeviceManager.getInstance()
                .getLastFourChars(deviceInfo.getDeviceIdentify()));
        if (deviceInfo.getDeviceConnectState() != 2) {
            LogUtil.warn(TAG, () -> "device not connected");
            return;
        }
        // The bonded state is sent only when the copy still shows state 2;
        // sendDisconnectBroadcastToIconnect sends the not-bonded state without that check.
        sendBondStateBroadcast(deviceInfo, BluetoothDevice.BOND_BONDED);
    }

    /**
     * disconnect device
     *
     * @param identify device identify
     */
    public void disconnectDevice(String identify) {
        // An address not in the list returns early, without notifying the companion and without a
        // Bluetooth disconnect. The entry is copied before removal so the pool task reads stable
        // values.
        LogUtil.info(TAG, () -> "enter disconnectDevice");
        if (TextUtils.isEmpty(identify)) {
            LogUtil.warn(TAG, () -> "identify is empty");
            return;
        }

        DeviceInfo deviceInfo;
        synchronized (getDeviceListLock()) {
            int disconnectIndex = getDeviceIndexByIdentify(identify);
            if (disconnectIndex == -1) {
                LogUtil.warn(TAG, () -> "device = " + BluetoothDeviceManager.getInstance().getLastFourChars(identify) + " not in list");
                return;
            }
            deviceInfo = deviceInfoList.get(disconnectIndex);
        }
        // 需要通知IConnect设备断开
        final DeviceInfo copiedDeviceInfo = copyDeviceInfo(deviceInfo);
        if (StringUtils.isIConnectInstalled()) {
            VrThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    sendDisconnectBroadcastToIconnect(copiedDeviceInfo);
                }
            });
        }
        // 设备断开连接，表示不希望重连，此时需要把needReconnect字段设置为false，否则在断开连接后会自动重连
        needReconnect = false;

        // remove from temp list
        synchronized (getDeviceListLock()) {
            deviceInfoList.remove(deviceInfo);
        }
        recordUsedDevicesToStorage();
        disconnectDeviceByIdentify(identify);
    }

    /**
     * Copies the same four fields that serializeDeviceInfo stores.
     */
    public final DeviceInfo copyDeviceInfo(DeviceInfo deviceInfo) {
        DeviceInfo copiedDeviceInfo = new DeviceInfo();
        copiedDeviceInfo.setDeviceActiveState(deviceInfo.getDeviceActiveState());
        copiedDeviceInfo.setDeviceConnectState(deviceInfo.getDeviceConnectState());
        copiedDeviceInfo.setDeviceName(deviceInfo.getDeviceName());
        copiedDeviceInfo.setDeviceIdentify(deviceInfo.getDeviceIdentify());
        return copiedDeviceInfo;
    }

    public final void sendDisconnectBroadcastToIconnect(DeviceInfo deviceInfo) {
        LogUtil.info(TAG, () -> "enter sendDisconnectBroadcastToIconnect, identify = " + BluetoothDeviceManager.getInstance()
                .getLastFourChars(deviceInfo.getDeviceIdentify()));
        sendBondStateBroadcast(deviceInfo, BluetoothDevice.BOND_NONE);
    }

    public final void disconnectDeviceByIdentify(String identify) {
        BluetoothDeviceManager.getInstance().getBluetoothDeviceByMacAddress(identify)
                .ifPresent(bluetoothDevice -> {
                    disconnectOrRemoveDevice(identify, bluetoothDevice);
                });
    }

    /**
     * Helpers in state 2 or 1 are paused and disconnected. Any other state removes the helper from
     * the map at once and destroys it, since no disconnect callback will follow.
     */
    private void disconnectOrRemoveDevice(String identify, BluetoothDevice bluetoothDevice) {
        getDeviceInstance(bluetoothDevice).ifPresent(sendCommand -> {
            int deviceConnectState = sendCommand.getConnectState();
            if (deviceConnectState == 2 || deviceConnectState == 1) {
                LogUtil.info(TAG, () -> "start to disconnect device, deviceState = " + deviceConnectState);
                // The release is deferred. With the paused flag set, the later state-3 callback
                // reaches removeDevice, which drops the helper from the map and releases it once
                // the disconnect has completed.
                sendCommand.setPaused(true);
                sendCommand.disconnectBluetoothDevice();
            } else {
                LogUtil.info(TAG, () -> "start to remove device from map, release resources, deviceState = " + deviceConnectState);
                synchronized (getDeviceMapLock()) {
                    deviceMap.remove(identify);
                }
                sendCommand.onDestroy();
            }
        });
    }

    /**
     * update bluetooth to enable
     *
     * @param progressCallback callback
     */
    public void enableBluetoothSwitch(ProgressCallback progressCallback) {
        LogUtil.info(TAG, () -> "enter enableBluetoothSwitch");
        BluetoothDeviceManager.getInstance().enableBluetoothSwitch(progressCallback);
    }

    /**
     * 业务更新眼的状态
     */
    public void setVrState(int vrState) {
        this.vrState = vrState;
    }

    /**
     * Returns the lowest index with active state 1, or -1 if none. Example: entries with active
     * states 0, 1, 1 give 1. Null entries are skipped.
     */
    public final int getActiveDeviceIndex() {
        if (deviceInfoList == null) {
            LogUtil.warn(TAG, () -> "getActiveDeviceIndex, mDeviceInfoList is null");
            return -1;
        }

        int size = deviceInfoList.size();
        int activeIndex = -1;
        for (int i = 0; i < size; i++) {
            DeviceInfo deviceInfo = deviceInfoList.get(i);
            if (deviceInfo == null) {
                continue;
            }
            if (deviceInfo.getDeviceActiveState() == 1) {
                activeIndex = i;
                break;
            }
        }
        return activeIndex;
    }

    /**
     * 记录是否正在搜索及搜索开始时间
     *
     * @param isDiscovering 是否正在搜索
     */
    public void setDiscovering(boolean isDiscovering) {
        discovering = isDiscovering;
        discoveryStartTime = isDiscovering ? System.currentTimeMillis() : -1;
    }

    /**
     * 获取当前的蓝牙开关状态
     *
     * @return 打开关的状态
     */
    public int getBluetoothState() {
        return BluetoothDeviceManager.getInstance().getBluetoothSwitchState();
    }

    /**
     * 设置是否处于vr环境中
     *
     * @param inVr 是否处于vr环境中
     */
    public void setInVrEnvironment(boolean inVr) {
        inVrEnvironment = inVr;
    }

    /**
     * read cached data if connected, otherwise start to connect the active device
     *
     * @param fromRemote values above 0 return an empty string
     * @return hex string of cached data, empty if not connected
     */
    public String fetchData(int fromRemote) {
        if (fromRemote > 0) {
            return "";
        }
        if ((connectState == 2) || (connectState == 1)) {
            return HexUtils.bytesToHex(cachedData);
        } else {
            connectState = 1;
            int activeDeviceIndex = getActiveDeviceIndex();
            if (activeDeviceIndex != -1) {
                LogUtil.info(TAG, () -> "find active device");
                String identify = deviceInfoList.get(activeDeviceIndex).getDeviceIdentify();
                connectDevice(identify);
            }
        }
        return "";
    }

    /**
     * start device discovery
     *
     * @param scanCallback save scanCallback
     */
    public void startDeviceDiscovery(DeviceScanCallback scanCallback) {
        LogUtil.info(TAG, () -> "enter startDeviceDiscovery");
        BluetoothDeviceManager.getInstance().postDiscoverCallback(scanCallback);
    }

    /**
     * get cached data
     *
     * @return cached data
     */
    public byte[] getCachedData() {
        // Returns the cached array itself, not a copy; only a null cache is replaced by a new
        // empty array.
        byte[] dataCopy = cachedData;
        if (cachedData == null) {
            dataCopy = new byte[0];
        }
        return dataCopy;
    }

    /**
     * @return tag
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * notify nearby to stop background scan
     */
    public void notifyNearbyStopScan() {
        LogUtil.info(TAG, () -> "notify nearby to stop background scan");
        VrReconnectController.getInstance().notifyStopScan();
    }

    /**
     * Returns the list as a monitor; synchronized on this guards only the getter.
     */
    public final synchronized Object getDeviceListLock() {
        return deviceInfoList;
    }

    /**
     * The lookup and the write happen under the list monitor, so no concurrent removal can shift
     * the index in between. Unknown addresses are ignored.
     */
    public final void updateDeviceState(DeviceInfo deviceInfo, int deviceState) {
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "updateDeviceState, deviceInfo is null");
            return;
        }
        synchronized (getDeviceListLock()) {
            int updateIndex = getDeviceIndexByIdentify(deviceInfo.getDeviceIdentify());
            if (updateIndex == -1) {
                LogUtil.warn(TAG, () -> "updateDeviceState, device not exist");
                return;
            }
            if (deviceInfoList.get(updateIndex) != null) {
                deviceInfoList.get(updateIndex).setDeviceConnectState(deviceState);
            }
        }
    }

    /**
     * Returns the first index whose address equals identify ignoring case, or -1. It takes no
     * lock, so callers that need a stable index hold getDeviceListLock.
     */
    public final int getDeviceIndexByIdentify(String identify) {
        if (deviceInfoList == null) {
            LogUtil.warn(TAG, () -> "getDeviceIndexByIdentify, mDeviceInfoList is null");
            return -1;
        }

        int size = deviceInfoList.size();
        int updateIndex = -1;
        for (int i = 0; i < size; i++) {
            DeviceInfo deviceInfo = deviceInfoList.get(i);
            if (deviceInfo == null) {
                continue;
            }
            if (identify.equalsIgnoreCase(deviceInfo.getDeviceIdentify())) {
                updateIndex = i;
                break;
            }
        }
        return updateIndex;
    }

    /**
     * Get-or-create runs under the map monitor, so concurrent callers for the same address share
     * one helper. New helpers report through deviceCallback. The result is empty when context or
     * device is null.
     */
    public final Optional<SendCommandHelper> getDeviceInstance(BluetoothDevice bluetoothDevice) {
        if (context == null || bluetoothDevice == null) {
            LogUtil.warn(TAG, () -> "getDeviceInstance, mContext or device is null");
            return Optional.empty();
        }
        String identify = bluetoothDevice.getAddress();
        SendCommandHelper deviceInstance = null;
        synchronized (getDeviceMapLock()) {
            if (!deviceMap.containsKey(identify)) {
                LogUtil.info(TAG, () -> "sDevicesMap do not contain this device");
                deviceInstance = new SendCommandHelper(context, bluetoothDevice, deviceCallback);
                deviceMap.put(identify, deviceInstance);
            } else {
                deviceInstance = deviceMap.get(identify);
            }
        }
        return Optional.ofNullable(deviceInstance);
    }

    /**
     * Sends an explicit intent to a named component through startService, not a broadcast. Nothing
     * is sent when context is null. SecurityException, IllegalStateException and
     * IllegalArgumentException are caught and logged, so a missing or refusing service does not
     * reach callers.
     */
    public final void sendBondStateBroadcast(DeviceInfo deviceInfo, int bondState) {
        try {
            Intent intent = new Intent("com.huawei.iconnect.action.DEVICE_BOND_STATE_CHANGED");
            intent.setComponent(new ComponentName("com.huawei.iconnect", "com.huawei.iconnect.MessageIntentService"));
            intent.putExtra("com.huawei.iconnect.extra.DEVICE_MAC_ADDRESS", deviceInfo.getDeviceIdentify());
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState);
            if (context != null) {
                context.startService(intent);
                LogUtil.info(TAG, () -> "already send broadcast to IConnect, state = " + bondState);
            }
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            LogUtil.warn(TAG, () -> "sendBroadcastToIconnect exception, message = " + e.getMessage());
        }
    }

    /**
     * Shared by every helper created in getDeviceInstance; it sends their data and state events
     * into this singleton.
     */
    public final DeviceDataCallback deviceCallback = new DeviceDataCallback() {
        @Override
        public void onDataReceived(DeviceInfo deviceInfo, int errCode, byte[] data, int cmdType) {
            VrSdkApi.this.onDataReceived(deviceInfo, errCode, data, cmdType);
        }

        @Override
        public void onDeviceStatusChanged(DeviceInfo deviceInfo, int connectionState) {
            processConnectionStateChange(deviceInfo, connectionState);
        }
    };

    private String describeDeviceListSize() {
        return "enter getUsedDeviceList, mDeviceInfoList size = " + deviceInfoList.size();
    }

    public int getVrState() {
        return vrState;
    }

    /**
     * Produces the JSON read back by parseDeviceInfo. On JSONException it returns an empty string,
     * which is still stored and is then dropped as empty on the next readUsedDevicesFromStorage.
     */
    public final String serializeDeviceInfo(DeviceInfo deviceInfo) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("mDeviceName", deviceInfo.getDeviceName());
            obj.put("mDeviceIdentify", deviceInfo.getDeviceIdentify());
            obj.put("mDeviceActiveState", deviceInfo.getDeviceActiveState());
            obj.put("mDeviceConnectState", deviceInfo.getDeviceConnectState());
            return obj.toString();
        } catch (JSONException e) {
            LogUtil.warn(TAG, () -> "convertToDeviceInfoString exception, msg = " + e.getMessage());
            return "";
        }
    }
}
