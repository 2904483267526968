/*
 * Manages Bluetooth for the app as one shared instance: it reports adapter on/off changes and runs
 * timed BLE scans. State changes arrive through a broadcast receiver that initBluetoothProfile
 * registers. They are converted to small integer codes and passed to the callback that
 * enableBluetoothSwitch stored. A discovery request is posted to a private handler thread, which
 * stops any running scan, stores the caller's callback and starts a BLE scan. Results pass through
 * an internal callback into mDeviceList and on to the caller. A DeviceDiscoverThread ends the scan
 * after about 15 seconds with onDeviceDiscoveryFinished, unless cancelBluetoothDeviceDiscovery
 * stops it first with onDeviceDiscoveryCanceled.
 */
package com.huawei.norvovel.devicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.norvovel.application.NorvoVelApplication;
import com.huawei.norvovel.callback.BluetoothDeviceDiscoverCallback;
import com.huawei.norvovel.callback.BluetoothSwitchStateCallback;
import com.huawei.norvovel.commonutil.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * VR设备管理类，管理蓝牙开关状态及蓝牙设备的搜索
 */
public class VrDeviceManager {
    private static final String TAG = LogUtil.generateTag("VrDeviceManager");

    /**
     * Guards mBluetoothDeviceDiscoverCallback. The scan thread replaces it, while scan results and
     * stopDeviceDiscover read it from other threads.
     */
    private static final Object LOCK_SCAN = new Object();
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static VrDeviceManager sVrDeviceManager = null;

    private BluetoothManager mBluetoothManager = null;

    /**
     * Null on phones without Bluetooth; each method that uses it checks for null first.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * A DeviceDiscoverThread keeps looping only while this field still refers to it, so clearing
     * or replacing the field ends the old thread's loop.
     */
    private DeviceDiscoverThread mDeviceDiscoverThread = null;

    /**
     * Set only by enableBluetoothSwitch, so state broadcasts are forwarded only after that call
     * has stored a callback.
     */
    private BluetoothSwitchStateCallback mBluetoothSwitchStateCallback = null;

    private Context mContext;

    /**
     * Runs discovery requests one after another off the caller's thread; stays null if the handler
     * thread yields no looper.
     */
    private Handler mScanHandler;

    /**
     * The same wrapper object that startScan received is later passed to stopScan.
     */
    private BluetoothScanCallback mScanCallback = null;

    /**
     * The current caller's discovery callback; it is replaced at each new discovery and read under
     * LOCK_SCAN.
     */
    private BluetoothDeviceDiscoverCallback mBluetoothDeviceDiscoverCallback = null;

    /**
     * 设备列表，存储蓝牙扫描到的设备
     */
    private List<BluetoothDevice> mDeviceList = new ArrayList<>(3);

    /**
     * 设备扫描流程是否进行中标志，true表示正在扫描设备，false表示没在扫描设备
     */
    private boolean mIsDuringScanDevice = false;

    /**
     * 是否需要结束扫描线程，true表示扫描线程需要结束，false表示扫描线程无需结束
     */
    private boolean mNeedStopScanThread = false;

    private VrDeviceManager() {
        // The handler thread is started before getLooper, which waits until the thread's looper is
        // ready.
        final HandlerThread scanHandlerThread = new HandlerThread("scan_thread");
        scanHandlerThread.start();
        final Looper looper = scanHandlerThread.getLooper();
        if (looper != null) {
            mScanHandler = new Handler(looper);
        }

        // If the application context is null, supportBluetoothLowEnergyFeature reports false, so
        // discovery never starts.
        mContext = NorvoVelApplication.getAppContext();
        if (mContext != null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            LogUtil.w(TAG, () -> "VrDeviceManager, mBluetoothAdapter is null, phone device not support bluetooth module");
        }
    }

    /**
     * 获取VrDeviceManager单例类
     *
     * @return 单例类对象
     */
    public static VrDeviceManager getInstance() {
        // The class lock ensures concurrent first callers still create only one instance.
        synchronized (VrDeviceManager.class) {
            if (sVrDeviceManager == null) {
                sVrDeviceManager = new VrDeviceManager();
            }
            return sVrDeviceManager;
        }
    }

    /**
     * 注册蓝牙开关状态变化的广播接收器
     *
     * @param context the context to register the receiver
     */
    public void initBluetoothProfile(Context context) {
        if (context == null) {
            LogUtil.w(TAG, () -> "initBluetoothProfile, context is null");
            return;
        }

        // Only adapter state changes are delivered; processBluetoothStateSwitch does the rest.
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mBluetoothSwitchStateReceiver, filter);
    }

    /**
     * 处理蓝牙开关消息的广播接收器,监听蓝牙开关状态变化
     */
    private BroadcastReceiver mBluetoothSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                LogUtil.w(TAG, () -> "mBluetoothSwitchStateReceiver onReceive, intent is null");
                return;
            }

            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                processBluetoothStateSwitch();
            }
        }
    };

    private void processBluetoothStateSwitch() {
        if (mBluetoothAdapter == null) {
            LogUtil.w(TAG, () -> "processBluetoothStateSwitch, mBluetoothAdapter is null");
            return;
        }

        // The state is read from the adapter at handling time rather than from the intent's
        // extras.
        final int switchState = mBluetoothAdapter.getState();
        LogUtil.i(TAG, () -> "processBluetoothStateSwitch, switchState = " + switchState);
        // Only the four standard adapter states are forwarded; any other value is only logged.
        switch (switchState) {
            case BluetoothAdapter.STATE_TURNING_ON:
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_OFF:
                if (mBluetoothSwitchStateCallback != null) {
                    mBluetoothSwitchStateCallback.onBluetoothSwitchStateCallBack(convertBluetoothSwitchState(switchState));
                }
                break;
            default:
                LogUtil.w(TAG, () -> "processBluetoothStateSwitch, switch default");
                break;
        }
    }

    /**
     * 搜索蓝牙设备的回调接口
     */
    private BluetoothDeviceDiscoverCallback mLowEnergyDeviceDiscoverCallback = new BluetoothDeviceDiscoverCallback() {
        @Override
        public void onDeviceDiscovered(BluetoothDevice bluetoothDevice) {
            // A null device is dropped, so neither the list nor the caller ever receives null.
            if (bluetoothDevice == null) {
                LogUtil.w(TAG, () -> "mBluetoothLowEnergyDeviceDiscoverCallback onDeviceDiscovered, bluetoothDevice is null");
                return;
            }
            // Each reported device is appended; discoverBluetoothDevice empties the list at the
            // start of each new discovery.
            mDeviceList.add(bluetoothDevice);

            // The lock keeps the callback from being swapped between the null check and the call.
            synchronized (LOCK_SCAN) {
                if (mBluetoothDeviceDiscoverCallback != null) {
                    mBluetoothDeviceDiscoverCallback.onDeviceDiscovered(bluetoothDevice);
                }
            }
        }

        // Left empty because stopDeviceDiscover reports finish and cancel straight to the caller's
        // callback.
        @Override
        public void onDeviceDiscoveryFinished() {
        }

        @Override
        public void onDeviceDiscoveryCanceled() {
        }
    };

    /**
     * 开启设备搜索，通过回调返回搜索到的每个设备
     *
     * @param callback 设备搜索的回调接口
     */
    public void startBluetoothDeviceDiscovery(final BluetoothDeviceDiscoverCallback callback) {
        // With a null callback or no scan handler, nothing runs and the callback is never called.
        if (callback == null || mScanHandler == null) {
            LogUtil.w(TAG, () -> "callback or mScanHandler is null");
            return;
        }
        mScanHandler.post(new Runnable() {
            @Override
            public void run() {
                // On phones without BLE, the request ends silently and the callback gets no call
                // at all.
                if (supportBluetoothLowEnergyFeature()) {
                    discoverBluetoothDevice(callback);
                }
            }
        });
    }

    /**
     * Returns false whenever the context or PackageManager is missing; otherwise it returns the
     * FEATURE_BLUETOOTH_LE flag.
     */
    private boolean supportBluetoothLowEnergyFeature() {
        boolean support = false;
        if (mContext == null) {
            LogUtil.w(TAG, () -> "supportBluetoothLowEnergyFeature, mContext is null");
            return support;
        } else {
            final PackageManager manager = mContext.getPackageManager();
            if (manager == null) {
                LogUtil.w(TAG, () -> "supportBluetoothLowEnergyFeature, manager is null");
                return support;
            } else {
                support = manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                // An effectively final copy is needed so the logging lambda can capture the value.
                final boolean isSupported = support;
                LogUtil.i(TAG, () -> "supportBluetoothLowEnergyFeature, support = " + isSupported);
                return support;
            }
        }
    }

    /**
     * Runs on the scan handler thread. It reports the end of any previous scan, installs the new
     * callback, starts the BLE scan and starts a fresh timeout thread.
     */
    private void discoverBluetoothDevice(final BluetoothDeviceDiscoverCallback callback) {
        LogUtil.i(TAG, () -> "enter discoverBluetoothDevice");

        final DeviceDiscoverThread previousThread = mDeviceDiscoverThread;
        // The stop must come before the callback swap, so the previous caller still receives
        // onDeviceDiscoveryFinished.
        if (mIsDuringScanDevice && previousThread != null) {
            LogUtil.i(TAG, () -> "stop current discover process");
            previousThread.stopDeviceDiscover(2);
        }

        synchronized (LOCK_SCAN) {
            mBluetoothDeviceDiscoverCallback = callback;
        }
        mIsDuringScanDevice = true;

        mDeviceList.clear();

        if (mBluetoothAdapter == null) {
            LogUtil.w(TAG, () -> "mBluetoothAdapter is null");
            return;
        }
        // The scanner is null when Bluetooth is off; in that case the caller is told at once that
        // discovery finished.
        final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            LogUtil.w(TAG, () -> "scanner is null");
            mIsDuringScanDevice = false;
            callback.onDeviceDiscoveryFinished();
            return;
        }
        // A new wrapper is made for each scan, forwarding results to
        // mLowEnergyDeviceDiscoverCallback.
        mScanCallback = new BluetoothScanCallback(mLowEnergyDeviceDiscoverCallback);

        // A single filter built with no criteria matches every advertisement.
        final List<ScanFilter> scanList = Arrays.asList(new ScanFilter.Builder().build());
        // Low latency, all matches, aggressive matching and a zero report delay make each
        // advertisement reach the callback as soon as it is seen.
        final ScanSettings scanSetting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setReportDelay(0)
            .build();

        LogUtil.i(TAG, () -> "startScan");
        scanner.startScan(scanList, scanSetting, mScanCallback);

        // Dropping the old reference makes any earlier thread's loop condition fail, so it exits.
        if (mDeviceDiscoverThread != null) {
            mDeviceDiscoverThread = null;
        }
        // Must be reset before start, or the new thread's loop would exit straight away.
        mNeedStopScanThread = false;
        mDeviceDiscoverThread = new DeviceDiscoverThread();
        mDeviceDiscoverThread.start();
    }

    /**
     * 取消扫描蓝牙设备
     */
    public void cancelBluetoothDeviceDiscovery() {
        // Returns when no scan is running, so the callback is not told of a cancel that never
        // happened.
        if (!mIsDuringScanDevice) {
            LogUtil.i(TAG, () -> "not during discover, leave cancelBluetoothDeviceDiscovery");
            return;
        }

        // Reason 1 makes stopDeviceDiscover call onDeviceDiscoveryCanceled on the current
        // callback.
        if (supportBluetoothLowEnergyFeature()) {
            mIsDuringScanDevice = false;
            final DeviceDiscoverThread discoverThread = mDeviceDiscoverThread;
            if (discoverThread != null) {
                discoverThread.stopDeviceDiscover(1);
            }
        }
        LogUtil.i(TAG, () -> "leave cancelBluetoothDeviceDiscovery");
    }

    /**
     * Maps adapter states to this class's codes. For example, STATE_ON gives 3 and
     * STATE_TURNING_OFF gives 2; any unknown state gives 0.
     */
    private static int convertBluetoothSwitchState(int systemSwitchState) {
        int customSwitchState = 0;
        switch (systemSwitchState) {
            case BluetoothAdapter.STATE_TURNING_ON:
                customSwitchState = 4;
                break;
            case BluetoothAdapter.STATE_ON:
                customSwitchState = 3;
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                customSwitchState = 2;
                break;
            case BluetoothAdapter.STATE_OFF:
                customSwitchState = 1;
                break;
            default:
                customSwitchState = 0;
        }
        return customSwitchState;
    }

    /**
     * 获取蓝牙开关状态
     * @return 蓝牙开关状态
     */
    public int getBluetoothSwitchState() {
        // A missing adapter reports 1, the same code that STATE_OFF gives.
        return mBluetoothAdapter == null? 1 : convertBluetoothSwitchState(mBluetoothAdapter.getState());
    }

    /**
     * 打开蓝牙开关，通过回调函数返回蓝牙开关状态。
     *
     * @param callback 结果通过回调函数返回，包括蓝牙开关的中间状态，最终状态及异常状态。
     *
     */
    public void enableBluetoothSwitch(BluetoothSwitchStateCallback callback) {
        if (callback == null) {
            LogUtil.w(TAG, () -> "enableBluetoothSwitch, callback is null");
            return;
        }

        // Without an adapter the callback gets 1, the code for off, and nothing else happens.
        if (mBluetoothAdapter == null) {
            LogUtil.w(TAG, () -> "enableBluetoothSwitch, mBluetoothAdapter is null");
            callback.onBluetoothSwitchStateCallBack(1);
            return;
        }

        // When Bluetooth is already on, the callback gets 3 at once and enable is not called.
        if (mBluetoothAdapter.isEnabled()) {
            LogUtil.i(TAG, () -> "enableBluetoothSwitch, bluetooth is already turned on");
            callback.onBluetoothSwitchStateCallBack(3);
            return;
        }

        LogUtil.i(TAG, () -> "enableBluetoothSwitch, try to turn on bluetooth");
        // The callback is stored before enable so that the later TURNING_ON and ON broadcasts
        // reach it. This needs the receiver registered by initBluetoothProfile.
        mBluetoothSwitchStateCallback = callback;
        mBluetoothAdapter.enable();
    }

    /**
     * 截取字符串后四位
     *
     * @param identify 入参待截取字符串
     * @return 返回截取后四位字符串，参数不匹配情况返回空字符串
     */
    public String maskIdentify(String identify) {
        // Null or empty input returns an empty string.
        if (TextUtils.isEmpty(identify)) {
            return "";
        }

        int length = identify.length();
        // The length must be strictly above 4. For example, "ABCDEFGH" gives "EFGH", while "1234"
        // gives "".
        if (length > 4) {
            return identify.substring(length - 4, length);
        }
        return "";
    }

    /**
     * 根据BLE 设备MAC地址获取BLE设备信息
     *
     * @param deviceMacAddress BLE 设备MAC地址
     * @return 设备信息
     */
    public Optional<BluetoothDevice> getBluetoothDeviceByMacAddress(String deviceMacAddress) {
        if (TextUtils.isEmpty(deviceMacAddress)) {
            LogUtil.w(TAG, () -> "getBluetoothDeviceByMacAddress, deviceMacAddress is empty");
            return Optional.empty();
        }
        BluetoothDevice bluetoothDevice = null;
        if (mBluetoothAdapter != null) {
            // getRemoteDevice throws IllegalArgumentException for a badly formatted address, and
            // that exception is not caught here.
            bluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceMacAddress);
        }
        return Optional.ofNullable(bluetoothDevice);
    }

    /**
     * 设备搜索线程类
     */
    private class DeviceDiscoverThread extends Thread {
        @Override
        public void run() {
            // Counts one-second sleeps; after 15 of them it stops the scan with reason 2. An
            // interrupted sleep does not advance the counter, so the loop simply sleeps again.
            int timerCounter = 0;
            while (!mNeedStopScanThread && mDeviceDiscoverThread == this) {
                if (timerCounter < 15) { // 15s
                    try {
                        Thread.sleep(1000);
                        timerCounter++;
                    } catch (InterruptedException e) {
                        LogUtil.w(TAG, () -> "stop device discover, thread sleep exception");
                    }
                } else {
                    LogUtil.i(TAG, () -> "discover time limit achieves, stop discover");
                    // stopDeviceDiscover sets mNeedStopScanThread and clears
                    // mDeviceDiscoverThread, so the loop exits after this call.
                    stopDeviceDiscover(2);
                }
            }
        }

        /**
         * 停止搜索设备
         *
         * @param reason 停止收搜设备的原因，1外部取消蓝牙搜索； 2搜索结束
         */
        private void stopDeviceDiscover(int reason) {
            // The flags are reset before the adapter check, so the scan counts as ended and the
            // timeout loop stops even without an adapter.
            mIsDuringScanDevice = false;
            mNeedStopScanThread = true;
            mDeviceDiscoverThread = null;
            if (mBluetoothAdapter == null) {
                LogUtil.w(TAG, () -> "mBluetoothAdapter is null");
                return;
            }
            LogUtil.i(TAG, () -> "stopDeviceDiscover, start to stopScan");

            final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                LogUtil.w(TAG, () -> "scanner is null");
            }
            // If no wrapper exists yet, one is created so that stopScan still receives a non-null
            // callback.
            if (mScanCallback == null) {
                LogUtil.w(TAG, () -> "mScanCallback is null, re-init");
                mScanCallback = new BluetoothScanCallback(mLowEnergyDeviceDiscoverCallback);
            }
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }

            // The report happens under the lock, so it goes to the callback installed at this
            // moment.
            synchronized (LOCK_SCAN) {
                if (mBluetoothDeviceDiscoverCallback == null) {
                    LogUtil.w(TAG, () -> "mBluetoothDeviceDiscoverCallback is null");
                    return;
                }

                // Reason 1 reports a cancel and reason 2 reports a finish; any other value is only
                // logged.
                switch (reason) {
                    // 外部主动取消蓝牙搜索
                    case 1:
                        LogUtil.i(TAG, () -> "Start to report ble discover cancel");
                        mBluetoothDeviceDiscoverCallback.onDeviceDiscoveryCanceled();
                        break;
                    // 搜索结束
                    case 2:
                        LogUtil.i(TAG, () -> "Start to report ble discover finish");
                        mBluetoothDeviceDiscoverCallback.onDeviceDiscoveryFinished();
                        break;
                    default:
                        LogUtil.w(TAG, () -> "stopDeviceDiscover, switch default");
                        break;
                }
            }
        }
    }
}
