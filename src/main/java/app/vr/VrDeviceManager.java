/*
 * Keeps one shared client for a remote device service: it binds to the service, forwards connect,
 * disconnect, scan, calibration and firmware-upgrade requests to it, and turns the service's
 * binder callbacks back into calls on listeners set by the caller. When the service reference is
 * null, the public request methods either ask VrConnectionManager to rebind with a
 * ConnectionCallback that replays the request through an exec method, or they simply return. A
 * broadcast receiver tracks the service's bind state and re-registers the device-state listener on
 * the first connected broadcast. Device state, the firmware version string, the connected-device
 * copy and the pending upgrade callback live in fields shared between caller threads and binder
 * callbacks.
 */
package app.vr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import app.device.callback.StateCallback;
import app.device.callback.VersionCallback;
import app.norvovel.connection.ConnectionCallback;
import app.norvovel.connection.VrConnectionManager;
import device.ota.OtaManager;
import app.valrovia.ota.VersionCheckUtil;
import app.util.StringUtils;
import app.util.ControllerCalibration;
import app.util.HandshakeUtil;
import app.util.HexUtils;
import app.util.LogUtil;

import com.huawei.secure.android.common.intent.SafeIntent;
import com.huawei.norvovel.application.NorvoVelApplication;
import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VrDeviceManager {
    public static final String TAG = LogUtil.buildTag("BluetoothManager");

    /**
     * Created lazily by getInstance. Because the field is public and not final, code outside the
     * class can also replace it.
     */
    public static VrDeviceManager INSTANCE = null;

    public Context mContext;

    /**
     * Replaced by a new OtaManager on every upgradeFirmware call. processNormalTypeCommand sends
     * it every device response that is not a version or mac reply.
     */
    public OtaManager mFirmwareUpgrader = null;

    public NorvoVelService mService = null;

    /**
     * A single instance that is updated in place by registerServiceCallback and
     * processDeviceConnectionStateChange. It is never reassigned, so callers that hold it see
     * those later updates.
     */
    public DeviceInfo mConnectedDevice = new DeviceInfo();

    public ConnectStatusListener mConnectStatusListener = null;

    public DiscoverListener mDiscoverListener;

    public UpgradeCallback mInstallCallback;

    public VersionCallback mPairSuccessListener = null;

    /**
     * A copy-on-write list, so the name checks in checkDeviceExist and addDeviceToScannedList can
     * iterate while binder threads or callers add entries.
     */
    public List<DeviceInfo> mScannedDevices = new CopyOnWriteArrayList<>();

    public StateCallback mCalibrationCallback;

    /**
     * An empty string means no version reply has been parsed yet. registerServiceCallback checks
     * this before asking for the version, and execDisconnectVrDevice resets it.
     */
    public String mBandVersion = "";

    /**
     * Holds the last value passed to reportDeviceState or setDeviceConnectState. The numbers are
     * the service's codes; reportDeviceState maps them to listener calls.
     */
    public int mDeviceConnectState = 0;

    /**
     * Gates the onDeviceFound callbacks in addDeviceToScannedList. It is set by
     * startVrDeviceDiscovery and cleared by cancelVrDeviceDiscovery and by each of the three
     * status callbacks of the discovery stub.
     */
    public boolean mIsDiscovering = false;

    // 记录解绑状态，false：未删除，true：删除了
    public boolean mIsDeleteDevice = false;

    /**
     * Makes sure registerServiceCallback runs only on the first connected broadcast after a
     * disconnect. processServiceState sets and clears it.
     */
    public boolean mIsServiceBound = false;

    /**
     * Passed to bindServiceWithCallback, so after a rebind the manager can replay the request that
     * found mService null. Each replay goes to the matching exec method, which fetches the service
     * again itself.
     */
    public ConnectionCallback mServiceCallback = new ConnectionCallback() {
        @Override
        public void onDisconnectDevice() {
            execDisconnectVrDevice();
        }

        @Override
        public void onConnectDevice(DeviceInfo deviceInfo) {
            execConnectVrDevice(deviceInfo);
        }

        @Override
        public void onEnableBluetoothSwitch(BtSwitchStateListener listener) {
            execEnableBluetoothSwitch(listener);
        }
    };

    /**
     * Registered in the constructor with a permission string, so only senders holding that
     * permission reach onReceive. Only the bond-state action is acted on.
     */
    public BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                LogUtil.warn(getTag(), () -> "mServiceStateChangedReceiver onReceive, intent is null");
                return;
            }

            // The raw intent is wrapped before its action and extras are read. processServiceState
            // later reads the state extra through this same wrapper.
            SafeIntent safeIntent = new SafeIntent(intent);
            String action = safeIntent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals("com.huawei.norvovel.action.BOND_STATE_CHANGED")) {
                processServiceState(safeIntent);
            }
        }
    };

    /**
     * Registered with the service in registerServiceCallback. Data packets go to
     * processDataReceived, and connection changes go to processDeviceConnectionStateChange; the
     * device argument of sendDeviceData is ignored.
     */
    public DeviceStateAidl.Stub mDeviceStateCallback = new DeviceStateAidl.Stub() {
        @Override
        public void sendDeviceData(DeviceInfo device, int type, byte[] value, int count) {
            processDataReceived(type, value, count);
        }

        @Override
        public void setDeviceState(DeviceInfo device, int state) {
            processDeviceConnectionStateChange(device, state);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A calling uid that fails the check makes onTransact return false before the stub
            // dispatches, so none of the overridden methods run for that caller. The two other
            // stubs apply the same check.
            if (StringUtils.checkAidlPermission(Binder.getCallingUid()) == -1) {
                LogUtil.error(getTag(), () -> "mBluetoothDeviceStateAidlCallback onTransact, check aidl permission fail");
                return false;
            }

            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * Registered by startVrDeviceDiscovery. onDeviceFound feeds processDeviceDiscovered;
     * onStatusChanged, startScan and stopScan all clear mIsDiscovering, and only startScan also
     * tells the listener that discovery finished.
     */
    public BtDeviceDiscoverer.Stub mDeviceDiscoveryCallback = new BtDeviceDiscoverer.Stub() {
        @Override
        public void onStatusChanged(int status, String msg) {
            LogUtil.warn(getTag(), () -> "enter onFailure");
            mIsDiscovering = false;
        }

        @Override
        public void startScan() {
            LogUtil.info(getTag(), () -> "enter onDeviceDiscoveryFinished");
            if (mDiscoverListener != null) {
                mDiscoverListener.onDiscoveryFinished();
            }

            mIsDiscovering = false;
        }

        @Override
        public void stopScan() {
            LogUtil.info(getTag(), () -> "enter onDeviceDiscoveryCanceled");
            mIsDiscovering = false;
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (StringUtils.checkAidlPermission(Binder.getCallingUid()) == -1) {
                LogUtil.error(getTag(), () -> "mDeviceDiscoveryCallback onTransact, check aidl permission fail");
                return false;
            }

            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public void onDeviceFound(DeviceInfo device) {
            processDeviceDiscovered(device);
        }
    };

    /**
     * Passed to OtaManager.transferOtaFile. onOtaFinished and onOtaStateChanged each end the
     * upgrade by taking the callback, while onOtaProgress only reads it and leaves it in place.
     */
    public OtaResultCallback.Stub mOtaResultCallback = new OtaResultCallback.Stub() {
        @Override
        public void onOtaFinished(int state, String extraInfo) {
            // Every finish report is treated as a failure, and its state is passed on as the error
            // code.
            processUpgradeFailed(state, extraInfo);
        }

        @Override
        public void onOtaProgress(int state) {
            notifyUpgradeProgress(state);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (StringUtils.checkAidlPermission(Binder.getCallingUid()) == -1) {
                LogUtil.error(getTag(), () -> "mOtaResultAidlCallback onTransact, check aidl permission fail");
                return false;
            }

            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public void onOtaStateChanged(int state) {
            processUpgradeFileRespond(state);
        }
    };

    /**
     * Without an application context the receiver is never registered, so this instance never sees
     * bind-state broadcasts and processServiceState never runs.
     */
    public VrDeviceManager() {
        mContext = NorvoVelApplication.getAppContext();
        if (mContext == null) {
            LogUtil.warn(TAG, () -> "BluetoothManager, mContext is null");
            return;
        }

        IntentFilter intentFilter = new IntentFilter("com.huawei.norvovel.action.BOND_STATE_CHANGED");
        mContext.registerReceiver(serviceStateReceiver, intentFilter, "com.huawei.norvovel.permission.LOCAL_BROADCAST",
                null);
    }

    /**
     * The check and the assignment sit inside one class-level lock, so threads that race still get
     * a single instance. The constructor, and with it the receiver registration, runs only once.
     */
    public static VrDeviceManager getInstance() {
        synchronized (VrDeviceManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new VrDeviceManager();
            }
            return INSTANCE;
        }
    }

    public static String getTag() {
        return TAG;
    }

    public void setConnectStatusListener(ConnectStatusListener listener) {
        mConnectStatusListener = listener;
    }

    public void setPairSuccessListener(VersionCallback listener) {
        mPairSuccessListener = listener;
    }

    public DeviceInfo getConnectedDevice() {
        return mConnectedDevice;
    }

    public void setDeviceConnectState(int state) {
        LogUtil.info(TAG, () -> "setDeviceConnectState to " + state);
        mDeviceConnectState = state;
    }

    /**
     * The value is true after execDisconnectVrDevice and false again after execConnectVrDevice.
     */
    public boolean isDeviceDeleted() {
        LogUtil.info(TAG, () -> deleteStateText());
        return mIsDeleteDevice;
    }

    public String getBandVersion() {
        LogUtil.info(TAG, () -> "getBandVersion");
        return mBandVersion;
    }

    public void resetBandVersion() {
        LogUtil.info(TAG, () -> "resetBandVersion");
        mBandVersion = "";
    }

    public int getDeviceConnectState() {
        LogUtil.info(TAG, () -> deviceConnectStateText());
        return mDeviceConnectState;
    }

    public List<DeviceInfo> getScannedDevices() {
        return mScannedDevices;
    }

    public void clearScannedDevices() {
        mScannedDevices.clear();
    }

    /**
     * Always refreshes mService from VrConnectionManager and then registers. If the service is
     * still null, registerServiceCallback asks for a plain rebind instead.
     */
    public void checkService() {
        LogUtil.info(TAG, () -> "checkService");
        mService = VrConnectionManager.getInstance().getService();
        registerServiceCallback();
    }

    /**
     * For a device with no name, the display name comes from formatting its identify, so a
     * nameless connected device still shows text.
     */
    public String getNormalizedDeviceName() {
        DeviceInfo deviceInfo = getConnectedDevice();
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "getNormalizedDeviceName, deviceInfo is null");
            return "";
        }

        String deviceName = deviceInfo.getDeviceName();
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = ControllerCalibration.formatDeviceName(deviceInfo.getDeviceIdentify());
        }

        return deviceName;
    }

    public String getDeviceIdentify() {
        DeviceInfo deviceInfo = getConnectedDevice();
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "getDeviceIdentify, deviceInfo is null");
            return "";
        }

        String deviceIdentify = deviceInfo.getDeviceIdentify();
        return deviceIdentify != null ? deviceIdentify : "";
    }

    /**
     * A null listener stops the call before any rebind is attempted, so the bound service never
     * receives a replay with a null listener.
     */
    public void enableBluetoothSwitch(BtSwitchStateListener listener) {
        LogUtil.info(TAG, () -> "enableBluetoothSwitch");
        if (listener == null) {
            LogUtil.warn(TAG, () -> "enableBluetoothSwitch, callback is null");
            return;
        }

        if (mService == null) {
            LogUtil.warn(TAG, () -> "mService is null, need rebind with enable bluetooth callback");
            // 2：重新绑定后打开蓝牙开关
            VrConnectionManager.getInstance().bindServiceWithCallback(mContext, mServiceCallback,
                    2, listener);
            return;
        }

        execEnableBluetoothSwitch(listener);
    }

    /**
     * Returns an empty array, never null, both when there is no service and when the remote call
     * fails. Callers can therefore check the length alone.
     */
    public byte[] queryRawData() {
        if (mService == null) {
            return new byte[0];
        }
        try {
            // 1: this app's screens, as registered in registerServiceCallback
            return mService.getCalibrationData(1);
        } catch (RemoteException e) {
            return new byte[0];
        }
    }

    /**
     * Returns 0 both when no service is bound and when the remote call throws. Callers cannot tell
     * these cases apart from a real state of 0.
     */
    public int getBluetoothSwitchState() {
        LogUtil.info(TAG, () -> "getBluetoothSwitchState");
        int state = 0;
        if (mService != null) {
            try {
                state = mService.getState();
            } catch (RemoteException e) {
                LogUtil.warn(TAG, () -> "getBluetoothSwitchState, RemoteException");
            }
        }

        return state;
    }

    /**
     * The request itself goes through execConnectVrDevice, either at once or after the rebind
     * replays it through mServiceCallback.
     */
    public void connectVrDevice(DeviceInfo deviceInfo) {
        LogUtil.warn(TAG, () -> "connectVrDevice");
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "deviceInfo is null");
            return;
        }

        if (mService == null) {
            LogUtil.warn(TAG, () -> "mService is null, need rebind with connect callback");
            // 0：重新绑定后连接设备
            VrConnectionManager.getInstance().bindServiceWithCallback(mContext, mServiceCallback,
                    0, deviceInfo);
            return;
        }

        execConnectVrDevice(deviceInfo);
    }

    /**
     * The callback is stored before setMode is called, and the result comes back later as a type-3
     * data packet: processDataReceived passes it to notifyCalibrationPeriod, which calls onState.
     * A null callback or service drops the request without storing anything.
     */
    public void setCalibrationPeriod(int period, StateCallback callback) {
        LogUtil.info(TAG, () -> "setCalibrationPeriod, period = " + period);
        if (callback == null || mService == null) {
            LogUtil.warn(TAG, () -> "callback or mService is null");
            return;
        }

        mCalibrationCallback = callback;
        try {
            mService.setMode(period);
        } catch (RemoteException e) {
            LogUtil.warn(TAG, () -> "setCalibrationPeriod, RemoteException");
        }
    }

    /**
     * Unlike connectVrDevice, this also needs mContext, because execDisconnectVrDevice writes the
     * new-version tip setting through it.
     */
    public void disconnectVrDevice() {
        LogUtil.info(TAG, () -> "disconnectVrDevice");
        if (mContext == null) {
            LogUtil.warn(TAG, () -> "mContext is null");
            return;
        }

        if (mService == null) {
            LogUtil.warn(TAG, () -> "mService is null, need rebind with disconnect callback");
            // 1：重新绑定后断开设备
            VrConnectionManager.getInstance().bindServiceWithCallback(mContext, mServiceCallback,
                    1, null);
            return;
        }

        execDisconnectVrDevice();
    }

    // 控制器搜索
    public void startVrDeviceDiscovery(DiscoverListener listener) {
        // Returns without a rebind when the service is null. The flag is set before registering,
        // so devices found during the remote call are already passed to the listener.
        LogUtil.info(TAG, () -> "startVrDeviceDiscovery");
        if (listener == null || mService == null) {
            LogUtil.warn(TAG, () -> "discoverListener or mService is null");
            return;
        }

        mDiscoverListener = listener;
        mIsDiscovering = true;
        try {
            mService.registerEventCallback(mDeviceDiscoveryCallback);
        } catch (RemoteException e) {
            LogUtil.warn(TAG, () -> "startVrDeviceDiscovery, RemoteException");
        }
    }

    /**
     * The flag is cleared only when a service exists. With no service the flag keeps its value and
     * nothing is sent.
     */
    public void cancelVrDeviceDiscovery() {
        LogUtil.info(TAG, () -> "cancelVrDeviceDiscovery");
        if (mService != null) {
            try {
                mIsDiscovering = false;
                mService.reset();
            } catch (RemoteException e) {
                LogUtil.warn(TAG, () -> "cancelVrDeviceDiscovery, RemoteException");
            }
        }
    }

    /**
     * Each call creates a new OtaManager for the connected identify, which offers the controller the
     * file with its package version.
     */
    public void upgradeFirmware(UpgradeCallback installCallback, String filePath, String version) {
        // An invalid request returns without storing the callback, so the caller gets no upgrade
        // result at all.
        if (installCallback == null || TextUtils.isEmpty(filePath)) {
            LogUtil.warn(TAG, () -> "upgradeFirmware, param invalid");
            return;
        }

        if (mContext == null || mService == null) {
            LogUtil.warn(TAG, () -> "upgradeFirmware, mContext or mService is null");
            return;
        }

        LogUtil.info(TAG, () -> "start to upgrade firmware, firmwarePath = "
                + filePath);
        // Replaces any earlier pending callback. From this point the first finish or state report
        // from mOtaResultCallback consumes it.
        mInstallCallback = installCallback;
        // The identify is read from the shared connected-device copy at call time, so it targets
        // whichever device registerServiceCallback or the last active-state change last recorded.
        mFirmwareUpgrader = new OtaManager(mService, mConnectedDevice.getDeviceIdentify());
        mFirmwareUpgrader.transferOtaFile(version, 0, filePath,
                mOtaResultCallback);
    }

    /**
     * This stops discovery on the service but leaves mIsDiscovering unchanged, unlike
     * cancelVrDeviceDiscovery.
     */
    public void stopNearbyBackgroundScan() {
        LogUtil.info(TAG, () -> "stopNearbyBackgroundScan");
        if (mService == null) {
            LogUtil.warn(TAG, () -> "stopNearbyBackgroundScan, mService is null");
            return;
        }

        try {
            mService.stopDiscovery();
        } catch (RemoteException e) {
            LogUtil.warn(TAG, () -> "stopNearbyBackgroundScan exception, msg = "
                    + e.getMessage());
        }
    }

    /**
     * Matches by name only. A null argument or a null name returns false, and null entries in the
     * list are skipped.
     */
    public boolean checkDeviceExist(DeviceInfo deviceInfo) {
        LogUtil.info(TAG, () -> "checkDeviceExist");
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "deviceInfo is null");
            return false;
        }

        String deviceNameToFind = deviceInfo.getDeviceName();
        if (deviceNameToFind == null) {
            LogUtil.warn(TAG, () -> "deviceName is null");
            return false;
        }

        boolean isExist = false;
        for (DeviceInfo scannedDevice : mScannedDevices) {
            if ((scannedDevice != null) && (deviceNameToFind.equals(scannedDevice.getDeviceName()))) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    /**
     * Appends with no duplicate check, so the same device can appear twice unless callers check
     * first, for example with checkDeviceExist.
     */
    public void updateScanDeviceList(DeviceInfo deviceInfo) {
        LogUtil.info(TAG, () -> "updateScanDeviceList");
        mScannedDevices.add(deviceInfo);
    }

    /**
     * Sends the cached version, which is an empty string if no version reply has arrived yet.
     */
    public void checkRedDotOnPairSuccessUi() {
        LogUtil.info(TAG, () -> "checkRedDotOnPairSuccessUi");
        if (mPairSuccessListener != null) {
            mPairSuccessListener.onVersion(mBandVersion);
        }
    }

    /**
     * Registers mDeviceStateCallback and then seeds state from the service's current device list.
     * Only the first entry whose active state is 1 is copied; later entries are ignored because of
     * the break.
     */
    public final void registerServiceCallback() {
        try {
            LogUtil.info(TAG, () -> "registerServiceCallback");
            if (mService == null) {
                LogUtil.warn(TAG, () -> "mService is null, need rebind");
                VrConnectionManager.getInstance().bindService(false);
                return;
            }

            mService.registerListener(mDeviceStateCallback, 1);
            List<DeviceInfo> deviceList = mService.getDeviceList();
            if (deviceList == null || deviceList.size() == 0) {
                LogUtil.warn(TAG, () -> "list is null or size == 0");
                return;
            }

            int deviceState;
            for (DeviceInfo deviceInfo : deviceList) {
                if ((deviceInfo == null) || (deviceInfo.getDeviceActiveState() != 1)) {
                    continue;
                }

                mConnectedDevice.setDeviceIdentify(deviceInfo.getDeviceIdentify());
                mConnectedDevice.setDeviceName(deviceInfo.getDeviceName());
                mConnectedDevice.setDeviceActiveState(deviceInfo.getDeviceActiveState());
                deviceState = deviceInfo.getDeviceConnectState();
                mConnectedDevice.setDeviceConnectState(deviceState);
                // The version is requested only when none is cached and the device reports state
                // 2. For example, a device in state 1 gets no version request here.
                if (TextUtils.isEmpty(mBandVersion) && (deviceState == 2)) {
                    getFirmwareVersion();
                }

                // Sends the listed device's state to the listener as if it had changed, so a new
                // listener learns the current state right after binding.
                reportDeviceState(deviceState);
                break;
            }
        } catch (RemoteException e) {
            LogUtil.warn(TAG, () -> "registerServiceCallback, RemoteException");
        }
    }

    /**
     * Sends a confirm command to the connected identify. The reply arrives through sendDeviceData,
     * and processNormalTypeCommand recognizes it by its leading bytes 1 and 7 and stores it in
     * mBandVersion.
     */
    public final void getFirmwareVersion() {
        LogUtil.info(TAG, () -> "getFirmwareVersion");
        VRDeviceCommand command = HandshakeUtil.buildConfirmCommand();
        command.setIdentify(mConnectedDevice.getDeviceIdentify());
        if (mService == null) {
            LogUtil.warn(TAG, () -> "mService is null");
            return;
        }

        try {
            mService.sendCommand(command);
        } catch (RemoteException e) {
            LogUtil.warn(TAG, () -> "getFirmwareVersion, RemoteException");
        }
    }

    /**
     * Clears the deletion flag before calling addDevice, so isDeviceDeleted returns false even if
     * the remote call then throws.
     */
    public final void execConnectVrDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "execConnectVrDevice, deviceInfo is null");
            return;
        }

        // Exec methods may run from the rebind replay before mService has been refreshed, so they
        // fetch the service once more before giving up.
        if (mService == null) {
            mService = VrConnectionManager.getInstance().getService();
        }
        if (mService == null) {
            LogUtil.warn(TAG, () -> "execConnectVrDevice, mService is null");
            return;
        }

        try {
            mIsDeleteDevice = false;
            mService.addDevice(deviceInfo.getDeviceIdentify());
        } catch (RemoteException e) {
            LogUtil.warn(TAG, () -> "execConnectVrDevice, RemoteException");
        }
    }

    public final void execDisconnectVrDevice() {
        if (mConnectedDevice == null) {
            LogUtil.warn(TAG, () -> "execDisconnectVrDevice, mConnectedDevice is null");
            return;
        }

        if (mService == null) {
            mService = VrConnectionManager.getInstance().getService();
        }
        if (mService == null) {
            LogUtil.warn(TAG, () -> "execDisconnectVrDevice, mService is null");
            return;
        }

        // The local reset happens before removeDevice: the flag is set, the cached version cleared
        // and the new-version tip hidden. This local state changes even if the remote call fails.
        try {
            mIsDeleteDevice = true;
            getInstance().resetBandVersion();
            VersionCheckUtil.setShowNewVersionTip(mContext, false);
            mService.removeDevice(mConnectedDevice.getDeviceIdentify());
        } catch (RemoteException e) {
            LogUtil.warn(TAG, () -> "execDisconnectVrDevice, RemoteException");
        }
    }

    /**
     * Registers the caller's listener with the service. Any answer about the switch reaches that
     * listener directly, not this class.
     */
    public final void execEnableBluetoothSwitch(BtSwitchStateListener listener) {
        if (listener == null) {
            LogUtil.warn(TAG, () -> "execEnableBluetoothSwitch, callback is null");
            return;
        }

        if (mService == null) {
            mService = VrConnectionManager.getInstance().getService();
        }
        if (mService == null) {
            LogUtil.warn(TAG, () -> "execEnableBluetoothSwitch, mService is null");
            return;
        }

        try {
            mService.registerStateCallback(listener);
        } catch (RemoteException e) {
            LogUtil.warn(TAG, () -> "execEnableBluetoothSwitch RemoteException, msg = " + e.getMessage());
        }
    }

    /**
     * Filters out nameless devices and names that ControllerCalibration does not support. A
     * survivor is copied to a new DeviceInfo that carries only its name and identify.
     */
    public final void processDeviceDiscovered(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "processDeviceDiscovered, deviceInfo is null");
            return;
        }

        String deviceName = deviceInfo.getDeviceName();
        if (TextUtils.isEmpty(deviceName)) {
            return;
        }

        if (!ControllerCalibration.isSupportedDevice(deviceName)) {
            return;
        }
        LogUtil.info(TAG, () -> "processDeviceDiscovered, discover device = " + deviceName);

        DeviceInfo btDeviceInfo = new DeviceInfo();
        btDeviceInfo.setDeviceName(deviceName);
        btDeviceInfo.setDeviceIdentify(deviceInfo.getDeviceIdentify());

        addDeviceToScannedList(btDeviceInfo);
    }

    /**
     * State 2 records the device and asks for its version, and state 3 ends any pending upgrade
     * with code 0. Every state, including these two, is then reported to the status listener.
     */
    public final void processDeviceConnectionStateChange(DeviceInfo deviceInfo, int deviceState) {
        LogUtil.info(TAG, () -> "processDeviceConnectionStateChange, deviceState = " + deviceState);
        // Without device info the whole update is skipped, including the connected-device copy
        // and the version request.
        if (deviceInfo == null) {
            LogUtil.warn(TAG,
                    () -> "deviceInfo is null");
            return;
        }

        if (deviceState == 2) {
            mConnectedDevice.setDeviceIdentify(deviceInfo.getDeviceIdentify());
            mConnectedDevice.setDeviceName(deviceInfo.getDeviceName());

            // Unlike registerServiceCallback, this path asks for the version every time state 2
            // arrives, even when a version is already cached.
            getFirmwareVersion();
        }

        if (deviceState == 3) {
            UpgradeCallback installCallback = takeInstallCallback();
            if (installCallback != null) {
                LogUtil.warn(TAG, () -> "device disconnect, so start to notify ui");
                installCallback.onUpgradeFailed(0);
            }
        }

        reportDeviceState(deviceState);
    }

    /**
     * The callback is taken before it is called, so a later finish or state report for the same
     * upgrade finds null and only logs.
     */
    public final void processUpgradeFailed(int errorCode, String extraMsg) {
        LogUtil.warn(TAG, () -> "processUpgradeFailed, errorCode = " + errorCode);
        UpgradeCallback installCallback = takeInstallCallback();
        if (installCallback == null) {
            LogUtil.warn(TAG, () -> "mInstallCallback is null");
            return;
        }

        installCallback.onUpgradeFailed(errorCode);
        // For code 109002, extraMsg is parsed only when it is an integer string, and the value is
        // only logged. Any other extra is ignored.
        if (errorCode == 109002 && StringUtils.isIntegerString(
                extraMsg)) {
            int batteryPercent = Integer.parseInt(extraMsg);
            LogUtil.info(TAG, () -> "batteryPercent = " + batteryPercent);
        }
    }

    /**
     * Reads the callback without clearing it, so progress can be reported many times until a
     * finish or state report takes the callback.
     */
    public final void notifyUpgradeProgress(int percent) {
        UpgradeCallback installCallback = mInstallCallback;
        if (installCallback != null) {
            installCallback.onUpgradeProgress(percent);
        }
    }

    public final void processUpgradeFileRespond(int checkRet) {
        LogUtil.info(TAG, () -> "processUpgradeFileRespond, checkResult = " + checkRet);
        if (mContext == null) {
            LogUtil.warn(TAG, () -> "mContext is null");
            return;
        }

        UpgradeCallback installCallback = takeInstallCallback();
        if (installCallback == null) {
            LogUtil.warn(TAG, () -> "mInstallCallback is null");
            return;
        }

        // Any non-zero check result counts as success. Zero is reported as failure with code 1002.
        if (checkRet != 0) {
            LogUtil.info(TAG, () -> "upgrade success");
            installCallback.onUpgradeSuccess();
        } else {
            LogUtil.info(TAG, () -> "upgrade failed");
            installCallback.onUpgradeFailed(1002);
        }
    }

    /**
     * Synchronized read and clear, so that when binder callbacks race, only one of them gets the
     * callback and reports the final result.
     */
    private synchronized UpgradeCallback takeInstallCallback() {
        UpgradeCallback callback = mInstallCallback;
        mInstallCallback = null;
        return callback;
    }

    /**
     * Checks the name against mScannedDevices and notifies the listener only for a new name while
     * discovery is active. It never adds to the list, so the same name is reported again until
     * something adds it, for example updateScanDeviceList.
     */
    public final void addDeviceToScannedList(DeviceInfo deviceToAdd) {
        if (deviceToAdd == null) {
            LogUtil.warn(TAG, () -> "addDeviceToScannedList, deviceInfo is null");
            return;
        }

        String deviceNameToAdd = deviceToAdd.getDeviceName();
        if (deviceNameToAdd == null) {
            LogUtil.warn(TAG, () -> "addDeviceToScannedList, deviceNameToAdd is null");
            return;
        }

        boolean isNeedAdd = true;
        for (DeviceInfo scannedDevice : mScannedDevices) {
            if ((scannedDevice != null) && (deviceNameToAdd.equals(scannedDevice.getDeviceName()))) {
                isNeedAdd = false;
                break;
            }
        }

        // 非新设备则直接返回
        if (!isNeedAdd) {
            return;
        }

        LogUtil.info(TAG, () -> "addDeviceToScannedList, deviceName to add = " + deviceNameToAdd);
        if (mDiscoverListener != null && mIsDiscovering) {
            mDiscoverListener.onDeviceFound(deviceToAdd);
        }
    }

    /**
     * The third argument, which the stub receives as count, picks the handling. Other values are
     * dropped, and empty or null content is dropped before that choice.
     */
    public final void processDataReceived(int type, byte[] content, int originType) {
        if ((content == null) || (content.length == 0)) {
            LogUtil.warn(TAG, () -> "processDataReceived, dataContent is null or size == 0");
            return;
        }

        String hexData = HexUtils.bytesToHex(content);
        // 1：普通命令，3：校准周期
        switch (originType) {
            case 1:
                processNormalTypeCommand(hexData);
                break;
            // For calibration packets the content is not parsed: the type argument itself is
            // passed on as the period.
            case 3:
                notifyCalibrationPeriod(type);
                break;
            default:
                break;
        }
    }

    /**
     * The state is stored before the listener check, so getDeviceConnectState stays current even
     * with no listener. Codes 3 and 4 both map to disconnected, and any other code is only logged.
     */
    public final void reportDeviceState(int deviceState) {
        LogUtil.info(TAG, () -> "reportDeviceState, deviceState = " + deviceState);
        mDeviceConnectState = deviceState;
        if (mConnectStatusListener == null) {
            LogUtil.warn(TAG, () -> "mConnectStatusListener is null");
            return;
        }

        switch (deviceState) {
            case 1:
                mConnectStatusListener.onDeviceConnected();
                break;
            case 3:
            case 4:
                mConnectStatusListener.onDeviceDisconnected();
                break;
            case 2:
                mConnectStatusListener.onDeviceActive();
                break;
            default:
                LogUtil.warn(TAG, () -> "reportDeviceState, switch default");
                break;
        }
    }

    public final void notifyCalibrationPeriod(int calibrationPeriod) {
        if (mCalibrationCallback != null) {
            mCalibrationCallback.onState(calibrationPeriod);
        }
    }

    /**
     * The hex string is turned back into bytes, and the first two bytes pick the handler. For
     * example, a packet starting 01 07 is a version reply, and 01 0F is only logged.
     */
    public final void processNormalTypeCommand(String hexData) {
        byte[] byteData = HexUtils.hexToBytes(hexData);
        if (byteData.length < 2) {
            LogUtil.warn(TAG, () -> "processNormalTypeCommand, byteData length is invalid");
            return;
        }

        byte firstParam = byteData[0];
        byte secondParam = byteData[1];
        if ((firstParam == 1) && (secondParam == 7)) {
            mBandVersion = HandshakeUtil.resolveDeviceVersionInfo(byteData);
            LogUtil.info(TAG, () -> bandVersionText());
            // The version is stored before this check, so checkRedDotOnPairSuccessUi can still
            // deliver it later when there is no listener now.
            if (mContext == null || mPairSuccessListener == null) {
                return;
            }
            LogUtil.info(TAG, () -> "start to callback success view");
            mPairSuccessListener.onVersion(mBandVersion);
        } else if ((firstParam == 1) && (secondParam == 15)) {
            LogUtil.info(TAG, () -> "receive mac response");
        } else {
            // Every other packet is forwarded whole to the current upgrader, with 0 as its first
            // argument. Packets are ignored when no upgrade has been started.
            if (mFirmwareUpgrader != null) {
                mFirmwareUpgrader.onDeviceResponse(0, byteData);
            }
        }
    }

    private String deviceConnectStateText() {
        return "getDeviceConnectState, mDeviceConnectState = " + mDeviceConnectState;
    }

    private String deleteStateText() {
        return "checkHasDeleteDevice, mIsDeleteDevice = " + mIsDeleteDevice;
    }

    private String bandVersionText() {
        return "mBandVersion = " + mBandVersion;
    }

    /**
     * A missing extra reads as 0, so anything other than 2 counts as disconnected: the service
     * reference and the bound flag are cleared, and later requests then take the rebind paths.
     */
    public final void processServiceState(SafeIntent safeIntent) {
        int state = safeIntent.getIntExtra("ServiceConnState", 0);
        if (state != 2) {
            LogUtil.warn(TAG, () -> "serviceState disconnected");
            mIsServiceBound = false;
            mService = null;
            return;
        }

        LogUtil.info(TAG, () -> "serviceState connected");
        // The reference is refreshed on every connected broadcast, but callbacks are registered
        // only on the first one after a disconnect.
        mService = VrConnectionManager.getInstance().getService();
        if (mIsServiceBound) {
            LogUtil.info(TAG, () -> "already connectService, no need do again");
            return;
        }

        mIsServiceBound = true;
        registerServiceCallback();
    }

    /**
     * Called by reportDeviceState: state 1 gives onDeviceConnected, 2 gives onDeviceActive, and 3
     * or 4 give onDeviceDisconnected.
     */
    public interface ConnectStatusListener {
        void onDeviceConnected();

        void onDeviceDisconnected();

        void onDeviceActive();
    }

    /**
     * For each upgrade, at most one of onUpgradeSuccess or onUpgradeFailed is called, because the
     * callback is cleared when taken. onUpgradeProgress may come any number of times before that.
     */
    public interface UpgradeCallback {
        void onUpgradeSuccess();

        void onUpgradeFailed(int errorCode);

        void onUpgradeProgress(int percent);
    }

    /**
     * onDeviceFound is called once per new name while discovery is active. onDiscoveryFinished
     * comes from the discovery stub's startScan callback.
     */
    public interface DiscoverListener {
        void onDiscoveryFinished();

        void onDeviceFound(DeviceInfo deviceInfo);
    }
}
