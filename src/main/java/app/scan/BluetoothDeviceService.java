/*
 * Drives one Bluetooth LE device through connection, service discovery, notification setup, data
 * receipt, writes and reconnects. Platform GATT callbacks arrive in mGattCallback and go to the
 * process methods, which post numbered messages to GattHandler on its own thread for connecting,
 * discovery, timeouts and notification retries. Incoming characteristic values go to DataHandler
 * on a second thread and then to the DeviceDataCallback. mBluetoothGatt and mWritePoint are shared
 * across these threads under GATT_LOCK, and a writing thread waits on WRITE_LOCK until the write
 * callback wakes it. initHandlerThreads runs in the constructor and onDestroy stops both threads.
 */
package app.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import report.msg.lifecycle.ErrorCodeReport;
import app.util.LogUtil;

import app.device.callback.DeviceDataCallback;

import com.huawei.secure.android.common.intent.SafeIntent;
import com.huawei.norvovel.datatype.DeviceInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/*
 * Manages the device lifecycle
 * Dispatches bluetooth events
 * Contains send and receive capability
 */
public class BluetoothDeviceService {
    /**
     * Both handler threads are also named with this tag.
     */
    public static final String TAG = LogUtil.buildTag("VrDeviceService");

    /* gatt操作写入锁 */
    public static final Object WRITE_LOCK = new Object();

    /* mBluetoothGatt锁 */
    public static final Object GATT_LOCK = new Object();

    /**
     * The single GATT service looked up after discovery; the write characteristic and both notify
     * characteristics are taken only from it.
     */
    private static final String SERVICE_WRITE_UUID = "622f5b2a-60da-4484-929a-69e3a9140258";

    /**
     * The characteristic that sendBluetoothDeviceData writes to, cached in mWritePoint.
     */
    private static final String CHARACTERISTIC_WRITE_UUID = "233827E4-09CC-45A4-A59B-4D024138CBBE";

    /**
     * Notifications from this characteristic are tagged 1 in msg.arg1 before they reach
     * onDataReceived.
     */
    private static final String SDK_NOTIFY_UUID = "233827E5-09CC-45A4-A59B-4D024138CBBE";

    /**
     * Notifications from this characteristic are tagged 2, and message 8 re-enables notifications
     * on it.
     */
    private static final String SDK_UUID_FFB4 = "ffb4a651-c224-420b-a134-13d3aba313fb";

    /**
     * The standard client characteristic configuration descriptor, which enableNotification sets
     * to ENABLE_NOTIFICATION_VALUE.
     */
    private static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /* 回调接口，回调蓝牙连接状态和通过ble上报的数据 */
    public DeviceDataCallback mBluetoothDeviceStateCallback;

    /* 蓝牙配对设备 */
    public BluetoothDevice mBluetoothDevice;

    /* 连接状态 */
    public int mBluetoothConnectState;

    /* 蓝牙管理 */
    public BluetoothGatt mBluetoothGatt;

    /* gatt特征 */
    public BluetoothGattCharacteristic mWritePoint;

    /* 通知特征 */
    /* ble normal notification */
    public BluetoothGattCharacteristic mNotifyPoint;

    /* 通知特征 */
    /* ble sdk apk notification */
    public BluetoothGattCharacteristic mSdkNotifyPoint;

    /* 超时线程 */
    public HandlerThread mGattHandlerThread = null;

    /**
     * A separate looper, so delivering received data to the callback does not wait behind GATT
     * work queued on mGattHandlerThread.
     */
    public HandlerThread mReceiveHandlerThread = null;

    /* GATT操作线程Handler */
    public GattHandler mGattHandler = null;

    /* SDK Receive Data Handler */
    public Handler mReceiveHandler = null;

    /* 连接成功的设备信息 */
    public DeviceInfo mBluetoothDeviceInfo = new DeviceInfo();

    /* 是否已经执行写入 */
    public boolean mIsExecuteWrite = false;

    /* 是否主动断开连接 */
    public boolean mIsUserDisconnect = false;

    /* 是否设置了通知 */
    public boolean mIsNotificationSet = false;

    /* 数据写入是否已完成 */
    public boolean mIsWriteDone = false;

    /* 上一次刷新设备缓存的id */
    public int mLastRefreshId = 0;

    /* 重连次数 */
    public int mReConnectionTimes = 0;

    /* 描述符写入失败后重试enable notification的次数 */
    public int mSdkNotificationSetNum = 0;

    /* 刷新device cache的次数 */
    public int mRefreshDeviceCacheTimes = 0;

    /* 蓝牙监听是否注册，避免取消注册异常 */
    public boolean mIsVrReceiverRegister = false;

    /**
     * Used for connectGatt, receiver registration and error reporting; a null context skips the
     * GATT connection and the receiver registration.
     */
    public Context mContext;

    /**
     * 广播接收器，用于监听BT变化
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored, so SafeIntent is never built around null.
            if (intent == null) {
                LogUtil.warn(TAG,
                    () -> "mReceiver onReceive, intent is null"
                );
                return;
            }

            SafeIntent safeIntent = new SafeIntent(intent);
            String action = safeIntent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            // Only adapter on/off changes are handled; any other action is dropped.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                onBluetoothStateChanged(safeIntent);
            }
        }
    };

    /**
     * Callback for GATT events
     */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Runs on a thread the platform chooses, so it only forwards to
        // processCharacteristicChanged, which hands the bytes to the receive thread.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            processCharacteristicChanged(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            processCharacteristicRead(status);
        }

        @Override
        public void onCharacteristicWrite(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            processCharacteristicWrite(status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The gatt instance is passed on as well, because processConnectionStateChange may
            // adopt it.
            processConnectionStateChange(gatt,status,newState);
        }

        @Override
        public void onDescriptorWrite(
            BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            processDescriptorWrite(status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            processServicesDiscovered(status);
        }
    };

    /**
     * 构造函数
     *
     * @param context 上下文对象
     * @param callback 回调接口
     */
    public BluetoothDeviceService(Context context, BluetoothDevice bluetoothDevice, DeviceDataCallback callback) {
        mContext = context;
        mBluetoothDevice = bluetoothDevice;
        // The device may be null here; connect fills it in later.
        if (bluetoothDevice != null) {
            String deviceName = bluetoothDevice.getName();
            if (deviceName == null) {
                deviceName = "";
            }
            String finalDeviceName = deviceName;
            LogUtil.info(TAG,
                () -> "deviceName = " +  finalDeviceName);
        }
        mBluetoothDeviceStateCallback = callback;
        // Both handler threads start here, so the handlers exist before connect posts to them. If
        // a looper came back null, the matching handler stays null and the null checks skip posts
        // to it.
        initHandlerThreads();
    }

    /**
     * getDeviceInfo
     *
     * @return a object
     */
    public DeviceInfo getDeviceInfo() {
        return mBluetoothDeviceInfo;
    }

    /**
     * onBluetoothStateChanged
     *
     * @param safeIntent safeIntent
     */
    public final void onBluetoothStateChanged(SafeIntent safeIntent) {
        // A missing extra yields -1, which matches neither off state and is ignored.
        int state = safeIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        LogUtil.info(TAG,
            () -> "receive bluetooth state change to " + state);
        boolean isBtOff = (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF);
        // Teardown is posted as message 7 so that it runs on the GATT thread, in order with the
        // other queued GATT work.
        if (isBtOff && mGattHandler != null) {
            Message msg = mGattHandler.obtainMessage(7);
            mGattHandler.sendMessage(msg);
        }
    }

    /**
     * initHandlerThreads
     */
    public final void initHandlerThreads() {
        // getLooper blocks until the new thread has prepared its looper, and returns null only if
        // the thread is no longer alive.
        mGattHandlerThread = new HandlerThread(TAG);
        mGattHandlerThread.start();
        Looper looper = mGattHandlerThread.getLooper();
        if (looper != null) {
            mGattHandler = new GattHandler(looper);
        }
        mReceiveHandlerThread = new HandlerThread(TAG);
        mReceiveHandlerThread.start();
        looper = mReceiveHandlerThread.getLooper();
        if (looper != null) {
            mReceiveHandler = new DataHandler(looper);
        }
    }

    /**
     * onDestroy
     */
    public void onDestroy() {
        LogUtil.info(TAG, () -> "enter onDestroy");
        // With the callback dropped, setBluetoothConnectState and dispatchToVrDevice report
        // nothing from here on.
        mBluetoothDevice = null;
        mBluetoothDeviceStateCallback = null;
        Looper looper;
        if (mGattHandler != null) {
            // Pending messages are removed before the looper quits. The field is nulled so that
            // later posts from GATT callbacks are skipped by their null checks.
            mGattHandler.removeCallbacksAndMessages(null);
            mGattHandler = null;
        }
        if (mGattHandlerThread != null) {
            looper = mGattHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            mGattHandlerThread = null;
        }

        if (mReceiveHandler != null) {
            mReceiveHandler.removeCallbacksAndMessages(null);
            mReceiveHandler = null;
        }
        if (mReceiveHandlerThread != null) {
            looper = mReceiveHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            mReceiveHandlerThread = null;
        }
    }

    /**
     * processBluetoothConnectStateChange
     *
     * @param gatt gatt
     * @param status status
     * @param newState newState
     */
    public final void processConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtil.info(TAG, () -> "processBluetoothConnectStateChange, status = "
            + status
            + ", newState = "
            + newState);
        // If no gatt was stored yet, the callback's instance is adopted so that disconnectAndRetry
        // can still close it.
        synchronized (GATT_LOCK) {
            if (mBluetoothGatt == null) {
                LogUtil.warn(TAG,
                    () -> "mBluetoothGatt is null"
                );
                mBluetoothGatt = gatt;
            }
        }

        // Only CONNECTED and DISCONNECTED are acted on; intermediate states are only logged.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            LogUtil.info(TAG,
                () -> "connected to gatt server"
            );
            if (mGattHandler != null) {
                // The connection came up in time, so the 20-second connect timeout (message 4) is
                // cancelled and discovery (message 2) is posted one second later.
                mGattHandler.removeMessages(4);
                mGattHandler.sendEmptyMessageDelayed(2, 1000L);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            LogUtil.info(TAG,
                () -> "disconnected from gatt server"
            );
            if (mGattHandler != null) {
                // This clears every pending message, including the 5000 ms fallback that
                // disconnect posts, so the teardown runs only once.
                mGattHandler.removeCallbacksAndMessages(null);
            }
            // For example, status 133 gives disconnectAndRetry(5000), so any reconnect waits 5 s,
            // while any other status waits 1 s. The status is reported through ErrorCodeReport in
            // both cases.
            int retryConnectTime = 1000;
            if (status == 133) {
                retryConnectTime = 5000;
            }
            disconnectAndRetry(retryConnectTime);
            new ErrorCodeReport(status).report(mContext);
        }
    }

    /**
     * processCharacteristicChanged
     *
     * @param characteristic characteristic
     */
    public final void processCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Without a receive handler (after onDestroy or when its looper was null) the notification
        // is dropped.
        if (characteristic == null || mReceiveHandler == null) {
            LogUtil.warn(TAG,
                () -> "processCharacteristicChanged, characteristic or mReceiveHandler is null"
            );
            return;
        }
        UUID uuid = characteristic.getUuid();
        if (uuid == null) {
            LogUtil.warn(
                TAG,
                () -> "processCharacteristicChanged, uuid is null");
            return;
        }
        Message msg = mReceiveHandler.obtainMessage();
        msg.what = 1;
        msg.obj = characteristic.getValue();
        String uuidStr = uuid.toString();

        // arg1 carries the source, 1 for SDK_NOTIFY_UUID and 2 for SDK_UUID_FFB4. The match
        // ignores case because UUID.toString gives lower-case hex while the write and notify
        // constants are upper case. Values from any other characteristic are never sent.
        if (SDK_NOTIFY_UUID.equalsIgnoreCase(uuidStr)) {
            msg.arg1 = 1;
            mReceiveHandler.sendMessage(msg);
        } else if (SDK_UUID_FFB4.equalsIgnoreCase(uuidStr)) {
            msg.arg1 = 2;
            mReceiveHandler.sendMessage(msg);
        }
    }

    /**
     * processCharacteristicRead
     *
     * @param status status
     */
    public final void processCharacteristicRead(int status) {
        LogUtil.info(TAG, () -> "processCharacteristicRead, status = "
            + status);
        // Read results are only logged; the value is not forwarded anywhere.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LogUtil.info(TAG,
                () -> "Device-->SDK Characteristic has been read"
            );
        } else {
            LogUtil.warn(TAG,
                () -> "Device-->SDK onCharacteristicRead error"
            );
        }
    }

    /**
     * processCharacteristicWrite
     *
     * @param status status
     */
    public final void processCharacteristicWrite(int status) {
        // This is set even when the status is a failure, so a waiting sendBluetoothDeviceData
        // caller is released either way. The status does not change the value that caller returns.
        mIsWriteDone = true;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.warn(TAG, () -> "SDK-->Device onCharacteristicWrite error");
        }
        notifyWriteWaiters();
    }

    /**
     * processDescriptorWrite
     *
     * @param status status
     */
    public final void processDescriptorWrite(int status) {
        LogUtil.info(TAG, () -> "processDescriptorWrite, status = "
            + status);
        // A failed descriptor write refreshes the GATT cache with id 4. If the refresh call
        // succeeds, discovery runs again one second later.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            synchronized (GATT_LOCK) {
                if (mBluetoothGatt != null) {
                    boolean refreshResult = refreshDeviceCache(mBluetoothGatt, 4);
                    LogUtil.warn(TAG,
                        () -> "need re-discover service, refreshResult = " + refreshResult);
                }
            }
        } else {
            LogUtil.info(TAG, () -> "mIsNotificationSet = " + mIsNotificationSet);
            // Only a write that follows processServicesDiscovered counts here: it reports state 2
            // and clears the refresh history. If the normal notify characteristic was the one
            // enabled, message 8 follows 500 ms later to enable the FFB4 characteristic too, and
            // the flag is cleared so that the second write does not repeat this step.
            if (mIsNotificationSet) {
                setBluetoothConnectState(2);
                mLastRefreshId = 0;
                if (mNotifyPoint != null && mGattHandler != null) {
                    mGattHandler.sendEmptyMessageDelayed(8, 500L);
                    mIsNotificationSet = false;
                }
            }
        }
    }

    /**
     * processServicesDiscovered
     *
     * @param status status
     */
    public final void processServicesDiscovered(int status) {
        LogUtil.info(TAG,
            () -> "processServicesDiscovered, status = " + status);
        // Failed discovery refreshes the cache with id 3. The discovery timeout stays queued in
        // this case.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.warn(TAG,
                () -> "service discover fail, need re-discover service"
            );
            refreshGattCacheIfPresent(3);
            return;
        }
        LogUtil.info(TAG,
            () -> "service discover success"
        );
        if (mGattHandler != null) {
            // Discovery answered, so its 20-second timeout is cancelled.
            mGattHandler.removeMessages(4);
        }
        BluetoothGattService service = null;
        synchronized (GATT_LOCK) {
            if (mBluetoothGatt != null) {
                service = mBluetoothGatt.getService(UUID.fromString(SERVICE_WRITE_UUID));
            }
        }
        // A missing service refreshes with id 1, which leads to discovery again through
        // refreshDeviceCache.
        if (service == null) {
            LogUtil.warn(TAG, () -> "not match any Service UUID, need re-discover service");
            refreshGattCacheIfPresent(1);
            return;
        }
        // mWritePoint is set under GATT_LOCK because sendBluetoothDeviceData reads it from another
        // thread; the notify fields are not locked.
        synchronized (GATT_LOCK) {
            mWritePoint = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_WRITE_UUID));
        }
        mNotifyPoint = service.getCharacteristic(UUID.fromString(SDK_NOTIFY_UUID));
        mSdkNotifyPoint = service.getCharacteristic(UUID.fromString(SDK_UUID_FFB4));
        // Both branches set mIsNotificationSet for processDescriptorWrite. Without the normal
        // notify characteristic, FFB4 is enabled directly. Otherwise the normal one is enabled
        // first and FFB4 follows through message 8. If FFB4 is missing too, enableNotification
        // receives null and refreshes with id 2. The FFB4 retry count is reset only on the second
        // path.
        if (mNotifyPoint == null) {
            mIsNotificationSet = true;
            LogUtil.info(TAG, () -> "start to enable sdk apk notification");
            enableNotification(mSdkNotifyPoint);
        } else {
            mIsNotificationSet = true;
            LogUtil.info(TAG,
                () -> "start to enable normal notification"
            );
            enableNotification(mNotifyPoint);
            mSdkNotificationSetNum = 0;
        }
    }

    /**
     * Each reason passes its own id: 1 for a missing service, 2 for a missing notify
     * characteristic, 3 for a failed discovery and 4 for a failed descriptor write. Zero in
     * mLastRefreshId means no refresh yet, so no caller may pass 0. Each id gets at most two
     * refreshes in a row. For example, refresh(3) twice sets the count to 2, and a third
     * refresh(3) gives up with disconnectAndRetry(1000). A refresh(1) after a refresh(3) resets
     * the count, because the id changed.
     */
    public final boolean refreshDeviceCache(BluetoothGatt bluetoothGatt, int refreshID) {
        boolean result = false;

        if (bluetoothGatt == null) {
            LogUtil.warn(TAG,
                () -> "refreshDeviceCache, gatt is null"
            );
            return result;
        }

        try {
            if (mLastRefreshId != refreshID && mLastRefreshId != 0) {
                mRefreshDeviceCacheTimes = 0;
            }
            if (mRefreshDeviceCacheTimes <= 1) {
                mRefreshDeviceCacheTimes++;
                mLastRefreshId = refreshID;
            } else {
                LogUtil.warn(TAG,
                    () -> "call over times, id = " + refreshID);
                // Giving up also clears mLastRefreshId and the count, inside disconnectAndRetry.
                disconnectAndRetry(1000);
                return result;
            }
            // BluetoothGatt.refresh() is hidden, so it is called by reflection
            Object invokeResult = bluetoothGatt.getClass().getMethod("refresh").invoke(bluetoothGatt);
            // A Boolean result schedules discovery (message 2) one second later whatever its
            // value, and that value is returned. A non-Boolean result or a reflection failure
            // returns false and schedules nothing.
            if (invokeResult instanceof Boolean) {
                if (mGattHandler != null) {
                    mGattHandler.sendEmptyMessageDelayed(2, 1000L);
                }
                boolean invokeValue = (Boolean) invokeResult;
                LogUtil.info(TAG,
                    () -> "start to refresh device cache, invoke result = " + invokeValue);
                return invokeValue;
            }
            LogUtil.warn(TAG,
                () -> "refreshDeviceCache, object not instance of Boolean");
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LogUtil.warn(
                TAG,
                () -> "refreshDeviceCache exception, message = " + e.getMessage()
            );
        }
        return result;
    }

    /**
     * GATT_LOCK is held across the refresh, so other threads that close the gatt under the same
     * lock cannot do so mid-call. The lock is reentrant, which lets refreshDeviceCache go on into
     * disconnectAndRetry while the lock is held.
     */
    public final void refreshGattCacheIfPresent(int refreshId) {
        synchronized (GATT_LOCK) {
            if (mBluetoothGatt != null) {
                refreshDeviceCache(mBluetoothGatt, refreshId);
            }
        }
    }

    private String describeReconnectState() {
        return "check if need reconnect, bluetooth connect state = " + mBluetoothConnectState;
    }

    /**
     * Closes the current gatt and clears the cached characteristics, pending messages and refresh
     * history. It then either schedules a fresh connect (message 5) after delayTime or settles the
     * state. A retry needs fewer than three earlier retries since connect, a state other than 2,
     * no user disconnect, switch state 3 and a live handler. Example: with mReConnectionTimes at
     * 2, a retry is posted and the count becomes 3; the next call finds 3 and stops.
     */
    public final void disconnectAndRetry(int delayTime) {
        LogUtil.info(TAG, this::describeReconnectState);
        synchronized (GATT_LOCK) {
            if (mBluetoothGatt != null) {
                LogUtil.info(TAG,
                    () -> "start to close gatt");
                // The gatt is disconnected before it is closed, and the field is nulled under the
                // same lock, so sendBluetoothDeviceData's checks under that lock see null rather
                // than a closed gatt.
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            mWritePoint = null;
        }
        if (mGattHandler != null) {
            // Drops any timeout, discovery or notification message left from the failed attempt,
            // so a retry posted below starts from an empty queue.
            mGattHandler.removeCallbacksAndMessages(null);
        }
        mLastRefreshId = 0;
        mRefreshDeviceCacheTimes = 0;
        mNotifyPoint = null;
        mIsNotificationSet = false;
        mSdkNotifyPoint = null;
        if (mReConnectionTimes < 3
            && mBluetoothConnectState != 2) {
            // The count goes up before the user and switch checks, so an attempt that ends without
            // a retry still uses up one of the three.
            mReConnectionTimes++;
            int bluetoothSwitchState =
                BluetoothDeviceManager.getInstance().getBluetoothSwitchState();
            LogUtil.info(TAG,
                () -> "bluetooth switch state = " + bluetoothSwitchState
            );
            if (!mIsUserDisconnect && bluetoothSwitchState == 3
                && mGattHandler != null) {
                LogUtil.info(TAG,
                    () -> "not user want disconnect, and bluetooth is on, so retry connect");
                mGattHandler.sendEmptyMessageDelayed(5, delayTime);
                return;
            }
        }
        LogUtil.info(TAG,
            () -> "not retry connect");
        // With no retry, a device still in state 1 moves to state 4 and stops listening for
        // adapter changes. Every other state, including 2, becomes 3.
        if (mBluetoothConnectState == 1) {
            setBluetoothConnectState(4);
            unregisterVrReceiver();
        } else {
            setBluetoothConnectState(3);
        }
    }

    /**
     * registerVrReceiver
     */
    public final void registerVrReceiver() {
        // The flag keeps registration single. It is set only after registerReceiver returns, so a
        // thrown IllegalArgumentException leaves it false.
        if (mIsVrReceiverRegister) {
            LogUtil.info(TAG,
                () -> "registerVrReceiver, already registered"
            );
            return;
        }
        if (mContext == null) {
            LogUtil.warn(TAG,
                () -> "registerVrReceiver, mContext is null"
            );
            return;
        }
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(mReceiver, intentFilter);
            mIsVrReceiverRegister = true;
            LogUtil.info(TAG,
                () -> "registerVrReceiver finish"
            );
        } catch (IllegalArgumentException e) {
            LogUtil.warn(TAG,
                () -> "registerVrReceiver exception, msg = " + e.getMessage()
            );
        }
    }

    /**
     * sendBluetoothDeviceData
     *
     * @param deviceData deviceData
     * @return result
     */
    public boolean sendBluetoothDeviceData(byte[] deviceData) {
        // Returns whether a write was started; the write itself completes later through
        // processCharacteristicWrite. The calling thread may block for up to about 510 ms.
        if (deviceData == null) {
            LogUtil.warn(TAG,
                () -> "sendBluetoothDeviceData, deviceData is null");
            return false;
        }

        boolean result;
        synchronized (GATT_LOCK) {
            result = mWritePoint != null && mBluetoothGatt != null;
            if (result) {
                mWritePoint.setValue(deviceData);
                // The flag is cleared just before the write so that the write callback which
                // follows can set it.
                mIsWriteDone = false;
                result = mBluetoothGatt.writeCharacteristic(mWritePoint);
            }
        }

        // 第一次写入失败，重新发送一次
        if (!result) {
            // A failed first attempt is retried once after 10 ms. Both fields are read again under
            // the lock, because another thread may have closed the gatt in the meantime.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LogUtil.warn(TAG,
                    () -> "sendBluetoothDeviceData, sleep InterruptedException"
                );
            }
            synchronized (GATT_LOCK) {
                if (mBluetoothGatt != null && mWritePoint != null) {
                    result = mBluetoothGatt.writeCharacteristic(mWritePoint);
                }
            }
        }

        // If no write callback has arrived yet, the caller waits for one. The flag is checked
        // again under WRITE_LOCK, so a callback that arrived just before skips the wait. The loop
        // runs at most once: wait returns on notifyWriteWaiters or after 500 ms, and either way
        // blockLoop is cleared.
        if (!mIsWriteDone) {
            // 线程锁，等待写入完成
            synchronized (WRITE_LOCK) {
                mIsExecuteWrite = true;
                boolean blockLoop = !mIsWriteDone;
                while (blockLoop) {
                    try {
                        WRITE_LOCK.wait(500L);
                        blockLoop = false;
                    } catch (InterruptedException e) {
                        LogUtil.warn(TAG,
                            () -> "reSendBluetoothData, LOCK wait InterruptedException"
                        );
                        break;
                    }
                }

                // If both earlier attempts failed, a third write is tried after the wait, and its
                // result is the one returned.
                if (!result) {
                    synchronized (GATT_LOCK) {
                        if (mBluetoothGatt != null && mWritePoint != null) {
                            result = mBluetoothGatt.writeCharacteristic(mWritePoint);
                        }
                    }
                }
                mIsExecuteWrite = false;
            }
        }

        return result;
    }

    /**
     * setBluetoothConnectState
     *
     * @param connectState connectState
     */
    public void setBluetoothConnectState(int connectState) {
        // Each state change refreshes the name and address in the one shared DeviceInfo before
        // passing it to onDeviceStatusChanged, so receivers get the same object every time.
        LogUtil.info(TAG, () -> "setBluetoothConnectState, connectState = " + connectState);
        mBluetoothConnectState = connectState;
        if (mBluetoothDeviceStateCallback != null) {
            if (mBluetoothDeviceInfo != null) {
                // A null device name is reported as an empty string.
                String deviceName = mBluetoothDevice.getName();
                if (deviceName == null) {
                    deviceName = "";
                }
                mBluetoothDeviceInfo.setDeviceName(deviceName);
                mBluetoothDeviceInfo.setDeviceIdentify(mBluetoothDevice.getAddress());
                mBluetoothDeviceStateCallback.onDeviceStatusChanged(mBluetoothDeviceInfo, mBluetoothConnectState);
            } else {
                LogUtil.warn(TAG,
                    () -> "mBluetoothDeviceInfo is null"
                );
            }
        } else {
            LogUtil.warn(TAG,
                () -> "mBluetoothDeviceStateCallback is null"
            );
        }
    }

    /**
     * Turns on local notification delivery for readPoint, then writes its descriptor so the device
     * starts sending; the result arrives in processDescriptorWrite. A null readPoint refreshes the
     * cache with id 2. If the descriptor write cannot start while the state is already 2, up to
     * three retries are posted as message 8, 500 ms apart. Message 8 re-enables mSdkNotifyPoint,
     * whatever readPoint was.
     */
    public final void enableNotification(BluetoothGattCharacteristic readPoint) {
        synchronized (GATT_LOCK) {
            if (mBluetoothGatt == null) {
                LogUtil.warn(TAG,
                    () -> "mBluetoothGatt is null"
                );
                return;
            }
        }

        if (readPoint == null) {
            LogUtil.warn(TAG,
                () -> "readPoint is null"
            );
            refreshGattCacheIfPresent(2);
            return;
        }
        int readPointPermission = readPoint.getProperties();
        int characteristicProp = readPointPermission | 0x10;
        if (characteristicProp <= 0) {
            LogUtil.warn(TAG,
                () -> "characteristicProp is invalid"
            );
            return;
        }

        synchronized (GATT_LOCK) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.setCharacteristicNotification(readPoint, true);
            }
        }

        /* Enable Notification */
        BluetoothGattDescriptor bluetoothGattDescriptor =
            readPoint.getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
        // A characteristic without this descriptor gets local notifications turned on but no
        // descriptor write, so processDescriptorWrite is not reached for it.
        if (bluetoothGattDescriptor == null) {
            LogUtil.warn(TAG,
                () -> "descriptor is null");
            return;
        }

        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        synchronized (GATT_LOCK) {
            if (mBluetoothGatt != null) {
                boolean isWriteDescriptorSuccess = mBluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
                LogUtil.info(TAG, () -> "isWriteDescriptorSuccess = " + isWriteDescriptorSuccess);
                if (isWriteDescriptorSuccess) {
                    return;
                }
            }
        }

        if (mBluetoothConnectState == 2
            && mSdkNotificationSetNum < 3) {
            LogUtil.info(TAG, this::describeSdkRetry);
            mSdkNotificationSetNum++;
            if (mGattHandler != null) {
                mGattHandler.sendEmptyMessageDelayed(8, 500L);
            }
        }
    }

    /**
     * Wakes the sender only when one has marked itself as waiting. The flag is then cleared so
     * that a second callback does not notify again.
     */
    public final void notifyWriteWaiters() {
        synchronized (WRITE_LOCK) {
            if (mIsExecuteWrite) {
                WRITE_LOCK.notifyAll();
                mIsExecuteWrite = false;
            }
        }
    }

    /**
     * Mirrors registerVrReceiver: the flag stops a second unregister, and a thrown exception
     * leaves the flag true.
     */
    public final void unregisterVrReceiver() {
        if (!mIsVrReceiverRegister) {
            LogUtil.info(TAG,
                () -> "unregisterVrReceiver, receiver not registered, cannot unregister");
            return;
        }
        if (mContext == null) {
            LogUtil.warn(TAG,
                () -> "unregisterVrReceiver, mContext is null");
            return;
        }
        try {
            mContext.unregisterReceiver(mReceiver);
            mIsVrReceiverRegister = false;
            LogUtil.info(TAG,
                () -> "unregisterVrReceiver finish");
        } catch (IllegalArgumentException e) {
            LogUtil.warn(TAG,
                () -> "unregisterVrReceiver exception, msg = " + e.getMessage()
            );
        }
    }

    private String describeSdkRetry() {
        return "start to retry enable sdk notification, mSdkNotificationSetNum = " + mSdkNotificationSetNum;
    }

    private String describeConnectAttempt() {
        return "enter connectBluetoothDevice, device state = " + mBluetoothConnectState;
    }

    /**
     * connect
     *
     * @param bluetoothDevice bluetoothDevice
     */
    public void connect(BluetoothDevice bluetoothDevice) {
        LogUtil.info(TAG, this::describeConnectAttempt);
        if (bluetoothDevice == null) {
            LogUtil.warn(TAG,
                () -> "bluetoothDevice is null");
            return;
        }
        // This is read before the state is set to 1, because that call overwrites it.
        boolean isAlreadyConnected = mBluetoothConnectState == 2;
        if (mBluetoothDevice == null) {
            // An existing device is kept here; a fresh connect replaces it further down anyway.
            mBluetoothDevice = bluetoothDevice;
        }
        setBluetoothConnectState(1);
        int bluetoothSwitchState =
            BluetoothDeviceManager.getInstance().getBluetoothSwitchState();
        LogUtil.info(TAG,
            () -> "bluetoothSwitchState = " + bluetoothSwitchState);
        // If the switch state is anything other than 3, the attempt ends at once in state 3,
        // without registering the receiver.
        if (bluetoothSwitchState != 3) {
            setBluetoothConnectState(3);
            return;
        }

        registerVrReceiver();
        // Already in state 2: that state is reported again and no new GATT connection is made.
        if (isAlreadyConnected) {
            LogUtil.info(TAG,
                () -> "device is already connected");
            setBluetoothConnectState(2);
        } else {
            LogUtil.info(TAG,
                () -> "start to connect ble device with name = " + bluetoothDevice.getName());
            // A fresh connect clears the retry count and the user-disconnect flag. Message 1 then
            // closes any stale gatt before message 5 connects.
            mReConnectionTimes = 0;
            mBluetoothDevice = bluetoothDevice;
            mIsUserDisconnect = false;
            if (mGattHandler != null) {
                mGattHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * disconnect
     */
    public void disconnect() {
        // This is set first so that the disconnect callback and disconnectAndRetry do not
        // reconnect.
        mIsUserDisconnect = true;
        synchronized (GATT_LOCK) {
            if (mBluetoothGatt == null) {
                LogUtil.info(TAG,
                    () -> "mBluetoothGatt isn't initialized");
                // With no gatt there is no disconnect callback to wait for, so teardown (message
                // 3) runs at once.
                if (mGattHandler != null) {
                    mGattHandler.sendEmptyMessage(3);
                }
            } else {
                if (mGattHandler != null) {
                    long disconnWaitTime = 5000L;
                    // Fallback teardown in case no disconnect callback arrives within 5 s.
                    mGattHandler.sendEmptyMessageDelayed(3, disconnWaitTime);
                }
                LogUtil.warn(TAG,
                    () -> "start to execute gatt disconnect");
                mBluetoothGatt.disconnect();
            }
        }
        LogUtil.info(TAG,
            () -> "actively disconnect device, need unregister listening on bluetooth change"
        );
        unregisterVrReceiver();
    }

    /**
     * getConnectState
     *
     * @return result
     */
    public int getConnectState() {
        return mBluetoothConnectState;
    }

    /**
     * Runs on mReceiveHandlerThread and passes notification bytes to the callback; only what 1
     * carries data.
     */
    public class DataHandler extends Handler {
        public DataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    if (msg.obj instanceof byte[]) {
                        byte[] receiveDatas = (byte[]) msg.obj;
                        dispatchToVrDevice(receiveDatas, msg.arg1);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * The length passed is the full array length, and deviceIndex is the arg1 source tag, 1 or
         * 2.
         */
        public final void dispatchToVrDevice(byte[] bytesData, int deviceIndex) {
            if (mBluetoothDeviceStateCallback != null) {
                mBluetoothDeviceStateCallback.onDataReceived(mBluetoothDeviceInfo, bytesData.length,
                    bytesData, deviceIndex);
            }
        }
    }

    /**
     * Runs each connection step on mGattHandlerThread in the order the messages are posted.
     * Delayed messages serve as timeouts and retries, and removing a message cancels its step.
     */
    public class GattHandler extends Handler {
        public GattHandler(Looper looper) {
            super(looper);
        }

        private String describeSwitchedOff() {
            return "handleBluetoothSwitchedOff, mBluetoothConnectState = " + mBluetoothConnectState;
        }

        /**
         * Acts only in state 1 or 2. Marking the disconnect as user-initiated stops
         * disconnectAndRetry from reconnecting while the adapter is off.
         */
        public final void handleBluetoothSwitchedOff() {
            LogUtil.info(TAG, this::describeSwitchedOff);
            if (mBluetoothConnectState == 2
                || mBluetoothConnectState == 1) {
                LogUtil.info(TAG,
                    () -> "device is connecting or connected, but bluetooth is switched off, so release");
                mIsUserDisconnect = true;
                disconnectAndRetry(1000);
                // If disconnectAndRetry already unregistered the receiver, the flag check makes
                // this call only log.
                unregisterVrReceiver();
            }
        }

        /**
         * Drops duplicate connect requests, closes any previous gatt, and posts message 5 to
         * connect again: after 5000 ms if a gatt was just closed, or after 1000 ms if there was
         * none.
         */
        public final void closeStaleGatt() {
            removeMessages(1);
            synchronized (GATT_LOCK) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    sendEmptyMessageDelayed(5, 5000L);
                } else {
                    sendEmptyMessageDelayed(5, 1000L);
                }
            }
        }

        /**
         * The 20-second timer from connecting or discovery ran out, so the attempt is torn down
         * and may be retried. Any other pending timeout is removed first.
         */
        public final void handleGattTimeout() {
            removeMessages(4);
            disconnectAndRetry(1000);
        }

        /**
         * The 20-second timeout is posted before connectGatt, so it still fires if no connection
         * is made. A direct connection (autoConnect false) over LE is requested, and the returned
         * gatt replaces mBluetoothGatt.
         */
        public final void createGattConnection() {
            this.sendEmptyMessageDelayed(4, 20000L);
            if (mContext != null && mBluetoothDevice != null) {
                synchronized (GATT_LOCK) {
                    mBluetoothGatt =
                        mBluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            }
        }

        /**
         * Posts its own 20-second timeout, which processServicesDiscovered cancels once discovery
         * succeeds.
         */
        public final void discoverServices() {
            sendEmptyMessageDelayed(4, 20000L);
            synchronized (GATT_LOCK) {
                if (mBluetoothGatt != null) {
                    boolean isDiscovered = mBluetoothGatt.discoverServices();
                    LogUtil.info(TAG,
                        () -> "attempting to start service discovery, isDiscovered = " + isDiscovered);
                }
            }
        }

        /**
         * Target of message 8: FFB4 is enabled only if discovery found it.
         */
        public final void handleEnableNotification() {
            if (mSdkNotifyPoint != null) {
                enableNotification(mSdkNotifyPoint);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            LogUtil.info(TAG,
                () -> "handleMessage, message = " + what);
            // 消息码：1关闭旧gatt后重连，2发现服务，3断开并检查重连，4超时，5建立gatt连接，7蓝牙关闭，8重新使能通知
            switch (what) {
                case 1:
                    closeStaleGatt();
                    break;
                case 2:
                    discoverServices();
                    break;
                case 3:
                    disconnectAndRetry(1000);
                    break;
                case 4:
                    handleGattTimeout();
                    break;
                case 5:
                    createGattConnection();
                    break;
                case 7:
                    handleBluetoothSwitchedOff();
                    break;
                case 8:
                    handleEnableNotification();
                    break;
                default:
                    LogUtil.warn(TAG,
                        () -> "handleMessage, switch default case");
                    break;
            }
        }
    }
}
