/*
 * Manages one BLE GATT link to a device. Public calls post messages to a handler thread, which
 * runs connection, service discovery, timeouts and teardown. GATT callbacks then enable
 * notifications on the read characteristics and report each connection state through the supplied
 * callback. Discovery and notification failures go to refreshDeviceCache, which re-runs discovery
 * a limited number of times and then falls back to checkIfNeedReconnectAfterReleaseResource; that
 * method closes the GATT handle and may schedule a fresh connect. Outgoing bytes are written from
 * the caller's thread, which waits on LOCK for the write callback, while incoming notifications
 * are posted to a second handler thread and passed to the callback tagged by channel.
 */
package com.huawei.norvovel.devicemanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.norvovel.callback.BluetoothDeviceStateCallback;
import com.huawei.norvovel.commonutil.HexUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.datatype.DeviceInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * VR设备管理类
 */
public class VrDeviceService {
    /**
     * Used for every log line and also as the name of both handler threads created in init.
     */
    private static final String TAG = LogUtil.generateTag("VrDeviceService");

    /**
     * Monitor on which sendBluetoothDeviceData waits for the write callback and which unLock
     * notifies; being static, it is one monitor for every instance of this class.
     */
    private static final Object LOCK = new Object();

    /**
     * Serializes access to the GATT handle and the write characteristic between
     * sendBluetoothDeviceData, service discovery and teardown; also static, so shared by all
     * instances.
     */
    private static final Object LOCK_GATT_HANDLE = new Object();

    /**
     * Thread whose looper runs MessageHandler, so connect, discovery, timeout and reconnect steps
     * run one at a time.
     */
    private HandlerThread mHandlerThread = null;

    /**
     * Separate thread for delivering received data, so a slow data callback does not delay
     * connection handling.
     */
    private HandlerThread mReceiveHandlerThread = null;

    private MessageHandler mMessageHandler = null;

    private Handler mReceiveHandler = null;

    private BluetoothDeviceStateCallback mBluetoothDeviceStateCallback;

    /**
     * A single DeviceInfo object, refreshed with name and address on each state report and passed
     * with every callback, including data callbacks.
     */
    private DeviceInfo mBluetoothDeviceInfo = new DeviceInfo();

    private BluetoothDevice mBluetoothDevice;

    private Context mContext;

    private BluetoothGatt mBluetoothGatt;

    /**
     * Target of every outgoing write; set after discovery and cleared on teardown, both under
     * LOCK_GATT_HANDLE.
     */
    private BluetoothGattCharacteristic mNormalWritePoint;
    /**
     * Normal notification channel; its data is delivered with dataType 1, and when it exists it is
     * enabled before the SDK channel.
     */
    private BluetoothGattCharacteristic mNormalReadPoint;
    /**
     * SDK notification channel; its data is delivered with dataType 2, and it is enabled directly
     * when the normal channel is missing.
     */
    private BluetoothGattCharacteristic mSdkApkReadPoint;

    /**
     * Last value passed to setBluetoothConnectState: BluetoothProfile constants, or the plain
     * values 3 and 4 set by this class.
     */
    private int mBluetoothConnectState;

    /**
     * True only while a sender is inside LOCK waiting for a write callback; unLock notifies only
     * in that case.
     */
    private boolean mIsBluetoothThreadLocked = false;

    /**
     * Set by disconnectBluetoothDevice and by the Bluetooth-off message; while true, teardown
     * never schedules a reconnect. connectBluetoothDevice clears it.
     */
    private boolean mIsUserWantDisconnect = false;

    /**
     * Marks that discovery started a notification setup, so the next successful descriptor write
     * reports STATE_CONNECTED.
     */
    private boolean mIsNotificationSet = false;

    /**
     * Set by the write callback whatever its status; the sender checks it to skip or end its wait.
     */
    private boolean mIsBluetoothCommandWritten = false;

    /**
     * Error id of the last refreshDeviceCache call, 0 meaning none; a different id resets the
     * refresh budget.
     */
    private int mRecordErrorId = 0;

    /**
     * Automatic reconnects used since the last connectBluetoothDevice; teardown schedules another
     * only while this is below 3.
     */
    private int mRetryConnectNum = 0;

    /**
     * Retries of a rejected descriptor write, capped at 3 in setCharacteristicMessage.
     */
    private int mSdkNotificationSetNum = 0;

    /**
     * 刷新设备缓存的次数
     */
    private int mRefreshDeviceCacheNum = 0;

    /**
     * 设备连接服务回调
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Each callback only forwards to a process method; they run on the Bluetooth stack's
        // callback thread, not on either handler thread.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // 设备连接回调
            processBluetoothConnectStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // 设备服务发现完成
            processServicesDiscovered(status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // 特征值读取完成
            processCharacteristicRead(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // 数据发送完成
            processCharacteristicWrite(characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // 数据接收完成
            processCharacteristicChanged(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // 监听标识写入完成
            processDescriptorWrite(status);
        }
    };

    /**
     * Starts both handler threads at once, so onDestroy is what later quits their loopers.
     */
    public VrDeviceService(Context context, BluetoothDevice device, BluetoothDeviceStateCallback callback) {
        mContext = context;
        mBluetoothDevice = device;
        if (mBluetoothDevice != null) {
            String deviceName = mBluetoothDevice.getName();
            LogUtil.i(TAG, () -> "deviceName = " + deviceName);
        }
        mBluetoothDeviceStateCallback = callback;

        init();
    }

    /**
     * On connect it cancels the 20 s timeout and schedules discovery 1000 ms later; on disconnect
     * it drops every pending message and tears down, possibly reconnecting.
     */
    private void processBluetoothConnectStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtil.i(TAG, () -> "processBluetoothConnectStateChange, status = " + status + ", newState = " + newState);
        // With no stored handle, for example after teardown set it to null, the callback's object
        // is kept so the discovery step has a handle to use.
        if (mBluetoothGatt == null) {
            LogUtil.w(TAG, () -> "mBluetoothGatt is null");
            // 使用回调中的gatt对象
            mBluetoothGatt = gatt;
        }
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            LogUtil.i(TAG, () -> "connected to gatt server");
            if (mMessageHandler != null) {
                // The timeout armed by the direct connect is removed here; handleDiscoverService
                // arms a fresh 20 s one for discovery.
                mMessageHandler.removeMessages(MessageHandler.MESSAGE_HANDLE_CONNECT_OR_DISCOVER_TIMEOUT);
                // GATT连接后延迟一段时间开始发现设备服务
                mMessageHandler.sendEmptyMessageDelayed(MessageHandler.MESSAGE_HANDLE_DISCOVER_SERVICE,
                    MessageHandler.MESSAGE_HANDLE_DISCOVER_SERVICE_DELAY);
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            LogUtil.i(TAG, () -> "disconnected from gatt server");
            if (mMessageHandler != null) {
                // 如果GATT已经断开,则可以移除连接服务或发现服务的超时消息
                mMessageHandler.removeCallbacksAndMessages(null);
            }
            // 主动断开或异常断开都执行资源释放
            int delayTimeBeforeReconnect = status == 133 ? 5000 : 1000;
            // Status 133 gives 5000 ms before the retry and any other status 1000 ms; the delay is
            // used only if a reconnect is scheduled.
            checkIfNeedReconnectAfterReleaseResource(delayTimeBeforeReconnect);
        }
    }

    private void processServicesDiscovered(int status) {
        LogUtil.i(TAG, () -> "processServicesDiscovered, status = " + status);
        // Without a handle nothing can be queried, so the link is torn down with a 1000 ms
        // reconnect delay.
        if (mBluetoothGatt == null) {
            LogUtil.w(TAG, () -> "mBluetoothGatt is null");
            int delayTime = 1000;
            checkIfNeedReconnectAfterReleaseResource(delayTime);
            return;
        }
        // Failed discovery refreshes the cache under error id 0x03; the discovery timeout stays
        // armed, so it can still end the attempt.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.w(TAG, () -> "service discover fail, need re-discover service");
            refreshDeviceCache(mBluetoothGatt, MessageHandler.MESSAGE_HANDLE_DISCOVER_SERVICE_FILE_CODE);
            return;
        }
        LogUtil.i(TAG, () -> "service discover success");
        // The timeout is removed only once discovery succeeds; on the error returns above it stays
        // armed.
        if (mMessageHandler != null) {
            // 发现设备监听完成后,清除连接/发现服务的超时消息对象
            mMessageHandler.removeMessages(MessageHandler.MESSAGE_HANDLE_CONNECT_OR_DISCOVER_TIMEOUT);
        }
        //获取手表传输通道服务
        BluetoothGattService braceletDataService = mBluetoothGatt.getService(
            UUID.fromString("622f5b2a-60da-4484-929a-69e3a9140258"));
        // A missing data service also counts as a discovery failure, under error id 0x01.
        if (braceletDataService == null) {
            LogUtil.w(TAG, () -> "not match any Service UUID, need re-discover service");
            refreshDeviceCache(mBluetoothGatt, MessageHandler.MESSAGE_HANDLE_DISCOVER_SERVICE_NORMAL_READ_ERROR_CODE);
            return;
        }

        // Assigned under the lock because sendBluetoothDeviceData reads this field under the same
        // lock.
        synchronized (LOCK_GATT_HANDLE) {
            mNormalWritePoint =
                braceletDataService.getCharacteristic(UUID.fromString("233827E4-09CC-45A4-A59B-4D024138CBBE")); // SDK--->设备
        }
        mNormalReadPoint =
            braceletDataService.getCharacteristic(UUID.fromString("233827E5-09CC-45A4-A59B-4D024138CBBE")); // 设备--->SDK
        mSdkApkReadPoint = braceletDataService.getCharacteristic(UUID.fromString("ffb4a651-c224-420b-a134-13d3aba313fb"));
        // The normal channel is enabled first and the SDK channel after its descriptor write
        // succeeds. Without a normal channel the SDK channel is enabled straight away. The retry
        // count is reset after the normal setup, so the later SDK enable starts with up to three
        // retries.
        if (mNormalReadPoint == null) {
            // 没有普通通道
            mIsNotificationSet = true;
            LogUtil.i(TAG, () -> "start to enable sdk apk notification");
            setCharacteristicMessage(mSdkApkReadPoint);
        } else {
            mIsNotificationSet = true;
            LogUtil.i(TAG, () -> "start to enable normal notification");
            setCharacteristicMessage(mNormalReadPoint);
            mSdkNotificationSetNum = 0;
        }
    }

    /**
     * Only logs the outcome; nothing is passed to the callback.
     */
    private void processCharacteristicRead(int status) {
        LogUtil.i(TAG, () -> "processCharacteristicRead, status = " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LogUtil.i(TAG, () -> "Device-->SDK Characteristic has been read");
        } else {
            LogUtil.w(TAG, () -> "Device-->SDK onCharacteristicRead error");
        }
    }

    /**
     * The flag is set before unLock, so a sender that has not yet entered LOCK sees it and skips
     * the wait.
     */
    private void processCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        mIsBluetoothCommandWritten = true;
        if (BluetoothGatt.GATT_SUCCESS == status && characteristic != null) {
            LogUtil.d(TAG,
                () -> "SDK-->Device write success with " + HexUtil.convertByteArrayToHex(characteristic.getValue()));
        } else {
            LogUtil.w(TAG, () -> "SDK-->Device onCharacteristicWrite error");
        }
        unLock();
    }

    /**
     * Hands a notification to the receive thread with what 1, which ReceiveCommandHandler
     * requires, and arg1 naming the channel. A UUID matching neither channel gets no message sent.
     */
    private void processCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || mReceiveHandler == null) {
            LogUtil.w(TAG, () -> "processCharacteristicChanged, characteristic or mReceiveHandler is null");
            return;
        }

        UUID uuid = characteristic.getUuid();
        if (uuid == null) {
            LogUtil.w(TAG, () -> "processCharacteristicChanged, uuid is null");
            return;
        }

        Message message = mReceiveHandler.obtainMessage();
        message.what = 1;
        message.obj = characteristic.getValue();

        String uuidString = uuid.toString();
        // Compared ignoring case because UUID.toString gives lowercase hex while this constant is
        // uppercase.
        if ("233827E5-09CC-45A4-A59B-4D024138CBBE".equalsIgnoreCase(uuidString)) {
            message.arg1 = 1;
            mReceiveHandler.sendMessage(message);
        } else if ("ffb4a651-c224-420b-a134-13d3aba313fb".equalsIgnoreCase(uuidString)) {
            // sdk手表数据交互通道
            message.arg1 = 2;
            mReceiveHandler.sendMessage(message);
        }
    }

    private void processDescriptorWrite(int status) {
        LogUtil.i(TAG, () -> "processDescriptorWrite, status = " + status);
        // A rejected notification setup refreshes the cache under error id 0x04, which then
        // rediscovers services.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // 监听添加失败, 需要重新发现服务
            boolean refreshResult = refreshDeviceCache(mBluetoothGatt, MessageHandler.MESSAGE_HANDLE_DISCOVER_SERVICE_ENABLE_NOTIFY_ERROR_CODE);
            LogUtil.w(TAG, () -> "need re-discover service, refreshResult = " + refreshResult);
            return;
        }

        LogUtil.i(TAG, () -> "mIsNotificationSet = " + mIsNotificationSet);
        // The first success after discovery reports STATE_CONNECTED and clears the error id. If a
        // normal channel exists, the SDK channel is enabled 500 ms later and the flag is cleared,
        // so that second descriptor write does not report again. With only the SDK channel the
        // flag stays set.
        if (mIsNotificationSet) {
            // 添加监听成功,更新设备状态为已连接
            setBluetoothConnectState(BluetoothProfile.STATE_CONNECTED);
            mRecordErrorId = 0;

            // 延时开启SDK通道监听
            if (mNormalReadPoint != null && mMessageHandler != null) {
                mMessageHandler.sendEmptyMessageDelayed(MessageHandler.MESSAGE_HANDLE_ENABLE_SDK_NOTIFICATION, 500);
                mIsNotificationSet = false;
            }
        }
    }

    /**
     * 初始化,创建发送命令和接收命令的处理线程
     */
    private void init() {
        // getLooper waits until the started thread has prepared its looper and returns null only
        // if the thread is not alive, so both handlers are normally created here.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        Looper handlerThreadLooper = mHandlerThread.getLooper();
        if (handlerThreadLooper != null) {
            mMessageHandler = new MessageHandler(handlerThreadLooper);
        }

        mReceiveHandlerThread = new HandlerThread(TAG);
        mReceiveHandlerThread.start();
        Looper receiveHandlerThreadLooper = mReceiveHandlerThread.getLooper();
        if (receiveHandlerThreadLooper != null) {
            mReceiveHandler = new ReceiveCommandHandler(receiveHandlerThreadLooper);
        }
    }

    /**
     * 连接设备
     *
     * @param bluetoothDevice 待连接的蓝牙设备，不能为空
     */
    public void connectBluetoothDevice(BluetoothDevice bluetoothDevice) {
        // Reports STATE_CONNECTING first. A switch state other than 3 then reports 3; an already
        // connected link reports STATE_CONNECTED again; otherwise a connect message is posted. For
        // example, if the state was STATE_CONNECTED and the switch state is 3, callers see
        // CONNECTING then CONNECTED, with no new GATT connection.
        LogUtil.i(TAG, () -> "enter connectBluetoothDevice, device state = " + mBluetoothConnectState);
        if (bluetoothDevice == null) {
            LogUtil.w(TAG, () -> "bluetoothDevice is null");
            return;
        }

        // Read before the CONNECTING report below overwrites the state.
        boolean isAlreadyConnected = mBluetoothConnectState == BluetoothProfile.STATE_CONNECTED;
        if (mBluetoothDevice == null) {
            mBluetoothDevice = bluetoothDevice;
        }
        setBluetoothConnectState(BluetoothProfile.STATE_CONNECTING);

        int bluetoothSwitchState = VrDeviceManager.getInstance().getBluetoothSwitchState();
        LogUtil.i(TAG, () -> "bluetoothSwitchState = " + bluetoothSwitchState);
        // 3 is also the only switch state for which teardown schedules a reconnect.
        if (bluetoothSwitchState != 3) {
            setBluetoothConnectState(3);
        } else if (isAlreadyConnected) {
            LogUtil.i(TAG, () -> "device is already connected");
            setBluetoothConnectState(BluetoothProfile.STATE_CONNECTED);
        } else {
            LogUtil.i(TAG, () -> "start to connect ble device with name = " + bluetoothDevice.getName());
            // A new request gets a fresh budget of three automatic reconnects and clears any
            // earlier user disconnect.
            mRetryConnectNum = 0;
            mBluetoothDevice = bluetoothDevice;
            mIsUserWantDisconnect = false;
            if (mMessageHandler != null) {
                // 发送连接消息
                mMessageHandler.sendEmptyMessage(MessageHandler.MESSAGE_HANDLE_CONNECT_BLUETOOTH);
            }
        }
    }

    /**
     * 断开设备
     */
    public void disconnectBluetoothDevice() {
        // 设置主动断开标识
        mIsUserWantDisconnect = true;
        // With no handle, the check runs at once and, because the user flag is set, ends with a
        // state report and no reconnect. Otherwise it is posted 5000 ms ahead as a fallback; the
        // disconnect callback clears it and runs the same teardown sooner.
        if (mBluetoothGatt == null) {
            LogUtil.i(TAG, () -> "mBluetoothGatt isn't initialized");
            if (mMessageHandler != null) {
                mMessageHandler.sendEmptyMessage(MessageHandler.MESSAGE_HANDLE_CHECK_RECONNECT);
            }
        } else {
            if (mMessageHandler != null) {
                mMessageHandler.sendEmptyMessageDelayed(MessageHandler.MESSAGE_HANDLE_CHECK_RECONNECT,
                    MessageHandler.MESSAGE_HANDLE_CHECK_RECONNECT_DELAY);
            }
            LogUtil.w(TAG, () -> "start to execute gatt disconnect");
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * 通过设备发送数据
     *
     * @param deviceData 待发送数据 不能为空
     */
    public boolean sendBluetoothDeviceData(byte[] deviceData) {
        if (deviceData == null) {
            LogUtil.w(TAG, () -> "sendBluetoothDeviceData, deviceData is null");
            return false;
        }

        boolean isCommandSendSuccess = false;
        // 向手表发送数据
        synchronized (LOCK_GATT_HANDLE) {
            // The value is set once; the later attempts resend what is already stored in the
            // characteristic.
            if (mNormalWritePoint != null && mBluetoothGatt != null) {
                mNormalWritePoint.setValue(deviceData);
                // Cleared before writing so that the callback for this write is the one that sets
                // it.
                mIsBluetoothCommandWritten = false;
                isCommandSendSuccess = mBluetoothGatt.writeCharacteristic(mNormalWritePoint);
            }
        }

        // 发送数据失败,再重试一次
        if (!isCommandSendSuccess) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LogUtil.w(TAG, () -> "sendBluetoothDeviceData, sleep InterruptedException");
            }
            synchronized (LOCK_GATT_HANDLE) {
                if (mBluetoothGatt != null && mNormalWritePoint != null) {
                    isCommandSendSuccess = mBluetoothGatt.writeCharacteristic(mNormalWritePoint);
                }
            }
        }

        // 写入回调尚未到达,等待LOCK,发送失败时再重试
        if (!mIsBluetoothCommandWritten) {
            synchronized (LOCK) {
                // Set before waiting so unLock knows a waiter exists; the flag is checked again
                // inside LOCK in case the callback came in between.
                mIsBluetoothThreadLocked = true;
                try {
                    if (!mIsBluetoothCommandWritten) {
                        LOCK.wait(500);
                    }
                } catch (InterruptedException e) {
                    LogUtil.w(TAG, () -> "reSendBluetoothData, LOCK wait InterruptedException");
                }
                // The third attempt is made only if both earlier attempts were rejected.
                if (!isCommandSendSuccess) {
                    synchronized (LOCK_GATT_HANDLE) {
                        if (mBluetoothGatt != null && mNormalWritePoint != null) {
                            isCommandSendSuccess = mBluetoothGatt.writeCharacteristic(mNormalWritePoint);
                        }
                    }
                }
                mIsBluetoothThreadLocked = false;
            }
        }

        return isCommandSendSuccess;
    }

    /**
     * Called from the write callback; it notifies only when a sender is marked waiting and clears
     * the mark.
     */
    private void unLock() {
        synchronized (LOCK) {
            if (mIsBluetoothThreadLocked) {
                LOCK.notifyAll();
                mIsBluetoothThreadLocked = false;
            }
        }
    }

    /**
     * Closes the GATT link, drops the state callback, clears pending messages and quits both
     * loopers. With the handlers null, later connect calls post nothing and late notifications are
     * dropped.
     */
    public void onDestroy() {
        LogUtil.i(TAG, () -> "enter onDestroy");
        synchronized (LOCK_GATT_HANDLE) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            mNormalWritePoint = null;
        }
        mBluetoothDevice = null;
        mBluetoothDeviceStateCallback = null;
        if (mMessageHandler != null) {
            mMessageHandler.removeCallbacksAndMessages(null);
            mMessageHandler = null;
        }
        if (mHandlerThread != null) {
            Looper looper = mHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            mHandlerThread = null;
        }
        if (mReceiveHandler != null) {
            mReceiveHandler.removeCallbacksAndMessages(null);
            mReceiveHandler = null;
        }
        if (mReceiveHandlerThread != null) {
            Looper looper = mReceiveHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            mReceiveHandlerThread = null;
        }
    }

    /**
     * Turns on local notification delivery, then writes the standard client characteristic
     * configuration descriptor so the device starts sending; processDescriptorWrite receives the
     * result.
     */
    private void setCharacteristicMessage(BluetoothGattCharacteristic readPoint) {
        if (mBluetoothGatt == null) {
            LogUtil.w(TAG, () -> "mBluetoothGatt is null");
            return;
        }
        // A missing read characteristic counts as a discovery failure under error id 0x02.
        if (readPoint == null) {
            LogUtil.w(TAG, () -> "readPoint is null");
            refreshDeviceCache(mBluetoothGatt, MessageHandler.MESSAGE_HANDLE_DISCOVER_SERVICE_SDK_READ_ERROR_CODE);
            return;
        }

        int characteristicProp = readPoint.getProperties();
        characteristicProp |= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        if (characteristicProp > 0) {
            //设置关注
            mBluetoothGatt.setCharacteristicNotification(readPoint, true);
        } else {
            LogUtil.w(TAG, () -> "characteristicProp is invalid");
            return;
        }

        //获取描述，write
        BluetoothGattDescriptor descriptor = readPoint.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // Without the descriptor it returns with nothing scheduled and no state reported.
        if (descriptor == null) {
            LogUtil.w(TAG, () -> "descriptor is null");
            return;
        }

        //设置关注
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        //写入描述
        boolean isWriteDescriptorSuccess = mBluetoothGatt.writeDescriptor(descriptor);
        LogUtil.i(TAG, () -> "isWriteDescriptorSuccess = " + isWriteDescriptorSuccess);

        // 写入失败时重试添加notification
        if (!isWriteDescriptorSuccess && mBluetoothConnectState == BluetoothProfile.STATE_CONNECTED && mSdkNotificationSetNum < 3) {
            LogUtil.i(TAG, () -> "start to retry enable sdk notification, mSdkNotificationSetNum = " + mSdkNotificationSetNum);
            mSdkNotificationSetNum++;
            if (mMessageHandler != null) {
                mMessageHandler.sendEmptyMessageDelayed(MessageHandler.MESSAGE_HANDLE_ENABLE_SDK_NOTIFICATION, 500);
            }
        }
    }

    /**
     * Calls a refresh method found by reflection to clear the cached services, then rediscovers.
     * Each error id gets two refreshes before teardown; a different id after a recorded one resets
     * the count. Returns the refresh result, or false on a null handle, a non-Boolean result, an
     * exception or an exhausted budget.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt, int id) {
        if (gatt == null) {
            LogUtil.w(TAG, () -> "refreshDeviceCache, gatt is null");
            return false;
        }
        try {
            // For example, id 0x03 then 0x01: the count resets to 0, so 0x01 gets its own two
            // refreshes.
            if (mRecordErrorId != id && mRecordErrorId != 0) {
                // 如果这次错误和之前的错误不同,且之前的有错误,则重置刷新次数
                mRefreshDeviceCacheNum = 0;
            }
            // 如果刷新缓存的次数不超过2次,则继续刷新,否则重连
            if (mRefreshDeviceCacheNum <= 1) {
                // Example with id 0x03 three times: the count goes 0 to 1, then 1 to 2, and on the
                // third call 2 fails the check, so the link is torn down instead.
                mRefreshDeviceCacheNum += 1;
                mRecordErrorId = id;
                Method localMethod = gatt.getClass().getMethod("refresh");
                Object result = localMethod.invoke(gatt);
                if (result instanceof Boolean) {

                    // Rediscovery is scheduled whenever refresh returned a Boolean, even false;
                    // after an exception nothing is scheduled.
                    if (mMessageHandler != null) {
                        // 延时重新发现服务
                        mMessageHandler.sendEmptyMessageDelayed(MessageHandler.MESSAGE_HANDLE_DISCOVER_SERVICE,
                            MessageHandler.MESSAGE_HANDLE_DISCOVER_SERVICE_DELAY);
                    }
                    boolean resultValue = (Boolean) result;
                    LogUtil.i(TAG, () -> "start to refresh device cache, invoke result = " + resultValue);
                    return (Boolean) result;
                } else {
                    LogUtil.w(TAG, () -> "refreshDeviceCache, object not instance of Boolean");
                }
            } else {
                LogUtil.w(TAG, () -> "call over times, id = " + id);
                int delayTimeBeforeReconnect = 1000;
                checkIfNeedReconnectAfterReleaseResource(delayTimeBeforeReconnect);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LogUtil.w(TAG, () -> "refreshDeviceCache exception, message = " + e.getMessage());
        }
        return false;
    }

    /**
     * 检查是否需要进行重连操作
     *
     * @param delayTimeBeforeReconnect 重连前停顿毫秒时间
     */
    private void checkIfNeedReconnectAfterReleaseResource(int delayTimeBeforeReconnect) {
        LogUtil.i(TAG, () -> "check if need reconnect, bluetooth connect state = " + mBluetoothConnectState);
        synchronized (LOCK_GATT_HANDLE) {
            if (mBluetoothGatt != null) {
                LogUtil.i(TAG, () -> "start to close gatt");
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }

            mNormalWritePoint = null;
        }

        if (mMessageHandler != null) {
            // 释放资源,移除未执行的所有消息
            mMessageHandler.removeCallbacksAndMessages(null);
        }
        mRecordErrorId = 0;
        mRefreshDeviceCacheNum = 0;
        mNormalReadPoint = null;
        mIsNotificationSet = false;
        mSdkApkReadPoint = null;

        // 一次主动连接请求,最多重连三次,发现蓝牙开启且不是主动断开,则重新尝试连接
        if (mRetryConnectNum < 3 && mBluetoothConnectState != BluetoothProfile.STATE_CONNECTED) {
            mRetryConnectNum += 1;
            int switchState = VrDeviceManager.getInstance().getBluetoothSwitchState();
            LogUtil.i(TAG, () -> "bluetooth switch state = " + switchState);
            boolean isNeedRetryConnect = false;
            if (!mIsUserWantDisconnect && switchState == 3) {
                // 非主动断开且蓝牙打开,则再进行重新连接
                isNeedRetryConnect = true;
            }
            if (isNeedRetryConnect && mMessageHandler != null) {
                LogUtil.i(TAG, () -> "not user want disconnect, and bluetooth is on, so retry connect");
                mMessageHandler.sendEmptyMessageDelayed(MessageHandler.MESSAGE_HANDLE_DIRECT_CONNECT_BLUETOOTH, delayTimeBeforeReconnect);
                return;
            }
        }

        LogUtil.i(TAG, () -> "not retry connect");
        // For example, a connect that times out while CONNECTING on the first try and on three
        // retries makes a fourth call here with the count at 3, which reports 4; from any other
        // state it reports 3.
        setBluetoothConnectState(mBluetoothConnectState == BluetoothProfile.STATE_CONNECTING ? 4 : 3);
    }

    /**
     * The state is stored before the null checks, so getBluetoothDeviceConnectState reflects it
     * even with no callback registered. It is called from the caller's thread, the handler thread
     * and the GATT callback thread.
     */
    protected void setBluetoothConnectState(int connectState) {
        LogUtil.i(TAG, () -> "setBluetoothConnectState, connectState = " + connectState);
        mBluetoothConnectState = connectState;
        if (mBluetoothDeviceStateCallback == null) {
            LogUtil.w(TAG, () -> "mBluetoothDeviceStateCallback is null");
            return;
        }

        if (mBluetoothDeviceInfo == null) {
            LogUtil.w(TAG, () -> "mBluetoothDeviceInfo is null");
            return;
        }
        String deviceName = mBluetoothDevice.getName();
        mBluetoothDeviceInfo.setDeviceName(deviceName == null ? "" : deviceName);
        mBluetoothDeviceInfo.setDeviceIdentify(mBluetoothDevice.getAddress());
        // 回调设备连接状态
        mBluetoothDeviceStateCallback.onDeviceConnectionStateChanged(mBluetoothDeviceInfo, mBluetoothConnectState);
    }

    /**
     * Returns the shared object that each state report updates in place.
     */
    public DeviceInfo getDeviceInfo() {
        return mBluetoothDeviceInfo;
    }

    public int getBluetoothDeviceConnectState() {
        return mBluetoothConnectState;
    }

    /**
     * 接收命令的事件回调
     */
    private class ReceiveCommandHandler extends Handler {
        ReceiveCommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (message == null) {
                return;
            }
            // Only messages from processCharacteristicChanged match; arg1 carries the channel, 1
            // normal or 2 SDK.
            if (message.what == 1 && message.obj instanceof byte[]) {
                byte[] data = (byte[]) message.obj;
                int dataType = message.arg1;
                handleReceiverCommand(data, dataType);
            }
        }

        private void handleReceiverCommand(byte[] data, int dataType) {
            // 回调
            if (mBluetoothDeviceStateCallback != null) {
                mBluetoothDeviceStateCallback.onDataReceived(mBluetoothDeviceInfo, data.length, data, dataType);
            }
        }
    }

    /**
     * 事件回调
     */
    private class MessageHandler extends Handler {
        private static final int MESSAGE_HANDLE_CONNECT_BLUETOOTH = 0X01;

        private static final int MESSAGE_HANDLE_DISCOVER_SERVICE = 0X02;

        private static final int MESSAGE_HANDLE_CHECK_RECONNECT = 0X03;

        private static final int MESSAGE_HANDLE_CONNECT_OR_DISCOVER_TIMEOUT = 0X04;

        private static final int MESSAGE_HANDLE_DIRECT_CONNECT_BLUETOOTH = 0X05;

        private static final int MESSAGE_HANDLE_BLUETOOTH_SWITCH_OFF = 0X07;

        private static final int MESSAGE_HANDLE_ENABLE_SDK_NOTIFICATION = 0X08;

        /**
         * Limit armed both by the direct connect and by each discovery request; when it fires, the
         * link is torn down.
         */
        private static final int MESSAGE_HANDLE_CONNECT_OR_DISCVOER_TIMEOUT_TIME = 20000;

        /**
         * Delay of the fallback teardown posted by disconnectBluetoothDevice.
         */
        private static final int MESSAGE_HANDLE_CHECK_RECONNECT_DELAY = 5000;

        private static final int MESSAGE_HANDLE_DISCOVER_SERVICE_DELAY = 1000;

        /**
         * Error ids for refreshDeviceCache, kept apart from the message codes above even where the
         * numbers match; mixing ids resets the refresh budget.
         */
        private static final int MESSAGE_HANDLE_DISCOVER_SERVICE_FILE_CODE = 0x03;

        private static final int MESSAGE_HANDLE_DISCOVER_SERVICE_NORMAL_READ_ERROR_CODE = 0x01;

        private static final int MESSAGE_HANDLE_DISCOVER_SERVICE_SDK_READ_ERROR_CODE = 0x02;

        private static final int MESSAGE_HANDLE_DISCOVER_SERVICE_ENABLE_NOTIFY_ERROR_CODE = 0x04;

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            int messageWhat = message.what;
            LogUtil.i(TAG, () -> "handleMessage, message = " + messageWhat);
            switch (messageWhat) {
                case MESSAGE_HANDLE_CONNECT_BLUETOOTH: // 连接蓝牙消息
                    handleConnectBluetoothDevice();
                    break;
                case MESSAGE_HANDLE_DISCOVER_SERVICE: // 发现服务消息
                    handleDiscoverService();
                    break;
                case MESSAGE_HANDLE_CHECK_RECONNECT: // 检查服务连接状态
                    checkIfNeedReconnectAfterReleaseResource(1000);
                    break;
                case MESSAGE_HANDLE_CONNECT_OR_DISCOVER_TIMEOUT:
                    handleConnectOrDiscoverTimeout();
                    break;
                case MESSAGE_HANDLE_DIRECT_CONNECT_BLUETOOTH:
                    handleDirectConnectBluetooth();
                    break;
                case MESSAGE_HANDLE_BLUETOOTH_SWITCH_OFF: // 蓝牙真正关闭消息
                    handleBluetoothSwitchedOff();
                    break;
                case MESSAGE_HANDLE_ENABLE_SDK_NOTIFICATION:
                    handleEnableSdkNotification();
                    break;
                default:
                    LogUtil.w(TAG, () -> "handleMessage, switch default case");
                    break;
            }
        }

        /**
         * 处理连接蓝牙请求
         */
        private void handleConnectBluetoothDevice() {
            // 去除队列中重复的连接消息
            removeMessages(MESSAGE_HANDLE_CONNECT_BLUETOOTH);
            // An existing handle is closed and the new connectGatt waits 5000 ms; with no handle
            // it waits 1000 ms.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;

                // 关闭Gatt后延时5s再调用直连方法
                sendEmptyMessageDelayed(MESSAGE_HANDLE_DIRECT_CONNECT_BLUETOOTH, 5000);
            } else {
                //如果BluetoothGatt为空，延时1s执行直连
                sendEmptyMessageDelayed(MESSAGE_HANDLE_DIRECT_CONNECT_BLUETOOTH, 1000);
            }
        }

        /**
         * 发现设备服务
         */
        private void handleDiscoverService() {
            // The timeout is armed before discoverServices, so a request that never gets an answer
            // still leads to teardown after 20 s.
            if (mBluetoothGatt == null) {
                LogUtil.w(TAG, () -> "handleDiscoverService, mBluetoothGatt is null");
                return;
            }

            // 发送超时消息，如果20s后服务未发现，则销毁Gatt连接
            sendEmptyMessageDelayed(MESSAGE_HANDLE_CONNECT_OR_DISCOVER_TIMEOUT, MESSAGE_HANDLE_CONNECT_OR_DISCVOER_TIMEOUT_TIME);
            boolean isDiscovered = mBluetoothGatt.discoverServices();
            LogUtil.i(TAG, () -> "attempting to start service discovery, isDiscovered = " + isDiscovered);
        }

        private void handleConnectOrDiscoverTimeout() {
            // 服务连接或发现超时，移除消息，判断是否需要重连
            removeMessages(MESSAGE_HANDLE_CONNECT_OR_DISCOVER_TIMEOUT);
            int delayTime = 1000;
            checkIfNeedReconnectAfterReleaseResource(delayTime);
        }

        private void handleDirectConnectBluetooth() {
            // Connects directly rather than waiting for the device (autoConnect false) over LE
            // transport; the returned handle is stored, and the connect callback adopts its own
            // object if none is.
            sendEmptyMessageDelayed(MESSAGE_HANDLE_CONNECT_OR_DISCOVER_TIMEOUT, MESSAGE_HANDLE_CONNECT_OR_DISCVOER_TIMEOUT_TIME);

            if (mContext != null && mBluetoothDevice != null) {
                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        }

        private void handleBluetoothSwitchedOff() {
            // 此处{@code mIsUserWantDisconnect}会被置为true,表现与主动断开一样
            if (mBluetoothConnectState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.i(TAG, () -> "bluetooth is switched off, but state is connected, so start to release");
                mIsUserWantDisconnect = true;
                int delayTime = 1000;
                checkIfNeedReconnectAfterReleaseResource(delayTime);
            }
        }

        private void handleEnableSdkNotification() {
            // Runs both for the delayed SDK setup after the normal channel and for retries of a
            // rejected descriptor write.
            if (mSdkApkReadPoint != null) {
                setCharacteristicMessage(mSdkApkReadPoint);
            }
        }
    }
}
