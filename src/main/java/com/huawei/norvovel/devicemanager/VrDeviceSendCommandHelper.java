/*
 * Manages one Bluetooth VR device connection. It queues outgoing commands, sends them on a
 * dedicated handler thread, and reassembles and forwards incoming data to a client callback.
 * VrDeviceService reports connection changes and received data to an inner callback, which routes
 * them through this class before the client sees them. Commands needing an acknowledgement block
 * the send thread on a shared monitor until a matching reply arrives, or until 10 s pass, with up
 * to three attempts. After the first connected report, a remote service is bound, one handshake
 * command is queued, and the service is unbound.
 */
package com.huawei.norvovel.devicemanager;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.iconnect.IWearConnectService;
import com.huawei.norvovel.callback.BluetoothDeviceStateCallback;
import com.huawei.norvovel.commonutil.CommonUtil;
import com.huawei.norvovel.commonutil.HandshakeUtil;
import com.huawei.norvovel.commonutil.HexUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.commonutil.VrThreadPoolManager;
import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.datatype.VRDeviceCommand;
import com.huawei.norvovel.datatype.VrDeviceLinkCommand;
import com.huawei.norvovel.datatype.VrDeviceSliceResponse;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * VrDeviceSendCommandHelper
 */
public class VrDeviceSendCommandHelper {
    private static final String TAG = LogUtil.generateTag("VrDeviceSendCommandHelper");

    /**
     * Static, so one monitor is shared by every instance of this helper; the send thread waits on
     * it and unLockBluetooth notifies it.
     */
    private static final Object LOCK_BLUETOOTH = new Object();

    private Context mContext;

    private HandlerThread mSendCommandHandlerThread = null;

    private Handler mSendCommandHandler = null;

    private VrDeviceService mVrDeviceService;

    private VrDeviceLinkLayerDataWrap mVrDeviceLinkLayerDataWrap = null;

    private BluetoothDevice mBluetoothDevice;

    private BluetoothDeviceStateCallback mDeviceStateClientCallback;

    /**
     * Pending commands, guarded by synchronizing on the list itself (through
     * getDeviceCommandListHandle); 16 is only the initial capacity.
     */
    private List<VRDeviceCommand> mBluetoothDeviceCommandList = new ArrayList<>(16);

    /**
     * Accumulates sliced payloads across calls to reportDeviceSliceResponse until a slice reports
     * that all data has arrived.
     */
    private VrDeviceSliceResponse mSliceResponse = new VrDeviceSliceResponse();

    /**
     * Pause in milliseconds after each link-layer packet and each OTA packet; -1 until
     * initVrDeviceLinkLayerInfo sets 10, later replaced by getMtsInterval.
     */
    private int mInterval = -1;

    /**
     * Last connection state taken from the service (1 connecting, 2 connected, 3 disconnected); a
     * value of 2 makes repeated connected reports be ignored.
     */
    private int mBluetoothDeviceConnectState = 0;

    /**
     * Service id of the command last started by handleSendCommand; a received type-1 packet whose
     * first byte equals it, and whose second byte equals mCommandId, counts as its
     * acknowledgement.
     */
    private int mServiceId = -1;

    private int mCommandId = -1;

    /**
     * Attempt limit for the acknowledged command in flight, set to 3 by handleSendCommand.
     */
    private int mCommandReSendNumber = 0;

    /**
     * Attempts that have timed out so far; 0 after an acknowledgement, and forced to the limit on
     * disconnect, which ends the retry loop.
     */
    private int mCommandReSendCounter = 0;

    /**
     * True only while the send thread is inside the acknowledgement wait; unLockBluetooth clears
     * it to release that wait.
     */
    private boolean mIsLockBluetooth = false;

    /**
     * True from the start of an acknowledged command until it is acknowledged, times out on its
     * last attempt, or the link drops; while true, handleSendCommand starts no new command.
     */
    private boolean mIsDuringSendCommand = false;

    private boolean mNeedRemoveBluetoothHandle = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtil.i(TAG, () -> "IConnect service connected, set service binder handle");
            if (service == null) {
                LogUtil.w(TAG, () -> "service is null");
            }
            // Stores the binder even when it is null; the AIDL asInterface helper returns null for
            // a null binder.
            HandshakeUtil.setIconnectService(IWearConnectService.Stub.asInterface(service));
            // Message 3 is handled by handleIconnectConnectSuccess after 200 ms.
            if (mSendCommandHandler != null) {
                // 3: IConnect connected
                mSendCommandHandler.sendMessageDelayed(mSendCommandHandler.obtainMessage(3), 200L);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtil.w(TAG, () -> "IConnect service disconnect, set service handle to null");
            HandshakeUtil.setIconnectService(null);
        }
    };

    /**
     * Receives events from VrDeviceService and passes them to the processing methods below rather
     * than straight to the client.
     */
    private BluetoothDeviceStateCallback mBluetoothDeviceStateCallback = new BluetoothDeviceStateCallback() {
        @Override
        public void onDeviceConnectionStateChanged(DeviceInfo deviceInfo, int deviceConnectState) {
            processDeviceConnectStateChange(deviceInfo, deviceConnectState);
        }

        @Override
        public void onDataReceived(DeviceInfo deviceInfo, int dataLength, byte[] dataContent, int dataType) {
            processDataReceived(deviceInfo, dataLength, dataContent, dataType);
        }
    };

    /**
     * VrDeviceSendCommandHelper
     *
     * @param context Context
     */
    public VrDeviceSendCommandHelper(Context context, BluetoothDevice bluetoothDevice,
        BluetoothDeviceStateCallback deviceStateCallBack) {
        mContext = context;
        mBluetoothDevice = bluetoothDevice;
        mDeviceStateClientCallback = deviceStateCallBack;
        // The service gets the internal callback, so every state change and data packet passes
        // through this class first.
        mVrDeviceService = new VrDeviceService(context, bluetoothDevice, mBluetoothDeviceStateCallback);
        initVrDeviceLinkLayerInfo();
        // From here on, every send runs on this handler thread in message order.
        initCommandThread();
    }

    private void processDeviceConnectStateChange(DeviceInfo deviceInfo, int deviceConnectState) {
        if (deviceInfo == null) {
            LogUtil.w(TAG, () -> "processDeviceConnectStateChange, deviceInfo is null");
            return;
        }
        LogUtil.i(TAG, () -> ("processDeviceConnectStateChange, deviceConnectState = " + deviceConnectState
            + ", mac address = " + VrDeviceManager.getInstance().maskIdentify(deviceInfo.getDeviceIdentify())));

        // 1: connecting
        if (deviceConnectState == 1) {
            processDeviceDuringConnecting();
        } else {
            // Any state other than connecting removes every queued timeout message. A connecting
            // report followed by any other state within 60 s therefore causes no disconnect.
            processDeviceNotDuringConnecting();
        }

        // 2: connected
        if (deviceConnectState != 2) {
            processDeviceNotConnected(deviceInfo, deviceConnectState);
        } else {
            processDeviceConnected(deviceInfo);
        }
    }

    private void processDeviceDuringConnecting() {
        LogUtil.i(TAG, () -> "Start to create connect timeout message");
        if (mSendCommandHandler != null) {
            // Message 2 runs handleConnectTimeout after 60000 ms (60 s) and disconnects. Each
            // connecting report queues another one, and all of them are removed together.
            mSendCommandHandler.sendMessageDelayed(mSendCommandHandler.obtainMessage(2), 60000L);
        }
    }

    private void processDeviceNotDuringConnecting() {
        LogUtil.i(TAG, () -> "remove connect timeout message");
        if (mSendCommandHandler != null) {
            mSendCommandHandler.removeMessages(2);
        }
    }

    private void processDeviceNotConnected(DeviceInfo deviceInfo, int deviceConnectState) {
        // 3: disconnected
        if (deviceConnectState == 3) {
            // On disconnect, queued commands are dropped so they are not sent on a later
            // connection.
            if (mBluetoothDeviceCommandList != null && mBluetoothDeviceCommandList.size() != 0) {
                LogUtil.i(TAG, () -> "clear command list for disconnect");
                synchronized (getDeviceCommandListHandle()) {
                    mBluetoothDeviceCommandList.clear();
                }
            }

            if (mSendCommandHandler != null) {
                // Removes pending send triggers; a command already being sent on the handler
                // thread continues until its checks fail.
                mSendCommandHandler.removeMessages(1);
            }

            // Example: with a limit of 3, the counter becomes 3, so the retry loop in
            // handleSendCommand (limit > counter) stops after the current attempt.
            mCommandReSendCounter = mCommandReSendNumber;

            // Run on a pool thread; it releases a sender blocked in the acknowledgement wait and
            // clears the in-progress flag.
            VrThreadPoolManager.getInstance().addNewThread(new Runnable() {
                @Override
                public void run() {
                    unLockBluetooth();
                }
            });
        }

        LogUtil.i(TAG, () -> "Not in connected state, reset package info");
        if (mVrDeviceLinkLayerDataWrap != null) {
            mVrDeviceLinkLayerDataWrap.resetPackageInfo();
        }

        // Storing 1 or 3 here means the next connected report is not treated as a repeat.
        mBluetoothDeviceConnectState = deviceConnectState;

        if (mDeviceStateClientCallback != null) {
            mDeviceStateClientCallback.onDeviceConnectionStateChanged(deviceInfo, deviceConnectState);
        }
    }

    private void processDeviceConnected(DeviceInfo deviceInfo) {
        // After the first connected report, later connected reports do not bind again or notify
        // the client again.
        if (mBluetoothDeviceConnectState == 2) {
            LogUtil.i(TAG, () -> "Already finish handshake and repeat report connected state");
            return;
        }

        // Binding runs on a pool thread. Its connection callback posts message 3, which queues the
        // handshake command and then unbinds.
        VrThreadPoolManager.getInstance().addNewThread(new Runnable() {
            @Override
            public void run() {
                bindIconnectService();
            }
        });
        mBluetoothDeviceConnectState = 2;

        if (mDeviceStateClientCallback != null) {
            mDeviceStateClientCallback.onDeviceConnectionStateChanged(deviceInfo, 2);
        }
    }

    private void processDataReceived(DeviceInfo deviceInfo, int dataLength, byte[] dataContent, int dataType) {
        if (deviceInfo == null || dataLength <= 0 || dataContent == null) {
            return;
        }
        // Type 1 goes through link-layer splicing and slice reassembly; type 2 goes straight to
        // the client; other types are dropped.
        switch (dataType) {
            case 1:
                processNormalTypeDataReceived(deviceInfo, dataLength, dataContent, dataType);
                break;
            case 2:
                reportReceivedData(deviceInfo, dataContent, dataType);
                break;
            default:
                break;
        }
    }

    private void processNormalTypeDataReceived(DeviceInfo deviceInfo, int dataLength, byte[] dataContent, int dataType) {
        if (mVrDeviceLinkLayerDataWrap == null) {
            LogUtil.w(TAG, () -> "mVrDeviceLinkLayerDataWrap is null");
            return;
        }

        // An empty string means no complete package is available yet, so nothing is reported for
        // this fragment.
        String strDataContent = mVrDeviceLinkLayerDataWrap.spliceMtuPackage(dataLength, dataContent);
        if (strDataContent.length() <= 0) {
            LogUtil.w(TAG, () -> "bluetooth package length less than Mtu threshold");
            return;
        }

        // The spliced hex string is turned back into bytes and parsed into zero or more slice
        // responses, each reported in order.
        byte[] processedDataContent = HexUtil.convertHexToByteArray(strDataContent);
        List<VrDeviceSliceResponse> deviceSliceResponseList = mVrDeviceLinkLayerDataWrap.parseResponsePacket(
            processedDataContent.length,
            processedDataContent);
        for (VrDeviceSliceResponse sliceResponse : deviceSliceResponseList) {
            if (sliceResponse != null) {
                reportDeviceSliceResponse(sliceResponse, deviceInfo, dataType);
            }
        }
    }

    /**
     * Delivers a payload that was not sliced at once. Sliced or failed slices are appended to
     * mSliceResponse, and the joined payload is reported when a slice marks all data received.
     */
    private void reportDeviceSliceResponse(VrDeviceSliceResponse sliceResponse, DeviceInfo deviceInfo, int dataType) {
        byte[] originalDataBytes = sliceResponse.getDataBytes();
        if (originalDataBytes.length == 0) {
            LogUtil.w(TAG, () -> "reportDeviceSliceResponse, originalDataBytes length is 0");
            return;
        }

        // Only a slice that is both not sliced and successful bypasses the accumulator.
        if (!sliceResponse.isSliced() && sliceResponse.isSliceSuccess()) {
            reportReceivedData(deviceInfo, originalDataBytes, dataType);
        } else {
            byte[] sliceResponseDataBytes = mSliceResponse.getDataBytes();
            if (sliceResponseDataBytes.length == 0) {
                LogUtil.i(TAG, () -> "reportDeviceSliceResponse, sliceResponseDataBytes length is 0");
            }

            int sliceResponseDataLength = sliceResponseDataBytes.length;
            // Example: a first slice of 3 bytes with total length 3 replaces the empty buffer. A
            // second slice of 2 bytes with total length 2 is appended, giving 5 bytes and total
            // length 5. While the accumulated total is 0, incoming bytes replace the buffer rather
            // than append.
            if (mSliceResponse.getTotalLength() != 0) {
                int originalDataLength = originalDataBytes.length;
                byte[] payloadDatas = new byte[sliceResponseDataLength + originalDataLength];
                System.arraycopy(sliceResponseDataBytes, 0, payloadDatas, 0, sliceResponseDataLength);
                System.arraycopy(originalDataBytes, 0, payloadDatas, sliceResponseDataLength, originalDataLength);
                mSliceResponse.setDataBytes(payloadDatas);
            } else {
                mSliceResponse.setDataBytes(originalDataBytes);
            }

            mSliceResponse.setTotalLength(mSliceResponse.getTotalLength() + sliceResponse.getTotalLength());
            // Success and completion flags come from the latest slice only.
            mSliceResponse.setSliceSuccess(sliceResponse.isSliceSuccess());
            mSliceResponse.setAllDataReceived(sliceResponse.isAllDataReceived());

            // After reporting, all four accumulator fields are reset so the next sliced message
            // starts empty.
            if (mSliceResponse.isAllDataReceived()) {
                reportReceivedData(deviceInfo, mSliceResponse.getDataBytes(), dataType);
                mSliceResponse.setAllDataReceived(false);
                mSliceResponse.setTotalLength(0);
                mSliceResponse.setDataBytes(null);
                mSliceResponse.setSliced(false);
            }
        }
    }

    private void initVrDeviceLinkLayerInfo() {
        int defaultMtsInterval = 10;
        mInterval = defaultMtsInterval;
        // The interval starts at 10 ms until the device reports its own value.
        mVrDeviceLinkLayerDataWrap = new VrDeviceLinkLayerDataWrap(254);
    }

    /**
     * A dedicated HandlerThread keeps blocking sends and the acknowledgement wait off the caller's
     * thread.
     */
    private void initCommandThread() {
        mSendCommandHandlerThread = new HandlerThread(TAG);
        mSendCommandHandlerThread.start();
        Looper looper = mSendCommandHandlerThread.getLooper();
        // If no looper is returned, the handler stays null and every post in this class is
        // skipped.
        if (looper != null) {
            mSendCommandHandler = new SendCommandHandler(looper);
        }
    }

    /**
     * getBluetoothDeviceConnectState
     *
     * @return device connect state
     */
    public int getBluetoothDeviceConnectState() {
        LogUtil.i(TAG, () -> "getBluetoothDeviceConnectState, connect state = " + mBluetoothDeviceConnectState);
        return mBluetoothDeviceConnectState;
    }

    /**
     * connect device
     */
    public void connectBluetoothDevice() {
        if (mVrDeviceService == null || mBluetoothDevice == null) {
            LogUtil.w(TAG, () -> "connectBluetoothDevice, mVrDeviceService is null");
            return;
        }

        mVrDeviceService.connectBluetoothDevice(mBluetoothDevice);
    }

    /**
     * disconnect device
     */
    public void disconnectBluetoothDevice() {
        if (mVrDeviceService == null) {
            LogUtil.w(TAG, () -> "disconnectBluetoothDevice, mVrDeviceService is null");
            return;
        }

        mVrDeviceService.disconnectBluetoothDevice();
    }

    /**
     * Called on the receiving thread. Resetting the counter stops the retry loop, and unlocking
     * wakes the waiting sender.
     */
    private void handleHandshakeLock(int serviceId, int commandId) {
        if (mServiceId == serviceId && mCommandId == commandId) {
            mCommandReSendCounter = 0;
            unLockBluetooth();
        }
    }

    private void reportReceivedData(DeviceInfo deviceInfo, byte[] dataContent, int dataType) {
        if (deviceInfo == null) {
            LogUtil.w(TAG, () -> "reportReceivedData, deviceInfo is null");
            return;
        }
        if (dataContent == null || dataContent.length <= 0) {
            LogUtil.w(TAG, () -> "reportReceivedData, dataContent invalid");
            return;
        }
        // first byte is the service id, second byte the command id
        if (dataType == 1 && dataContent.length >= 2) {
            handleHandshakeLock(dataContent[0], dataContent[1]);
            // Every type-1 packet with at least two bytes is also checked for an interval update.
            getMtsInterval(dataContent);
        }

        if (mDeviceStateClientCallback != null) {
            mDeviceStateClientCallback.onDataReceived(deviceInfo, dataContent.length, dataContent, dataType);
        }
    }

    /**
     * Updates mInterval from a packet of at least 5 bytes whose first two bytes are 1 and 17.
     */
    private void getMtsInterval(byte[] dataContent) {
        if (dataContent == null || dataContent.length < 5) {
            LogUtil.w(TAG, () -> "getMtsInterval, dataContent is invalid");
            return;
        }
        if (dataContent[0] == 1 && dataContent[1] == 17) {
            String info = HexUtil.convertByteArrayToHex(dataContent);
            if (TextUtils.isEmpty(info)) {
                LogUtil.w(TAG, () -> "getMtsInterval, info is empty");
                return;
            }

            // skip the four header bytes (eight hex chars)
            String tlvsString = info.substring(8, info.length());
            // The value is set only when CommonUtil accepts the remaining text as hex. Example:
            // remaining "000A" gives a 10 ms interval.
            if (CommonUtil.tryParseStringToHexInteger(tlvsString)) {
                mInterval = Integer.parseInt(tlvsString, 16);
            }
        }
    }

    private void unLockBluetooth() {
        synchronized (LOCK_BLUETOOTH) {
            if (mIsLockBluetooth) {
                // notifyAll may also wake waiters of other instances sharing this monitor; each
                // re-checks its own mIsLockBluetooth in its wait loop.
                LOCK_BLUETOOTH.notifyAll();
                mIsLockBluetooth = false;
            }

            LogUtil.i(TAG, () -> " unLockBluetooth, set mIsDuringSendCommand to false");
            // Cleared even when no wait is in progress, so the next queued command can start.
            mIsDuringSendCommand = false;
        }
    }

    /**
     * Splits a link-layer packet into 20-byte writes. Example: 45 bytes gives 45 / 20 + 1 = 3
     * slices of 20, 20 and 5 bytes; 40 bytes gives exactly 2 slices of 20.
     */
    private boolean sendLinkLayerDataCommand(byte[] linkLayerData) {
        boolean result = true;
        int index;
        int blueToothLength = 20;
        ArrayList<byte[]> mtuCommandList;
        int linkLayerDataLength = linkLayerData.length;
        if (linkLayerDataLength <= blueToothLength) {
            mtuCommandList = new ArrayList<>(1);
            mtuCommandList.add(linkLayerData);
        } else {
            int indexCount;
            if (linkLayerDataLength % blueToothLength > 0) {
                indexCount = linkLayerDataLength / blueToothLength + 1;
            } else {
                indexCount = linkLayerDataLength / blueToothLength;
            }
            mtuCommandList = new ArrayList<>(indexCount);
            for (index = 0; index < indexCount; index++) {
                int slicedDataLength = blueToothLength;
                if (index == indexCount - 1) {
                    slicedDataLength = linkLayerDataLength - index * blueToothLength;
                }

                int startPosition = index * blueToothLength;
                int endPosition = startPosition + slicedDataLength;
                byte[] linkDataTemp = Arrays.copyOfRange(linkLayerData, startPosition, endPosition);
                mtuCommandList.add(linkDataTemp);
            }
        }

        // A failed write sets the result to false but the remaining slices are still sent.
        for (byte[] mtuCommands : mtuCommandList) {
            if (mtuCommands != null && mVrDeviceService != null) {
                if (!mVrDeviceService.sendBluetoothDeviceData(mtuCommands)) {
                    LogUtil.w(TAG, () -> "sendLinkLayerDataCommand, sendBluetoothDeviceData fail");
                    result = false;
                }
            }
        }
        // The pause happens once per call, after all slices, not between slices.
        try {
            if (mInterval > 0) {
                Thread.sleep(mInterval);
            }
        } catch (InterruptedException e) {
            LogUtil.w(TAG, () -> "sendLinkLayerDataCommand, InterruptedException");
        }

        return result;
    }

    /**
     * Returns the index of the first command with priority 2, or 0 when there is none. It returns
     * -1 only when the list is null. Example: priorities [1, 2, 2] give index 1.
     */
    private int getDeviceCommand() {
        int commandIndex = -1;
        boolean isEmergenceCommandExist = false;
        if (mBluetoothDeviceCommandList != null) {
            for (VRDeviceCommand deviceCommand : mBluetoothDeviceCommandList) {
                commandIndex++;
                // 2: emergency priority
                if (deviceCommand != null && deviceCommand.getPriority() == 2) {
                    isEmergenceCommandExist = true;
                    break;
                }
            }

            if (!isEmergenceCommandExist) {
                commandIndex = 0;
            }
        } else {
            LogUtil.w(TAG, () -> "getDeviceCommand, mBluetoothDeviceCommandList is null");
        }

        return commandIndex;
    }

    private void reportTimeoutInfo() {
        LogUtil.d(TAG, () -> ("reportTimeoutInfo, ServiceId = " + mServiceId + ", CommandId = " + mCommandId));
        // The ids of the command that timed out are packed into a response by HandshakeUtil.
        String responseValue = HandshakeUtil.packageTimeOutResponseInfo(mServiceId, mCommandId);

        if (!TextUtils.isEmpty(responseValue)) {
            byte[] responseByteInfo = HexUtil.convertHexToByteArray(responseValue);
            LogUtil.i(TAG, () -> "Timeout info = " + responseValue);
            Optional<DeviceInfo> deviceInfo = getDeviceInfo();
            // The timeout response reaches the client as a type-1 packet through
            // reportReceivedData, and only if device info is available.
            deviceInfo.ifPresent(info -> reportReceivedData(info, responseByteInfo, 1));
        }
    }

    private void sendBluetoothDeviceWrappedData(VRDeviceCommand deviceCommand) {
        // With the link not connected, the in-progress flag is cleared. The retry counter is
        // unchanged, so the retry loop ends unless attempts already timed out.
        if (getBaseServiceConnectState() != 2) {
            LogUtil.w(TAG, () -> "base Service not connected");
            mIsDuringSendCommand = false;
            return;
        }
        // The list may have been cleared by a disconnect between attempts; nothing is sent then.
        if (mBluetoothDeviceCommandList.size() == 0) {
            LogUtil.w(TAG, () -> "mBluetoothDeviceCommandList size is 0, cancel send wrap data");
            return;
        }
        if (deviceCommand == null) {
            LogUtil.w(TAG, () -> "deviceCommand is null");
            return;
        }

        ArrayList<byte[]> packetList = generatePacketList(deviceCommand);
        VrDeviceLinkCommand deviceCommandPackets = new VrDeviceLinkCommand(packetList);
        try {
            sendDeviceCommandData(deviceCommand, deviceCommandPackets);
        } catch (InterruptedException e) {
            LogUtil.w(TAG, () -> "sendBluetoothDeviceWrappedData, InterruptedException");
        }
    }

    private ArrayList<byte[]> generatePacketList(VRDeviceCommand deviceCommand) {
        byte[] dataContent = deviceCommand.getDataContent();
        LogUtil.d(TAG, () -> "SDK-->Device : " + HexUtil.convertByteArrayToHex(dataContent));
        int dataLength = deviceCommand.getDataLength();

        ArrayList packetList;
        // 3: OTA file data
        if (deviceCommand.getCommandType() == 3) {
            LogUtil.i(TAG, () -> "send ota file data");
            packetList = wrapOtaFilePackets(dataLength, dataContent);
        } else {
            packetList = mVrDeviceLinkLayerDataWrap != null ? mVrDeviceLinkLayerDataWrap.wrapCommandPackets(dataLength,
                dataContent) : new ArrayList<byte[]>(0);
        }

        return packetList;
    }

    /**
     * Sends packets in order. For an acknowledged non-OTA command, only the last packet waits, and
     * a timeout there ends this attempt early.
     */
    private void sendDeviceCommandData(VRDeviceCommand deviceCommand, VrDeviceLinkCommand deviceCommandPackets)
        throws InterruptedException {
        int packetsSize = deviceCommandPackets.getPacketsList().size();
        boolean isLastCommandPackage = false;
        for (int i = 0; i < packetsSize; i++) {
            byte[] linkDataCommand = deviceCommandPackets.getPacketsList().get(i);
            if (i == packetsSize - 1) {
                isLastCommandPackage = true;
            }
            // OTA packets skip slicing and acknowledgement. Each is written directly, followed by
            // the interval pause.
            if (deviceCommand.getCommandType() == 3) {
                if (mVrDeviceService != null) {
                    mVrDeviceService.sendBluetoothDeviceData(linkDataCommand);
                }
                Thread.sleep(mInterval);
                mIsDuringSendCommand = false;
            } else {
                // Setting the lock flag before sending, inside the monitor, ensures an
                // acknowledgement that arrives quickly is not missed.
                if (isLastCommandPackage && deviceCommand.getNeedAck()) {
                    synchronized (LOCK_BLUETOOTH) {
                        mIsLockBluetooth = true;
                        sendLinkLayerDataCommand(linkDataCommand);
                        // If the link dropped during the send, the wait is skipped and this
                        // attempt ends.
                        if (getBaseServiceConnectState() != 2) {
                            mIsLockBluetooth = false;
                            break;
                        }
                        // wait for the acknowledgement, released by unLockBluetooth
                        long waitDeadline = System.nanoTime() + 10000L * 1000000L;
                        // Loops until unlocked or 10 s (10000 ms) pass. The remaining time is
                        // recomputed from a nanoTime deadline, so spurious wakeups or
                        // notifications meant for another instance don't extend the total wait.
                        long waitRemaining = 10000L;
                        while (mIsLockBluetooth && waitRemaining > 0) {
                            LOCK_BLUETOOTH.wait(waitRemaining);
                            waitRemaining = (waitDeadline - System.nanoTime()) / 1000000L;
                        }
                        // Still locked means a timeout. Example with limit 3: counters 1 and 2
                        // trigger another attempt; at 3 the timeout is reported and the
                        // in-progress flag cleared.
                        if (mIsLockBluetooth) {
                            mCommandReSendCounter++;
                            LogUtil.i(TAG, () -> ("mCommandReSendCounter = " + mCommandReSendCounter
                                + ", mCommandReSendNumber = " + mCommandReSendNumber));
                            if (mCommandReSendNumber == mCommandReSendCounter) {
                                if (deviceCommand.getNeedAck()) {
                                    reportTimeoutInfo();
                                }
                                mIsDuringSendCommand = false;
                            }
                            mIsLockBluetooth = false;
                            break;
                        }
                    }
                } else {
                    // Packets before the last, and all packets of commands without
                    // acknowledgement, are sent without waiting.
                    sendLinkLayerDataCommand(linkDataCommand);
                }
            }
        }
    }

    /**
     * Produces a single packet holding the whole content; dataLen is only checked to be positive,
     * and the buffer is sized from the array length.
     */
    private ArrayList<byte[]> wrapOtaFilePackets(int dataLen, byte[] dataContent) {
        ArrayList packetList;
        if (dataLen <= 0 || dataContent == null) {
            LogUtil.w(TAG, () -> "wrapOtaFilePackets, params invalid");
            packetList = new ArrayList<byte[]>(0);
        } else {
            packetList = new ArrayList<byte[]>(1);
            ByteBuffer packetBuffer = ByteBuffer.allocate(dataContent.length);
            packetBuffer.put(dataContent);
            ((Buffer) packetBuffer).flip();
            packetList.add(packetBuffer.array());
        }
        return packetList;
    }

    /**
     * Synchronized on this instance, it returns the list object that callers then lock on.
     */
    private synchronized Object getDeviceCommandListHandle() {
        return mBluetoothDeviceCommandList;
    }

    /**
     * handle send data
     *
     * @param deviceCommand VRDeviceCommand
     */
    public void sendBluetoothDeviceData(VRDeviceCommand deviceCommand) {
        // Each queued command posts its own message 1, and each message sends at most one command.
        if (deviceCommand == null) {
            LogUtil.w(TAG, () -> "deviceCommand is null");
            return;
        }

        if (mBluetoothDeviceCommandList == null) {
            LogUtil.w(TAG, () -> "mBluetoothDeviceCommandList is null");
            return;
        }

        // Adding and posting under the list lock keeps them together against a concurrent
        // disconnect clearing the list.
        synchronized (getDeviceCommandListHandle()) {
            mBluetoothDeviceCommandList.add(deviceCommand);
            if (mSendCommandHandler != null) {
                mSendCommandHandler.sendMessage(mSendCommandHandler.obtainMessage(1));
            }
        }
    }

    /**
     * onDestroy
     */
    public void onDestroy() {
        LogUtil.i(TAG, () -> "enter onDestroy");

        // The service is destroyed first, then pending messages are dropped and the send looper is
        // quit, after which posts are skipped because the handler is null.
        if (mVrDeviceService != null) {
            mVrDeviceService.onDestroy();
            mVrDeviceService = null;
        }

        if (mSendCommandHandler != null) {
            mSendCommandHandler.removeCallbacksAndMessages(null);
            mSendCommandHandler = null;
        }

        if (mSendCommandHandlerThread != null) {
            Looper looper = mSendCommandHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            mSendCommandHandlerThread = null;
        }

        // After this, state changes and data are no longer forwarded to the client.
        mDeviceStateClientCallback = null;
    }

    /**
     * set whether the bluetooth handle needs to be removed
     */
    public void setNeedRemoveBluetoothHandle(boolean needRemoveBluetoothHandle) {
        mNeedRemoveBluetoothHandle = needRemoveBluetoothHandle;
    }

    /**
     * get whether the bluetooth handle needs to be removed
     *
     * @return boolean
     */
    public boolean isNeedRemoveBluetoothHandle() {
        return mNeedRemoveBluetoothHandle;
    }

    /**
     * getDeviceInfo
     *
     * @return Optional<DeviceInfo>
     */
    public Optional<DeviceInfo> getDeviceInfo() {
        Optional<DeviceInfo> optional;
        if (mVrDeviceService == null) {
            LogUtil.w(TAG, () -> "getDeviceInfo, mVrDeviceService is null");
            optional = Optional.empty();
        } else {
            // Empty when the service is gone or returns no device info.
            optional = Optional.ofNullable(mVrDeviceService.getDeviceInfo());
        }

        return optional;
    }

    private int getBaseServiceConnectState() {
        // Reports 3 (disconnected) once onDestroy has released the service.
        return mVrDeviceService == null ? 3
            : mVrDeviceService.getBluetoothDeviceConnectState();
    }

    private class SendCommandHandler extends Handler {
        SendCommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            int messageWhat = message.what;
            LogUtil.d(TAG, () -> ("SendCommandHandler handleMessage, " + "messageWhat = " + messageWhat));
            // 1 sends a queued command, 2 is the connect timeout, 3 follows the remote service
            // connecting.
            switch (messageWhat) {
                case 1:
                    handleSendCommand();
                    break;
                case 2:
                    handleConnectTimeout();
                    break;
                case 3:
                    handleIconnectConnectSuccess();
                    break;
                default:
                    LogUtil.w(TAG, () -> "SendCommandHandler handleMessage, switch default");
                    break;
            }
        }

        /**
         * Picks a command under the list lock but sends outside it, so enqueueing and disconnect
         * clearing are not blocked during a send.
         */
        private void handleSendCommand() {
            int commandIndex;
            VRDeviceCommand deviceCommand;
            synchronized (getDeviceCommandListHandle()) {
                if (mBluetoothDeviceCommandList.isEmpty()) {
                    LogUtil.w(TAG, () -> "mBluetoothDeviceCommandList has no command");

                    return;
                }

                commandIndex = getDeviceCommand();
                if (commandIndex == -1) {
                    LogUtil.w(TAG, () -> "commandIndex is invalid");

                    return;
                }

                deviceCommand = mBluetoothDeviceCommandList.get(commandIndex);
            }
            if (deviceCommand == null) {
                LogUtil.w(TAG, () -> "deviceCommand is null");

                return;
            }
            // While another command is in progress, the chosen command stays queued and this
            // message does nothing more.
            if (!mIsDuringSendCommand) {
                mServiceId = deviceCommand.getServiceId();
                mCommandId = deviceCommand.getCommandId();
                LogUtil.d(TAG, () -> ("ServiceId = " + mServiceId + ", CommandId = " + mCommandId));
                if (deviceCommand.getNeedAck()) {
                    mIsDuringSendCommand = true;
                    // Up to three attempts. The loop repeats only while at least one attempt timed
                    // out (counter non-zero) and fewer than 3 have. An acknowledgement resets the
                    // counter to 0, and a disconnect sets it to 3.
                    mCommandReSendNumber = 3;
                    mCommandReSendCounter = 0;

                    do {
                        sendBluetoothDeviceWrappedData(deviceCommand);
                    } while (mCommandReSendCounter != 0
                        && mCommandReSendNumber > mCommandReSendCounter);
                } else {
                    sendBluetoothDeviceWrappedData(deviceCommand);
                }

                synchronized (getDeviceCommandListHandle()) {
                    // The list may have been cleared by a disconnect while sending; commands are
                    // only appended at the end, so an in-range index still points to the same
                    // command.
                    if (commandIndex >= mBluetoothDeviceCommandList.size()) {
                        LogUtil.w(TAG, () -> ("commandIndex not in range, mBluetoothDeviceCommandList.size = "
                            + mBluetoothDeviceCommandList.size()));
                    } else {
                        mBluetoothDeviceCommandList.remove(commandIndex);
                    }
                }
            }
        }

        /**
         * Runs 60 s after a connecting report that no later state report cancelled.
         */
        private void handleConnectTimeout() {
            if (mVrDeviceService != null) {
                LogUtil.i(TAG, () -> "start to disconnect service");
                mVrDeviceService.disconnectBluetoothDevice();
            }
        }

        /**
         * A null command from HandshakeUtil is ignored by sendBluetoothDeviceData. The service is
         * unbound right after queueing, before that command is sent.
         */
        private void handleIconnectConnectSuccess() {
            VRDeviceCommand deviceCommand = HandshakeUtil.getDeviceBondStatus();
            sendBluetoothDeviceData(deviceCommand);
            unBindIconnectService();
        }
    }

    private void bindIconnectService() {
        // Binding is skipped unless the target app and its action are present on the device.
        if (!CommonUtil.checkIfIconnectAppInstalled() || !CommonUtil.checkIfIconnectActionExist()) {
            LogUtil.w(TAG, () -> "IConnect not installed or IConnect action not exist");
            return;
        }

        if (mContext == null) {
            LogUtil.w(TAG, () -> "mContext is null, set service handle to null");
            HandshakeUtil.setIconnectService(null);
            return;
        }

        Intent intent = new Intent("com.huawei.iconnect.action.WEAR_CONNECT_SERVICE");
        intent.setPackage("com.huawei.iconnect");
        // BIND_AUTO_CREATE starts the remote service if needed; the result arrives later in
        // mServiceConnection.
        boolean isBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!isBound) {
            LogUtil.w(TAG, () -> "bind IConnect fail, set service handle to null");
            HandshakeUtil.setIconnectService(null);
        }
    }

    private void unBindIconnectService() {
        if (!CommonUtil.checkIfIconnectAppInstalled() || !CommonUtil.checkIfIconnectActionExist()) {
            LogUtil.w(TAG, () -> "IConnect not installed or IConnect action not exist");
            return;
        }

        if (mContext == null) {
            LogUtil.w(TAG, () -> "mContext is null");
            return;
        }

        // The handle is cleared before unbinding; unbindService throws IllegalArgumentException
        // when the connection is not bound, which is caught and logged.
        try {
            HandshakeUtil.setIconnectService(null);
            mContext.unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, () -> ("unBindIconnectService, catch exception, message = " + e.getMessage()));
        }
    }
}
