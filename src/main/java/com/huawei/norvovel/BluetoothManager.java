/*
 * Singleton that sits between the app and a remote VR handle service reached over AIDL. It tracks
 * whether that service is connected through a broadcast guarded by a permission. It passes
 * connect, disconnect, scan, Bluetooth-enable, calibration and OTA requests to the service handle,
 * and turns the service's callbacks into listener calls. When a request arrives while no handle
 * exists, it is deferred by binding with mBindCallback, which later re-enters the matching exec
 * method. Device state, data packets, discovery results and OTA results arrive on the Stub
 * callbacks, which reject callers that fail the UID check. The connected-device record, band
 * version, connect state and scan flags are shared by callbacks and public methods, and install
 * relies on a prior connection for the device identifier and the version learned by the firmware
 * query.
 */
package com.huawei.norvovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.norvovel.application.NorvoVelApplication;
import com.huawei.norvovel.callback.BandVersionInfoCallback;
import com.huawei.norvovel.callback.CalibrationCallBack;
import com.huawei.norvovel.commonutil.CommonUtil;
import com.huawei.norvovel.commonutil.ControllerUtil;
import com.huawei.norvovel.commonutil.HandshakeUtil;
import com.huawei.norvovel.commonutil.HexUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.commonutil.VrThreadPoolManager;
import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.datatype.VRDeviceCommand;
import com.huawei.norvovel.otamanager.OtaManager;
import com.huawei.vrhandle.service.ServiceBindCallback;
import com.huawei.vrhandle.service.ValroViaConnectionManager;
import com.huawei.vrhandle.versionmanager.manager.OtaVersionManager;
import com.huawei.vrhandle.versionmanager.utils.BandVersionDownloadUtil;
import com.huawei.vrhandle.versionmanager.utils.thread.BandStatusReportThread;
import com.huawei.norvovel.versionmanager.versioninfo.BandInfo;
import com.huawei.norvovel.versionmanager.versioninfo.BandStatusReportInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * the management class of BT
 *
 */

public class BluetoothManager {

    private static final String TAG = LogUtil.generateTag("BluetoothManager");

    /**
     * an interface to callback while bluetooth connecting status changes
     */
    public interface ConnectStatusListener {
        /**
         * callback while bluetooth connected
         */
        void onConnected();

        /**
         * callback while bluetooth disconnected
         */
        void onDisconnected();

        /**
         * callback while bluetooth is connecting
         */
        void onConnecting();
    }

    /**
     * an interface to callback while bluetooth OTA status changes
     */
    public interface InstallCallback {
        /**
         * callback with the progress of the bluetooth OTA file transfer
         *
         * @param percentage percentage
         */
        void onFileTransfer(int percentage);

        /**
         * callback while bluetooth OTA is successful
         */
        void onUpgradeSuccess();

        /**
         * callback while bluetooth OTA fails
         *
         * @param errorCode errorCode
         */
        void onUpgradeFailed(int errorCode);
    }

    /**
     * an interface to callback while device founded during bluetooth scanning
     */
    public interface DiscoverListener {
        /**
         * callback while device found
         *
         * @param deviceInfo found device
         */
        void onDiscoverDevice(DeviceInfo deviceInfo);

        /**
         * callback while scanning ends
         */
        void onDiscoverTimeout();
    }

    /**
     * Created lazily under the class lock in getInstance; that single instance owns the broadcast
     * receiver registered in its constructor.
     */
    private static BluetoothManager sBluetoothManager = null;
    /**
     * Filled only through updateScanDeviceList and searched by name in checkDeviceExist and
     * addDeviceToScannedList; being copy-on-write, those loops walk a snapshot, so an add from
     * another thread during iteration does not throw.
     */
    private List<DeviceInfo> mScanningDeviceInfoList;
    /**
     * Never reassigned after construction: connection updates mutate this one object, so a caller
     * holding the result of acquireConnectedDevice sees later identifier and name changes. Its
     * identifier addresses disconnects, firmware queries, OTA transfers and status reports.
     */
    private DeviceInfo mConnectedDevice;
    private Context mContext;
    private ConnectStatusListener mConnectStatusListener;
    /**
     * Set by install and cleared after a success response or a disconnect during an upgrade; every
     * OTA handler reads it once into a local, so a concurrent clear cannot null it between the
     * check and the call.
     */
    private InstallCallback mInstallCallback;
    private DiscoverListener mDiscoverListener;
    private BandVersionInfoCallback mBandVersionInfoCallback;
    /**
     * Created anew by each install; until the first install, normal-type packets other than the
     * version and 1/15 responses are dropped.
     */
    private OtaManager mOtaManager;

    private String mFirmwareSize;
    /**
     * Empty until a service 1, command 7 packet is decoded, and reset to empty by a disconnect
     * request; registerServiceCallback only sends the firmware query while it is empty.
     */
    private String mBandVersion;
    private CalibrationCallBack mCalibrationCallBack;
    /**
     * Remote handle; while null, requests are either deferred through a bind or dropped. It is set
     * from the connected broadcast, from checkService, or lazily by the exec methods.
     */
    private IUXHanleServiceAidl mService;
    /**
     * Chooses how a discovered device is handled: 1 filters by name, 2 forwards every device, and
     * the initial 3 or any other value only logs.
     */
    private int mBluetoothScanType;
    /**
     * Last state passed to reportDeviceState or setDeviceConnectState.
     */
    private int mDeviceConnectState;
    private boolean mIsDuringScanning;
    private boolean mIsDuringCheck;
    /**
     * Set when a disconnect request reaches the remote call and cleared when a connect request
     * does; read by checkHasDeleteDevice.
     */
    private boolean mIsDeleteDevice;
    /**
     * Guards processServiceStateChange so the device state callback is registered once per service
     * connection; it is cleared whenever a non-connected state arrives.
     */
    private boolean mIsServiceConnected;


    /**
     * Receives the outcome of a deferred bind and replays the pending request through the matching
     * exec method, which fetches the handle again itself.
     */
    private ServiceBindCallback mBindCallback = new ServiceBindCallback() {
        @Override
        public void onConnectVrDevice(DeviceInfo deviceInfo) {
            execConnectVrDevice(deviceInfo);
        }

        @Override
        public void onDisconnectVrDevice() {
            execDisconnectVrDevice();
        }

        @Override
        public void onEnableBluetooth(IBTSwitchStateAidl bluetoothStateCallback) {
            execEnableBluetoothSwitch(bluetoothStateCallback);
        }
    };

    /**
     * Only broadcasts from senders holding the permission given at registration reach this
     * receiver, and any action other than the bond state change is ignored.
     */
    private BroadcastReceiver mServiceStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                LogUtil.w(TAG,
                    () -> "mServiceStateChangedReceiver onReceive, intent is null");
                return;
            }
            String action = intent.getAction();
            if ("com.huawei.vrhandle.action.BOND_STATE_CHANGED".equals(action)) {
                processServiceStateChange(intent);
            }
        }
    };

    /**
     * Device events from the service: state changes and data packets go to the process methods,
     * and the DeviceInfo that comes with a data packet is not used.
     */
    private IVRDeviceStateAidl.Stub mBluetoothDeviceStateAidlCallback
        = new IVRDeviceStateAidl.Stub() {
        @Override
        public void onDeviceConnectionStateChanged(DeviceInfo deviceInfo, int deviceState) {
            processDeviceConnectionStateChange(deviceInfo, deviceState);
        }

        @Override
        public void onDataReceived(DeviceInfo deviceInfo, int length, byte[] dataContent,
            int dataType) {
            processDataReceived(length, dataContent, dataType);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            // Each incoming binder transaction checks the caller UID first; a result of -1 returns
            // false, so no callback method runs for that caller.
            if (CommonUtil.checkAidlPermission(getCallingUid()) == -1) {
                LogUtil.e(TAG,
                    () -> "mBluetoothDeviceStateAidlCallback onTransact, check aidl permission"
                        + " fail");
                return false;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    private IBTDeviceDiscoverAidl.Stub mDeviceDiscoveryCallback
        = new IBTDeviceDiscoverAidl.Stub() {
        @Override
        public void onDeviceDiscovered(DeviceInfo deviceInfo) {
            processDeviceDiscovered(deviceInfo);
        }

        @Override
        public void onDeviceDiscoveryFinished() {
            LogUtil.i(TAG, () -> "enter onDeviceDiscoveryFinished");
            if (null != mDiscoverListener) {
                mDiscoverListener.onDiscoverTimeout();
            }
            mIsDuringScanning = false;
        }

        @Override
        public void onDeviceDiscoveryCanceled() {
            LogUtil.i(TAG, () -> "enter onDeviceDiscoveryCanceled");
            mIsDuringScanning = false;
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            LogUtil.w(TAG, () -> "enter onFailure");
            mIsDuringScanning = false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            if (CommonUtil.checkAidlPermission(getCallingUid()) == -1) {
                LogUtil.e(TAG, () -> "mDeviceDiscoveryCallback onTransact, "
                    + "check aidl permission fail");
                return false;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * OTA progress, failure and the final response are passed on to the install callback by the
     * process methods.
     */
    private IOTAResultAidl.Stub mOtaResultAidlCallback = new IOTAResultAidl.Stub() {
        @Override
        public void onFileTransferState(int percentage) {
            processUpgradeFileTransfering(percentage);
        }

        @Override
        public void onUpgradeFailed(int errorCode, String additionInfo) {
            processUpgradeFailed(errorCode, additionInfo);
        }

        @Override
        public void onFileRespond(int updateResult) {
            processUpgradeFileRespond(updateResult);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            if (CommonUtil.checkAidlPermission(getCallingUid()) == -1) {
                LogUtil.e(TAG, () -> "mOtaResultAidlCallback onTransact, "
                    + "check aidl permission fail");
                return false;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * Starts with no handle, no listeners, empty version and size strings, scan type 3 and state
     * 0. The receiver is registered only when the application context exists; with a null context
     * no service state broadcast arrives, and mService can then only come from checkService or the
     * exec methods.
     */
    private BluetoothManager() {
        mScanningDeviceInfoList = new CopyOnWriteArrayList<>();
        mConnectedDevice = new DeviceInfo();
        mConnectStatusListener = null;
        mBandVersionInfoCallback = null;
        mOtaManager = null;
        mFirmwareSize = "";
        mBandVersion = "";
        mService = null;
        mBluetoothScanType = 3;
        mDeviceConnectState = 0;
        mIsDuringScanning = false;
        mIsDuringCheck = false;
        mIsDeleteDevice = false;
        mIsServiceConnected = false;
        mContext = NorvoVelApplication.getAppContext();
        if (null == mContext) {
            LogUtil.w(TAG, () -> "BluetoothManager, mContext is null");
        } else {
            IntentFilter filter = new IntentFilter("com.huawei.vrhandle.action.BOND_STATE_CHANGED");
            mContext.registerReceiver(mServiceStateChangedReceiver, filter,
                "com.huawei.vrhandle.permission.LOCAL_BROADCAST", null);
        }
    }

    /**
     * Get the singleton instance. {@link #sBluetoothManager}
     *
     * @return {@link #sBluetoothManager}
     */
    public static BluetoothManager getInstance() {
        // The class lock makes the null check and the creation atomic, so concurrent first calls
        // get one instance and one receiver registration.
        synchronized (BluetoothManager.class) {
            if (null == sBluetoothManager) {
                sBluetoothManager = new BluetoothManager();
            }
            return sBluetoothManager;
        }
    }



    /**
     * Any state other than 2, including a missing extra that defaults to 0, counts as
     * disconnected: the handle is dropped and the guard cleared so the next connected broadcast
     * registers again. Example: two broadcasts with state 2 refresh the handle both times but
     * register callbacks only on the first.
     */
    private void processServiceStateChange(Intent intent) {
        int serviceState =
            intent.getIntExtra("ServiceConnState", 0);
        if (2 != serviceState) {
            LogUtil.w(TAG, () -> "serviceState disconnected");
            mIsServiceConnected = false;
            mService = null;
            return;
        }
        LogUtil.i(TAG, () -> "serviceState connected");
        mService = ValroViaConnectionManager.getInstance().getServiceHandle();
        if (mIsServiceConnected) {
            LogUtil.i(TAG, () -> "already connectService, no need do again");
            return;
        }
        mIsServiceConnected = true;
        registerServiceCallback();
    }

    /**
     * Example: state 2 stores the device's identifier and name and sends the firmware query before
     * the listener hears onConnected; state 3 during an upgrade first fails the install with code
     * 0. Every state, unknown values included, is then stored by reportDeviceState.
     */
    private void processDeviceConnectionStateChange(DeviceInfo deviceInfo, int deviceState) {
        LogUtil.i(TAG, () -> "processDeviceConnectionStateChange, deviceState = " + deviceState);
        // Without device info the whole update is dropped. The connected device, the
        // firmware query, the OTA failure notice and mDeviceConnectState all stay unchanged.
        if (null == deviceInfo) {
            LogUtil.w(TAG, () -> "deviceInfo is null");
            return;
        }
        if (2 == deviceState) {
            mConnectedDevice.setDeviceIdentify(deviceInfo.getDeviceIdentify());
            mConnectedDevice.setDeviceName(deviceInfo.getDeviceName());
            getFirmwareVersion();
        }
        // The field is read once and cleared before the call, so a later OTA failure or response
        // finds no callback and the UI is not notified twice.
        final InstallCallback installCallback = mInstallCallback;
        if (3 == deviceState
            && installCallback != null) {
            LogUtil.w(TAG,
                () -> "device disconnect, so start to notify ui");
            mInstallCallback = null;
            installCallback.onUpgradeFailed(0);
        }
        reportDeviceState(deviceState);
    }

    /**
     * The payload is hex-encoded here and decoded again by processNormalTypeCommand; type 3 passes
     * only the reported length, and other types and empty payloads are dropped.
     */
    private void processDataReceived(int dataLength, byte[] dataContent, int dataType) {
        if ((null == dataContent) || (0 == dataContent.length)) {
            LogUtil.w(TAG, () -> "processDataReceived, "
                + "dataContent is null or size == 0");
            return;
        }
        String dataString = HexUtil.convertByteArrayToHex(dataContent);
        switch (dataType) {
            case 1:
                processNormalTypeCommand(dataString);
                break;
            case 3:
                processCalibrationTypeCommand(dataLength);
                break;
            default:
                break;
        }
    }

    private void processDeviceDiscovered(DeviceInfo deviceInfo) {
        if (null == deviceInfo) {
            LogUtil.w(TAG, () -> "processDeviceDiscovered, deviceInfo is null");
            return;
        }
        // Dispatches on the scan type saved by the last startVrDeviceDiscovery call.
        switch (mBluetoothScanType) {
            case 1:
                processNormalScan(deviceInfo);
                break;
            case 2:
                processRetryScan(deviceInfo);
                break;
            default:
                LogUtil.w(TAG, () -> "processDeviceDiscovered, switch default case");
                break;
        }
    }

    /**
     * Every percentage is forwarded, but only multiples of 10 are logged: 30 is logged, 35 is not.
     */
    private void processUpgradeFileTransfering(int percentage) {
        if (0 == percentage % 10) {
            LogUtil.i(TAG, () -> "processUpgradeFileTransfering, percentage = " + percentage);
        }
        final InstallCallback installCallback = mInstallCallback;
        if (null != installCallback) {
            installCallback.onFileTransfer(percentage);
        }
    }

    /**
     * Unlike the success path, a failure leaves the callback registered. For code 109002 the extra
     * info is parsed into batteryPercent and logged only when the parse check passes, so a
     * non-numeric string cannot throw.
     */
    private void processUpgradeFailed(int errorCode, String additionInfo) {
        LogUtil.w(TAG, () -> "processUpgradeFailed, errorCode = " + errorCode);
        final InstallCallback installCallback = mInstallCallback;
        if (null == installCallback) {
            LogUtil.w(TAG, () -> "mInstallCallback is null");
            return;
        }
        int batteryPercent;
        installCallback.onUpgradeFailed(errorCode);
        if (109002 == errorCode
            && CommonUtil.tryParseStringToDecimalInteger(additionInfo)) {
            batteryPercent = Integer.parseInt(additionInfo);
            LogUtil.i(TAG, () -> "batteryPercent = " + batteryPercent);
        }
    }

    /**
     * The downloaded package is deleted first, whatever the result and whether or not a callback
     * exists; a null context skips everything. A nonzero result counts as success: notify, clear
     * the callback and report operate type 3. Zero fails with 1002 and reports type 4, and the
     * callback stays set.
     */
    private void processUpgradeFileRespond(int checkResult) {
        LogUtil.i(TAG, () -> "processUpgradeFileRespond, checkResult = " + checkResult);
        if (null == mContext) {
            LogUtil.w(TAG, () -> "mContext is null");
            return;
        }
        OtaVersionManager.getInstance().deleteDfu(mContext);
        final InstallCallback installCallback = mInstallCallback;
        if (null == installCallback) {
            LogUtil.w(TAG, () -> "mInstallCallback is null");
        } else if (0 != checkResult) {
            //notify UI upgrade is finished
            installCallback.onUpgradeSuccess();
            mInstallCallback = null;
            // report update result to server
            reportUpdateFinishStatus(mContext, 3);
        } else {
            //not allowed to perform ota
            LogUtil.i(TAG, () -> "checkResult == 0");
            installCallback.onUpgradeFailed(1002);
            reportUpdateFinishStatus(mContext, 4);
        }
    }

    /**
     * clear {@link #mScanningDeviceInfoList}
     */
    public void clearScanningList() {
        mScanningDeviceInfoList.clear();
    }

    /**
     * Get scanningDeviceInfoList. {@link #mScanningDeviceInfoList}
     *
     * @return {@link #mScanningDeviceInfoList}
     */
    public List<DeviceInfo> acquireScanningList() {
        // Returns the live list, not a copy, so a caller's changes affect the name checks here.
        return mScanningDeviceInfoList;
    }

    /**
     * Get connectedDevice. {@link #mConnectedDevice}
     *
     * @return {@link #mConnectedDevice}
     */
    public DeviceInfo acquireConnectedDevice() {
        return mConnectedDevice;
    }

    /**
     * get connecting device
     *
     * @return connecting device
     */
    public DeviceInfo acquireConnectingDevice() {
        return mConnectedDevice;
    }

    /**
     * connect to device
     *
     * @param deviceInfo deviceInfo
     */
    public void connectVrDevice(DeviceInfo deviceInfo) {
        LogUtil.w(TAG, () -> "connectVrDevice");
        if (null == deviceInfo) {
            LogUtil.w(TAG, () -> "deviceInfo is null");
            return;
        }
        // Without a handle the request is deferred: a bind starts with code 0 and the device, and
        // mBindCallback later hands that device to execConnectVrDevice. With a handle the connect
        // happens at once.
        if (null == mService) {
            LogUtil.w(TAG, () -> "mService is null, need rebind with connect callback");
            ValroViaConnectionManager.getInstance().bindServiceWithCallback(mContext,
                mBindCallback, 0, deviceInfo);
        } else {
            execConnectVrDevice(deviceInfo);
        }
    }

    private void execConnectVrDevice(DeviceInfo deviceInfo) {
        if (null == deviceInfo) {
            LogUtil.w(TAG, () -> "execConnectVrDevice, deviceInfo is null");
            return;
        }
        // The bind callback can run while mService is still null, so the handle is fetched again
        // here; if it is still missing, the request ends with only a log entry.
        if (null == mService) {
            mService = ValroViaConnectionManager.getInstance().getServiceHandle();
        }
        if (null == mService) {
            LogUtil.w(TAG, () -> "execConnectVrDevice, mService is null");
            return;
        }
        try {
            // Cleared before the remote call, so the flag changes even if the call throws.
            mIsDeleteDevice = false;
            mService.connectVRDevice(deviceInfo.getDeviceIdentify());
        } catch (RemoteException e) {
            // catch异常，log
            LogUtil.w(TAG, () -> "execConnectVrDevice, RemoteException");
        }
    }

    /**
     * get controller data
     *
     * @return controller data
     */
    public byte[] getControllerData() {
        // Returns an empty array instead of null when there is no handle or the call fails;
        // otherwise it returns whatever the service hands back.
        if (null == mService) {
            return new byte[0];
        }
        try {
            return mService.getControllerData();
        } catch (RemoteException e) {
            return new byte[0];
        }
    }

    /**
     * disconnect device
     */
    public void disconnectVrDevice() {
        LogUtil.i(TAG, () -> "disconnectVrDevice");
        // A context is required even when a handle exists; without a handle a bind starts with
        // code 1 and no device, and the bind callback then runs execDisconnectVrDevice.
        if (null == mContext) {
            LogUtil.w(TAG, () -> "mContext is null");
            return;
        }
        if (null == mService) {
            LogUtil.w(TAG, () -> "mService is null, need rebind with disconnect callback");
            ValroViaConnectionManager.getInstance().bindServiceWithCallback(mContext, mBindCallback,
                1, null);
        } else {
            execDisconnectVrDevice();
        }
    }

    private void execDisconnectVrDevice() {
        if (null == mConnectedDevice) {
            LogUtil.w(TAG, () -> "execDisconnectVrDevice, mConnectedDevice is null");
            return;
        }
        if (null == mService) {
            mService = ValroViaConnectionManager.getInstance().getServiceHandle();
        }
        if (null == mService) {
            LogUtil.w(TAG, () -> "execDisconnectVrDevice, mService is null");
            return;
        }
        try {
            // The delete flag, OTA update state, band version and band check flag are all reset
            // before the remote call, so they stay reset even if it throws. The empty version
            // makes the next registration query the firmware again.
            mIsDeleteDevice = true;
            OtaVersionManager.getInstance().resetBandUpdate(mContext);
            BluetoothManager.getInstance().resetBandVersion();
            BluetoothManager.getInstance().setDuringBandCheckState(false);
            mService.disconnectVRDevice(mConnectedDevice.getDeviceIdentify());
        } catch (RemoteException e) {
            // catch异常，log
            LogUtil.w(TAG, () -> "execDisconnectVrDevice, RemoteException");
        }
    }

    /**
     * cancel device discovery
     */
    public void cancelVrDeviceDiscovery() {
        LogUtil.i(TAG, () -> "cancelVrDeviceDiscovery");
        if (null == mService) {
            return;
        }
        try {
            // Cleared before the remote call; onDeviceDiscoveryCanceled clears it again if the
            // service reports the cancel.
            mIsDuringScanning = false;
            mService.cancelVRDeviceDiscovery();
        } catch (RemoteException e) {
            // catch异常，log
            LogUtil.w(TAG, () -> "cancelVrDeviceDiscovery, RemoteException");
        }
    }

    /**
     * Get bluetooth switch state
     *
     * @return bluetooth switch state
     */
    public int getBluetoothSwitchState() {
        LogUtil.i(TAG, () -> "getBluetoothSwitchState");
        // 0 is returned when there is no handle or the call fails.
        int bluetoothSwitchState = 0;
        if (null != mService) {
            try {
                bluetoothSwitchState = mService.getBTSwitchState();
            } catch (RemoteException e) {
                // catch异常，log
                LogUtil.w(TAG, () -> "getBluetoothSwitchState, RemoteException");
            }
        }
        return bluetoothSwitchState;
    }

    /**
     * enable bluetooth switch
     *
     * @param switchCallback bluetooth switch callback
     */
    public void enableBluetoothSwitch(IBTSwitchStateAidl switchCallback) {
        LogUtil.i(TAG, () -> "enableBluetoothSwitch");
        if (null == switchCallback) {
            LogUtil.w(TAG, () -> "enableBluetoothSwitch, callback is null");
            return;
        }
        // Deferred with code 2 and the switch callback when there is no handle; mBindCallback
        // passes that callback to execEnableBluetoothSwitch.
        if (null == mService) {
            LogUtil.w(TAG, () -> "mService is null, need rebind with enable bluetooth callback");
            ValroViaConnectionManager.getInstance().bindServiceWithCallback(mContext,
                mBindCallback, 2, switchCallback);
        } else {
            execEnableBluetoothSwitch(switchCallback);
        }
    }

    private void execEnableBluetoothSwitch(IBTSwitchStateAidl switchCallback) {
        if (null == switchCallback) {
            LogUtil.w(TAG, () -> "execEnableBluetoothSwitch, callback is null");
            return;
        }
        if (null == mService) {
            mService = ValroViaConnectionManager.getInstance().getServiceHandle();
        }
        if (null == mService) {
            LogUtil.w(TAG, () -> "execEnableBluetoothSwitch, mService is null");
            return;
        }
        try {
            mService.enableBTSwitch(switchCallback);
        } catch (RemoteException e) {
            // catch异常，log
            LogUtil.w(TAG, () -> "execEnableBluetoothSwitch RemoteException, msg = " + e.getMessage());
        }
    }

    /**
     * start device discovery
     *
     * @param scanType scanType
     * @param listener listener
     */
    public void startVrDeviceDiscovery(int scanType, DiscoverListener listener) {
        LogUtil.i(TAG, () -> "startVrDeviceDiscovery, scanType = " + scanType);
        // Needs both a listener and a live handle, and never binds on its own; type, listener and
        // scan flag are set before the remote call.
        if ((null == listener) || (null == mService)) {
            LogUtil.w(TAG, () -> "discoverListener or mService is null");
            return;
        }
        mBluetoothScanType = scanType;
        mDiscoverListener = listener;
        mIsDuringScanning = true;
        try {
            mService.startVRDeviceDiscovery(mDeviceDiscoveryCallback);
        } catch (RemoteException e) {
            // catch异常，log
            LogUtil.w(TAG, () -> "startVrDeviceDiscovery, RemoteException");
        }
    }

    /**
     * Registers the device state callback, then restores the connected device from the used-device
     * list. The first entry with active state 1 is copied into mConnectedDevice and its connect
     * state reported, and the loop stops there. Example: for [inactive A, active B, active C] only
     * B is used; if none is active nothing is reported.
     */
    private void registerServiceCallback() {
        try {
            LogUtil.i(TAG, () -> "registerServiceCallback");
            if (null == mService) {
                LogUtil.w(TAG, () -> "mService is null, need rebind");
                // Without a handle it only starts a bind and returns; registration then waits for
                // a later connected broadcast or a checkService call.
                ValroViaConnectionManager.getInstance().bindService(false);
                return;
            }
            mService.registerDeviceStateCallBack(mBluetoothDeviceStateAidlCallback, 1);
            List<DeviceInfo> deviceList = mService.getUsedDeviceList();
            if ((null == deviceList) || (0 == deviceList.size())) {
                LogUtil.w(TAG, () -> "list is null or size == 0");
                return;
            }
            for (DeviceInfo deviceInfoTemp : deviceList) {
                if (null == deviceInfoTemp) {
                    continue;
                }
                int activeState = deviceInfoTemp.getDeviceActiveState();
                if (1 == activeState) {
                    mConnectedDevice.setDeviceIdentify(deviceInfoTemp.getDeviceIdentify());
                    mConnectedDevice.setDeviceName(deviceInfoTemp.getDeviceName());
                    mConnectedDevice.setDeviceActiveState(deviceInfoTemp.getDeviceActiveState());
                    int connectState = deviceInfoTemp.getDeviceConnectState();
                    mConnectedDevice.setDeviceConnectState(connectState);
                    // The firmware query goes out only when no version is known and the device is
                    // connected (2), so registering again does not re-query a known version.
                    if (TextUtils.isEmpty(mBandVersion)
                        && 2 == connectState) {
                        getFirmwareVersion();
                    }
                    reportDeviceState(connectState);
                    return;
                }
            }
        } catch (RemoteException e) {
            LogUtil.w(TAG, () -> "registerServiceCallback, RemoteException");
        }
    }

    /**
     * Bytes are read as signed Java bytes, which leaves the compared values 1, 7 and 15 unchanged.
     * Example: a packet starting 01 07 updates the band version, 01 0F is only logged, and any
     * other packet of two or more bytes goes to the current OtaManager with 0.
     */
    private void processNormalTypeCommand(String dataContent) {
        byte[] byteData = HexUtil.convertHexToByteArray(dataContent);
        int byteDataSize = byteData.length;
        if (byteDataSize < 2) {
            LogUtil.w(TAG, () -> "processNormalTypeCommand, byteData length is invalid");
            return;
        }
        int serviceId = byteData[0];
        int commandId = byteData[1];
        if ((1 == serviceId)
            && (7 == commandId)) {
            // The version is stored even without a context or callback; in that case only the
            // OtaVersionManager update and the callback are skipped.
            mBandVersion = HandshakeUtil.resolveDeviceVersionInfo(byteData);
            LogUtil.i(TAG, () -> "mBandVersion = " + mBandVersion);
            if ((null != mContext) && (null != mBandVersionInfoCallback)) {
                OtaVersionManager.getInstance().setBandDeviceVersion(mContext, mBandVersion);
                LogUtil.i(TAG, () -> "start to callback success view");
                mBandVersionInfoCallback.onResponse(mBandVersion);
            }
        } else if ((1 == serviceId) && (
            15 == commandId)) {
            LogUtil.i(TAG, () -> "receive mac response");
        } else {
            if (null != mOtaManager) {
                mOtaManager.setDeviceData(0, byteData);
            }
        }
    }

    private void processCalibrationTypeCommand(int dataLength) {
        if (null != mCalibrationCallBack) {
            mCalibrationCallBack.onResponse(dataLength);
        }
    }

    /**
     * Only devices with a non-empty name that ControllerUtil accepts pass; a fresh DeviceInfo
     * carrying just name and identifier is passed on instead of the service's object.
     */
    private void processNormalScan(DeviceInfo deviceInfo) {
        if (null == deviceInfo) {
            LogUtil.w(TAG, () -> "processNormalScan, deviceInfo is null");
            return;
        }
        String deviceName = deviceInfo.getDeviceName();
        if (TextUtils.isEmpty(deviceName) || !ControllerUtil.isValidNorvoVelDevice(deviceName)) {
            return;
        }
        LogUtil.i(TAG, () -> "processNormalScan, discover device = " + deviceName);
        DeviceInfo deviceInfoToAdd = new DeviceInfo();
        deviceInfoToAdd.setDeviceName(deviceName);
        deviceInfoToAdd.setDeviceIdentify(deviceInfo.getDeviceIdentify());
        addDeviceToScannedList(deviceInfoToAdd);
    }

    private void processRetryScan(DeviceInfo deviceInfo) {
        if (null == deviceInfo) {
            LogUtil.w(TAG, () -> "processRetryScan, deviceInfo is null");
            return;
        }
        // No name filter here; the listener gets the service's object as it came.
        if ((null != mDiscoverListener) && mIsDuringScanning) {
            // UI is in scanning status, report this device to check and filter by UI
            LogUtil.i(TAG, () -> "notify retry to check wanted device");
            mDiscoverListener.onDiscoverDevice(deviceInfo);
        }
    }

    /**
     * Nothing is added to the list here; it only decides whether to notify. A name already in the
     * scanning list is suppressed, with an exact, case-sensitive match. Example: with X in the
     * list, finding X again sends nothing, while finding Y notifies the listener if a scan is
     * running.
     */
    private void addDeviceToScannedList(DeviceInfo deviceInfo) {
        if (null == deviceInfo) {
            LogUtil.w(TAG, () -> "addDeviceToScannedList, deviceInfo is null");
            return;
        }

        boolean isNeedAdd = true;
        String deviceNameToAdd = deviceInfo.getDeviceName();
        if (null == deviceNameToAdd) {
            LogUtil.w(TAG, () -> "addDeviceToScannedList, deviceNameToAdd is null");
            return;
        }
        for (DeviceInfo deviceInfoTemp : mScanningDeviceInfoList) {
            if ((null != deviceInfoTemp) && (deviceNameToAdd
                .equals(deviceInfoTemp.getDeviceName()))) {
                isNeedAdd = false;
                break;
            }
        }
        if (isNeedAdd) {
            LogUtil.i(TAG, () -> "addDeviceToScannedList, deviceName to add = " + deviceNameToAdd);
            if ((null != mDiscoverListener) && mIsDuringScanning) {
                mDiscoverListener.onDiscoverDevice(deviceInfo);
            }
        }
    }


    /**
     * set callback while bluetooth connecting status changes
     *
     * @param listener callback
     */
    public void setConnectStatusListener(ConnectStatusListener listener) {
        mConnectStatusListener = listener;
    }

    /**
     * start the bluetooth OTA and report its status to the callback
     *
     * @param callback callback
     */
    public void install(InstallCallback callback) {
        // A callback, a context and a handle are all required; otherwise it returns without
        // notifying the callback.
        if (null == callback) {
            LogUtil.w(TAG, () -> "install, callback is null");
            return;
        }
        if (null == mContext || null == mService) {
            LogUtil.w(TAG, () -> "install, mContext or mService is null");
            return;
        }
        // Stored before the transfer starts so the OTA stub callbacks can find it.
        mInstallCallback = callback;
        String downloadLocalPath = OtaVersionManager.getInstance().getNewBandPath(mContext);
        LogUtil.i(TAG, () -> "start to process ota, downloadLocalPath = " + downloadLocalPath);
        // Uses the connected device's identifier and the version from the firmware query, which is
        // still empty if no version packet has arrived. The new OtaManager replaces any earlier
        // one and receives normal-type packets from then on.
        mOtaManager = new OtaManager(mService, mConnectedDevice.getDeviceIdentify());
        mOtaManager.transferOtaFile(mBandVersion, 0,
            downloadLocalPath, mOtaResultAidlCallback);
    }

    /**
     * refresh the service handle and register the service callbacks
     */
    public void checkService() {
        LogUtil.i(TAG, () -> "checkService");
        // Unlike processServiceStateChange, this skips the mIsServiceConnected guard and registers
        // every time it is called.
        mService = ValroViaConnectionManager.getInstance().getServiceHandle();
        registerServiceCallback();
    }

    /**
     * Save the device state to {@link #mDeviceConnectState} and report it to the listener.
     *
     * @param deviceState deviceState
     */
    private void reportDeviceState(int deviceState) {
        LogUtil.i(TAG, () -> "reportDeviceState, deviceState = " + deviceState);
        // Stored even when no listener is set, so getDeviceConnectState stays current.
        mDeviceConnectState = deviceState;
        if (null == mConnectStatusListener) {
            LogUtil.w(TAG, () -> "mConnectStatusListener is null");
            return;
        }
        // 1 means connecting, 2 connected, and 3 or 4 disconnected, which also ends any band
        // check; other values are stored but not reported.
        switch (deviceState) {
            case 1:
                mConnectStatusListener.onConnecting();
                break;
            case 2:
                mConnectStatusListener.onConnected();
                break;
            case 3:
            case 4:
                mConnectStatusListener.onDisconnected();
                BluetoothManager.getInstance().setDuringBandCheckState(false);
                break;
            default:
                LogUtil.w(TAG, () -> "reportDeviceState, switch default");
                break;
        }
    }

    /**
     * Builds the version request for the connected device; a service 1, command 7 packet is what
     * sets mBandVersion in processNormalTypeCommand. Without a handle nothing is sent.
     */
    private void getFirmwareVersion() {
        LogUtil.i(TAG, () -> "getFirmwareVersion");
        VRDeviceCommand vrDeviceCommand = HandshakeUtil.getDeviceVersionInfo();
        vrDeviceCommand.setIdentify(mConnectedDevice.getDeviceIdentify());
        if (null == mService) {
            LogUtil.w(TAG, () -> "mService is null");
            return;
        }
        try {
            mService.sendBTDeviceData(vrDeviceCommand);
        } catch (RemoteException e) {
            // catch异常，log
            LogUtil.w(TAG, () -> "getFirmwareVersion, RemoteException");
        }
    }

    /**
     * get band version
     *
     * @return band version
     */
    public String getBandVersion() {
        LogUtil.i(TAG, () -> "getBandVersion");
        return mBandVersion;
    }

    /**
     * reset band version
     */
    public void resetBandVersion() {
        LogUtil.i(TAG, () -> "resetBandVersion");
        mBandVersion = "";
    }

    /**
     * register bandVersionInfoCallback
     *
     * @param bandVersionInfoCallback bandVersionInfoCallback
     */
    public void registerGetBandVersion(BandVersionInfoCallback bandVersionInfoCallback) {
        mBandVersionInfoCallback = bandVersionInfoCallback;
    }

    /**
     * set OTA firmware size
     *
     * @param firmwareSize firmware size
     */
    public void setOtaFirmwareSize(String firmwareSize) {
        LogUtil.i(TAG, () -> "setOtaFirmwareSize with size = " + firmwareSize);
        mFirmwareSize = firmwareSize;
    }

    /**
     * get OTA firmware size
     *
     * @return OTA firmware size
     */
    public String getOtaFirmwareSize() {
        return mFirmwareSize;
    }

    /**
     * check if device has been deleted
     *
     * @return true: device has been deleted false: device has not been deleted
     */
    public boolean checkHasDeleteDevice() {
        LogUtil.i(TAG, () -> "checkHasDeleteDevice, mIsDeleteDevice = " + mIsDeleteDevice);
        return mIsDeleteDevice;
    }

    /**
     * get device connect state
     *
     * @return device connect state
     */
    public int getDeviceConnectState() {
        LogUtil.i(TAG, () -> "getDeviceConnectState, mDeviceConnectState = " + mDeviceConnectState);
        return mDeviceConnectState;
    }

    /**
     * set device connect state to {@link #mDeviceConnectState}
     *
     * @param deviceConnectState {@link #mDeviceConnectState}
     */
    public void setDeviceConnectState(int deviceConnectState) {
        LogUtil.i(TAG, () -> "setDeviceConnectState to " + deviceConnectState);
        // Overrides the stored state without telling the listener; the next reportDeviceState
        // overwrites it.
        mDeviceConnectState = deviceConnectState;
    }

    /**
     * check whether a new band version exists or not
     *
     * @return true: new band version exists false: no new band version exists
     */
    public boolean haveNewVersionTip() {
        boolean isNewVersionExist = false;
        if (null == mContext) {
            LogUtil.w(TAG, () -> "haveNewVersionTip, mContext is null");
        } else {
            isNewVersionExist = OtaVersionManager.getInstance().haveNewBandVersion(mContext);
            // This copy is needed because a lambda may only capture effectively final locals, and
            // isNewVersionExist is reassigned.
            boolean isExistForLog = isNewVersionExist;
            LogUtil.i(TAG, () -> "haveNewVersionTip, isNewVersionExist = " + isExistForLog);
        }
        return isNewVersionExist;
    }

    /**
     * check status of red dot
     */
    public void checkRedDotOnPairSuccessUi() {
        LogUtil.i(TAG, () -> "checkRedDotOnPairSuccessUi");
        // Replays the current version, possibly empty, to the registered callback.
        if (null != mBandVersionInfoCallback) {
            mBandVersionInfoCallback.onResponse(mBandVersion);
        }
    }

    /**
     * add device to {@link #mScanningDeviceInfoList}
     *
     * @param deviceInfo deviceInfo
     */
    public void updateScanDeviceList(DeviceInfo deviceInfo) {
        LogUtil.i(TAG, () -> "updateScanDeviceList");
        // Appends without checking for duplicates or null; checkDeviceExist can be called first to
        // avoid adding a name twice.
        mScanningDeviceInfoList.add(deviceInfo);
    }

    /**
     * check whether deviceInfo is in {@link #mScanningDeviceInfoList}
     *
     * @param deviceInfo deviceInfo
     * @return true: deviceInfo is in {@link #mScanningDeviceInfoList} false: deviceInfo is not in
     * {@link #mScanningDeviceInfoList}
     */
    public boolean checkDeviceExist(DeviceInfo deviceInfo) {
        LogUtil.i(TAG, () -> "checkDeviceExist");
        if (null == deviceInfo) {
            LogUtil.w(TAG, () -> "deviceInfo is null");
            return false;
        }
        // Matching is by name only, exact and case-sensitive; a null device or name yields false.
        String deviceName = deviceInfo.getDeviceName();
        if (null == deviceName) {
            LogUtil.w(TAG, () -> "deviceName is null");
            return false;
        }
        for (DeviceInfo deviceInfoTemp : mScanningDeviceInfoList) {
            if ((null != deviceInfoTemp) && deviceName.equals(deviceInfoTemp.getDeviceName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * set calibration period
     *
     * @param calibrationPeriod calibrationPeriod
     * @param callBack callBack
     */
    public void setCalibrationPeriod(int calibrationPeriod, CalibrationCallBack callBack) {
        LogUtil.i(TAG, () -> "setCalibrationPeriod, period = " + calibrationPeriod);
        // The callback is kept only when a handle exists; data type 3 packets then report their
        // length to it.
        if ((null == callBack) || (null == mService)) {
            LogUtil.w(TAG, () -> "callback or mService is null");
            return;
        }
        mCalibrationCallBack = callBack;
        try {
            mService.setCalibrationPeriod(calibrationPeriod);
        } catch (RemoteException e) {
            // catch异常，log
            LogUtil.w(TAG, () -> "setCalibrationPeriod, RemoteException");
        }
    }

    /**
     * get device identify
     *
     * @return device identify
     */
    public String getDeviceIdentify() {
        // Identifier of the shared connected-device record; the status report also uses it for its
        // IMEI field.
        return mConnectedDevice.getDeviceIdentify();
    }


    /**
     * Builds the status report from the connected identifier, the downloaded version id (empty
     * when no band info exists) and the current band version, then hands the report thread to
     * VrThreadPoolManager.
     */
    private void reportUpdateFinishStatus(Context context, int successOrFailed) {
        LogUtil.i(TAG, () -> "reportUpdateFinishStatus");
        BandStatusReportInfo bandStatusReportInfo = new BandStatusReportInfo();
        bandStatusReportInfo.setOperateType(successOrFailed);
        bandStatusReportInfo.setImei(getDeviceIdentify());
        BandInfo bandInfo = BandVersionDownloadUtil.getBandInfo();
        bandStatusReportInfo
            .setVersionId(null != bandInfo ? bandInfo.getVersionId() : "");
        bandStatusReportInfo.setClientVersion(mBandVersion);
        bandStatusReportInfo.setDestinationInfo("");
        BandStatusReportThread thread = new BandStatusReportThread(context, bandStatusReportInfo);
        VrThreadPoolManager.getInstance().addNewThread(thread);
    }

    /**
     * check if the band check is in progress
     *
     * @return true: is in progress false: is not in progress
     */
    public boolean isDuringBandCheckState() {
        LogUtil.i(TAG, () -> "isDuringBandCheckState, isDuringBandCheckState = " + mIsDuringCheck);
        return mIsDuringCheck;
    }

    /**
     * Set the band check status to mIsDuringCheck
     *
     * @param isDuringBandCheckState true: is in progress false: is not in progress
     */
    public void setDuringBandCheckState(boolean isDuringBandCheckState) {
        LogUtil.i(TAG,
            () -> "setDuringBandCheckState, isDuringBandCheckState = " + isDuringBandCheckState);
        // Also cleared by a disconnect request and by disconnected states 3 and 4 in
        // reportDeviceState.
        mIsDuringCheck = isDuringBandCheckState;
    }
}
