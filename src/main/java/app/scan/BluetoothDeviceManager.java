/*
 * Manages the phone's Bluetooth adapter through one shared instance: it reports adapter on/off
 * changes to a ProgressCallback and runs BLE scans whose results go to a caller's
 * DeviceScanCallback. Adapter state changes reach switchCallback only after registerStateReceiver
 * has registered bluetoothStateReceiver and enableBluetoothSwitch has stored a callback. A scan
 * starts when postDiscoverCallback queues discoverBluetoothDevice on the dedicated scan thread.
 * Each scan result passes through internalDiscoverListener into scannedDevices and on to the
 * current discoverCallback. A DiscoverTimeoutThread watchdog ends the scan after about 15 seconds
 * unless cancelBluetoothDeviceDiscovery or a newer scan stops it first.
 */
package app.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import app.device.callback.DeviceScanCallback;
import app.device.callback.ProgressCallback;
import app.util.LogUtil;

import com.huawei.norvovel.application.NorvoVelApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class BluetoothDeviceManager {
    public static final String MANAGER_TAG = LogUtil.buildTag("VrDeviceManager");
    /**
     * Guards discoverCallback, which is replaced on the scan thread and read both by the
     * scan-result listener and by stopDeviceDiscover.
     */
    public static final Object LOCK = new Object();
    /**
     * Set only by getInstance in this class.
     */
    public static BluetoothDeviceManager instance = null;
    public BluetoothAdapter bluetoothAdapter = null;
    /**
     * The watchdog of the current scan; a watchdog keeps looping only while this field still
     * points to it, so clearing or replacing it ends the old one within about a second.
     */
    public DiscoverTimeoutThread discoverThread = null;
    /**
     * Set by enableBluetoothSwitch and kept afterwards, so every later state broadcast is reported
     * to the most recent caller.
     */
    public ProgressCallback switchCallback = null;
    /**
     * stopScan has to receive the same object that startScan received for the platform to match
     * the running scan; a new one is made for each discovery.
     */
    public BluetoothScanCallback scanCallback = null;
    public DeviceScanCallback discoverCallback = null;
    /**
     * Filled from every scan result and cleared at the start of each discovery; with
     * CALLBACK_TYPE_ALL_MATCHES a device that keeps advertising is added again each time, since
     * add does no duplicate check. The 3 is only the initial capacity.
     */
    public List<BluetoothDevice> scannedDevices = new ArrayList<>(3);
    public Handler scanHandler;
    public Context context;
    /**
     * True from the start of discoverBluetoothDevice until a stop or a missing scanner;
     * cancelBluetoothDeviceDiscovery does nothing while it is false.
     */
    public boolean discovering = false;
    /**
     * Cleared just before a watchdog starts and set by stopDeviceDiscover, which ends the watchdog
     * loop.
     */
    public boolean discoverStopped = false;

    // 监听蓝牙开关提示
    public BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                LogUtil.warn((MANAGER_TAG),
                    () -> "mBluetoothSwitchStateReceiver onReceive, intent is null");
                return;
            }
            // 检测是否开启或者关闭蓝牙
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                processBluetoothStateSwitch();
            }
        }
    };

    // 链接低功耗蓝牙扫描回调
    public DeviceScanCallback internalDiscoverListener = new DeviceScanCallback() {
        @Override
        public void onDeviceFound(BluetoothDevice bluetoothDevice) {
            if (bluetoothDevice == null) {
                LogUtil.warn((MANAGER_TAG),
                    () -> "mBluetoothLowEnergyDeviceDiscoverCallback onDeviceDiscovered, bluetoothDevice is null");
                return;
            }

            scannedDevices.add(bluetoothDevice);
            // The lock keeps this read of discoverCallback consistent with its replacement in
            // discoverBluetoothDevice.
            synchronized (LOCK) {
                if (discoverCallback != null) {
                    discoverCallback.onDeviceFound(bluetoothDevice);
                }
            }
        }

        @Override
        public void onScanError() {
            // 没有用到
        }

        @Override
        public void onScanStopped() {
            // 没有用到
        }
    };

    public BluetoothDeviceManager() {
        // Scans run on this looper thread, so postDiscoverCallback returns to its caller at once.
        HandlerThread scanHandlerThread = new HandlerThread("scan_thread");
        scanHandlerThread.start();
        Looper scanThreadLooper = scanHandlerThread.getLooper();
        // getLooper waits until the thread's looper exists and returns null only if the thread is
        // not alive; without a looper scanHandler stays null and postDiscoverCallback refuses
        // every request.
        if (scanThreadLooper != null) {
            scanHandler = new Handler(scanThreadLooper);
        }
        context = NorvoVelApplication.getAppContext();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter is tolerated: every method that uses it checks it first and falls back to
        // a warning, an empty result or state code 1.
        if (bluetoothAdapter == null) {
            LogUtil.warn((MANAGER_TAG),
                () -> "VrDeviceManager, mBluetoothAdapter is null, phone device not support bluetooth module");
        }
    }

    /**
     * Synchronizing on the class makes the null check and the creation atomic, so concurrent first
     * calls still build one manager and one scan thread.
     */
    public static BluetoothDeviceManager getInstance() {
        synchronized (BluetoothDeviceManager.class) {
            if (instance == null) {
                instance = new BluetoothDeviceManager();
            }
            return instance;
        }
    }

    public String getLastFourChars(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        int nameLength = name.length();
        String lastCharacters;
        // The test is strictly greater than 4: "ABCD" yields "", while "PHONE1234" yields "1234".
        if (nameLength > 4) {
            lastCharacters = name.substring(nameLength - 4, nameLength);
        } else {
            lastCharacters = "";
        }
        return lastCharacters;
    }

    /**
     * Watchdog that ends a scan after about 15 seconds; it also carries stopDeviceDiscover, which
     * works on the outer manager's fields.
     */
    public class DiscoverTimeoutThread extends Thread {
        @Override
        public void run() {
            int discoverySeconds = 0;
            // A stop sets discoverStopped, and a newer discovery replaces discoverThread; the
            // identity check ends this thread even though the newer discovery resets
            // discoverStopped to false.
            while (!discoverStopped && discoverThread == this) {
                // After fifteen one-second sleeps, stopDeviceDiscover(2) sets discoverStopped, so
                // the loop ends at its next check.
                if (discoverySeconds < 15) {
                    try {
                        Thread.sleep(1000L);
                        discoverySeconds += 1;
                    } catch (InterruptedException exception) {
                        LogUtil.warn((MANAGER_TAG),
                            () -> "stop device discover, thread sleep exception");
                    }
                } else {
                    LogUtil.info((MANAGER_TAG),
                        () -> "discover time limit achieves, stop discover");
                    stopDeviceDiscover(2);
                }
            }
        }

        /**
         * stopMode 1 reports a cancellation through onScanError, 2 reports a normal end through
         * onScanStopped, and any other value only stops the scan. The flags are reset first so the
         * watchdog loop ends even when the method returns early for a missing adapter.
         */
        public final void stopDeviceDiscover(int stopMode) {
            discovering = false;
            discoverStopped = true;
            discoverThread = null;
            if (bluetoothAdapter == null) {
                LogUtil.warn((MANAGER_TAG),
                    () -> "mBluetoothAdapter is null");
                return;
            }

            LogUtil.info((MANAGER_TAG),
                () -> "stopDeviceDiscover, start to stopScan");
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner == null) {
                LogUtil.warn((MANAGER_TAG),
                    () -> "scanner is null");
            }

            if (scanCallback == null) {
                LogUtil.warn((MANAGER_TAG),
                    () -> "mScanCallback is null, re-init");
                // A freshly created object gives stopScan an argument, but it is not the object
                // any startScan call received.
                scanCallback = new BluetoothScanCallback(internalDiscoverListener);
            }
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }

            // The report goes to the callback current at this moment, which is why
            // discoverBluetoothDevice stops the old scan before installing its new callback.
            synchronized (LOCK) {
                if (discoverCallback == null) {
                    LogUtil.warn((MANAGER_TAG),
                        () -> "mBluetoothDeviceDiscoverCallback is null");
                    return;
                }
                switch (stopMode) {
                    case 1:
                        LogUtil.info((MANAGER_TAG),
                            () -> "Start to report ble discover cancel");
                        discoverCallback.onScanError();
                        break;
                    case 2:
                        LogUtil.info((MANAGER_TAG),
                            () -> "Start to report ble discover finish");
                        discoverCallback.onScanStopped();
                        break;
                    default:
                        LogUtil.warn((MANAGER_TAG),
                            () -> "stopDeviceDiscover, switch default");
                }
            }
        }

    }

    /**
     * Reports only the four adapter states that mapBluetoothState knows; any other value is just
     * logged. Nothing is reported until enableBluetoothSwitch has stored a callback.
     */
    public final void processBluetoothStateSwitch() {
        if (bluetoothAdapter == null) {
            LogUtil.warn((MANAGER_TAG),
                () -> "processBluetoothStateSwitch, mBluetoothAdapter is null");
            return;
        }
        int switchState = bluetoothAdapter.getState();

        LogUtil.info((MANAGER_TAG),
            () -> "processBluetoothStateSwitch, switchState = " + switchState);
        switch (switchState) {
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_ON:
            case BluetoothAdapter.STATE_ON:
                if (switchCallback != null) {
                    LogUtil.info((MANAGER_TAG),
                        () -> "processBluetoothStateSwitch, callback bluetooth switch state");
                    switchCallback.onProgress(mapBluetoothState(switchState));
                }
                break;
            default:
                LogUtil.warn((MANAGER_TAG),
                    () -> "processBluetoothStateSwitch, switch default");
                break;
        }
    }

    /**
     * Entry point for a scan: the work runs later on the scan thread, and on a device without the
     * BLE feature the callback is never called.
     */
    public void postDiscoverCallback(DeviceScanCallback callback) {
        if (callback == null || scanHandler == null) {
            LogUtil.warn((MANAGER_TAG),
                () -> "callback or mScanHandler is null");
            return;
        }

        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                if (hasBluetoothLeFeature()) {
                    discoverBluetoothDevice(callback);
                }
            }
        });
    }

    /**
     * Also returns false when the context or package manager is missing, which blocks both
     * scanning and cancellation.
     */
    public final boolean hasBluetoothLeFeature() {
        if (context == null) {
            LogUtil.warn((MANAGER_TAG),
                () -> "supportBluetoothLowEnergyFeature, mContext is null");
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            LogUtil.warn((MANAGER_TAG),
                () -> "supportBluetoothLowEnergyFeature, manager is null");
            return false;
        }

        boolean isSupportBLE = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        LogUtil.info((MANAGER_TAG),
            () -> "supportBluetoothLowEnergyFeature, support = " + isSupportBLE);
        return isSupportBLE;
    }

    /**
     * Only a running discovery can be cancelled; stopping with mode 1 makes the current callback
     * receive onScanError.
     */
    public void cancelBluetoothDeviceDiscovery() {
        if (!discovering) {
            LogUtil.info((MANAGER_TAG),
                () -> "not during discover, leave cancelBluetoothDeviceDiscovery");
            return;
        }

        if (hasBluetoothLeFeature()) {
            discovering = false;
            // Copied to a local because the watchdog can clear discoverThread at the same moment
            // when its time limit is reached.
            DiscoverTimeoutThread currentThread = discoverThread;
            if (currentThread != null) {
                currentThread.stopDeviceDiscover(1);
            }
        }
        LogUtil.info((MANAGER_TAG),
            () -> "leave cancelBluetoothDeviceDiscovery");
    }

    /**
     * Runs on the scan thread. A running scan is stopped first with mode 1, so its previous
     * callback hears onScanError before the new callback replaces it; then the list is cleared,
     * the scan started and a new watchdog launched.
     */
    public final void discoverBluetoothDevice(DeviceScanCallback callback) {
        LogUtil.info((MANAGER_TAG),
            () -> "enter discoverBluetoothDevice");

        DiscoverTimeoutThread previousThread = discoverThread;
        if (discovering && previousThread != null) {
            LogUtil.info((MANAGER_TAG),
                () -> "stop current discover process");
            previousThread.stopDeviceDiscover(1);
        }

        synchronized (LOCK) {
            discoverCallback = callback;
        }
        discovering = true;
        scannedDevices.clear();

        if (bluetoothAdapter == null) {
            LogUtil.warn((MANAGER_TAG),
                () -> "mBluetoothAdapter is null");
            return;
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // The platform returns no LE scanner while Bluetooth is off, so the caller is told at once
        // through onScanStopped.
        if (bluetoothLeScanner == null) {
            LogUtil.warn((MANAGER_TAG),
                () -> "scanner is null");
            discovering = false;
            callback.onScanStopped();
            return;
        }

        scanCallback = new BluetoothScanCallback(internalDiscoverListener);
        // A single filter with no criteria matches every advertisement, so all nearby BLE devices
        // are reported.
        List<ScanFilter> filters = Arrays.asList(new ScanFilter.Builder().build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY) // 当扫描BLE设备时，定义的扫描模式
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES) // 扫描设备时，定义回调方式
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT) // 当回调方式被指定为第一次匹配时，选择匹配的广告包数量
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE) // 作为第一次匹配的广告定义了一个标准
            .setReportDelay(0L) // 一次性报告来自扫描器的所有匹配，和下次扫描器报告之间的延时
            .build();

        LogUtil.info((MANAGER_TAG),
            () -> "startScan");
        bluetoothLeScanner.startScan(filters, settings, scanCallback);
        if (discoverThread != null) {
            discoverThread = null;
        }
        // Has to be false before the new watchdog starts, otherwise its loop would exit at once.
        discoverStopped = false;
        discoverThread = new DiscoverTimeoutThread();
        discoverThread.start();
    }

    /**
     * Reports 1 when there is no adapter and 3 when Bluetooth is already on. Otherwise it asks the
     * adapter to turn on; the later states arrive only through the broadcast receiver, which
     * registerStateReceiver must have registered.
     */
    public void enableBluetoothSwitch(ProgressCallback callback) {
        if (callback == null) {
            LogUtil.warn((MANAGER_TAG),
                () -> "enableBluetoothSwitch, callback is null");
            return;
        }

        if (bluetoothAdapter == null) {
            LogUtil.warn((MANAGER_TAG),
                () -> "enableBluetoothSwitch, mBluetoothAdapter is null");
            callback.onProgress(1);
            return;
        }

        switchCallback = callback;
        if (bluetoothAdapter.isEnabled()) {
            LogUtil.info((MANAGER_TAG),
                () -> "enableBluetoothSwitch, bluetooth is already turned on");
            callback.onProgress(3);
        } else {
            LogUtil.info((MANAGER_TAG),
                () -> "enableBluetoothSwitch, try to turn on bluetooth");
            bluetoothAdapter.enable();
        }
    }

    /**
     * A null or empty address and a missing adapter yield an empty Optional; a malformed address
     * makes getRemoteDevice throw IllegalArgumentException.
     */
    public Optional<BluetoothDevice> getBluetoothDeviceByMacAddress(String deviceMacAddress) {
        if (TextUtils.isEmpty(deviceMacAddress)) {
            LogUtil.warn((MANAGER_TAG),
                () -> "getBluetoothDeviceByMacAddress, deviceMacAddress is empty");
            return Optional.empty();
        }

        BluetoothDevice device = bluetoothAdapter != null ? bluetoothAdapter.getRemoteDevice(deviceMacAddress) : null;
        return Optional.ofNullable(device);
    }

    /**
     * A missing adapter reads as 1, the same code as STATE_OFF.
     */
    public int getBluetoothSwitchState() {
        if (bluetoothAdapter == null) {
            return 1;
        }
        return mapBluetoothState(bluetoothAdapter.getState());
    }

    public void registerStateReceiver(Context context) {
        // 参数非空判断
        if (context == null) {
            LogUtil.warn((MANAGER_TAG),
                () -> "initBluetoothProfile, context is null");
            return;
        }
        // 注册广播
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same receiver object is registered on each call, on whatever context is passed.
        context.registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * Maps platform states to this module's codes: OFF 1, TURNING_OFF 2, ON 3, TURNING_ON 4,
     * anything else 0. For example, STATE_ON yields 3, the value enableBluetoothSwitch sends when
     * Bluetooth is already on.
     */
    public static int mapBluetoothState(int state) {
        int mappedResult;
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                // 蓝牙关闭
                mappedResult = 1;
            break;
            case BluetoothAdapter.STATE_ON:
                // 蓝牙开启
                mappedResult = 3;
            break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                // 正在关闭蓝牙
                mappedResult = 2;
            break;
            case BluetoothAdapter.STATE_TURNING_ON:
                // 正在打开蓝牙
                mappedResult = 4;
            break;
            default:
                mappedResult = 0;
        }
        return mappedResult;
    }
}
