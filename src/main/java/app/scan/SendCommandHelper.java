/*
 * Queues device commands and sends them one at a time on a private handler thread through
 * BluetoothDeviceService, first splitting each into link-layer packets and then into writes of at
 * most 20 bytes. For a command that needs an acknowledgement, the sender blocks on LOCK for up to
 * 10 s until a response with matching service and command ids clears mIsMtsResponseWait; it tries
 * the command at most three times and then reports a timeout. Incoming data enters through
 * mDeviceCallback: type 1 is reassembled from slices, and type 2 goes straight to the listener.
 * Connection states start or cancel a 60 s connect timeout, clear the queue on state 3, and on
 * state 2 bind a connect service whose arrival queues a bond status command.
 */
package app.scan;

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

import app.device.callback.DeviceDataCallback;
import app.util.HandshakeUtil;
import app.util.HexUtils;
import app.util.LogUtil;
import app.util.VrThreadPoolManager;
import app.util.StringUtils;
import app.common.tlv.PacketBatch;
import app.common.tlv.Frame;

import com.huawei.iconnect.IWearConnectService;
import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class SendCommandHelper {
    /**
     * Message codes for VrDeviceSendCommandHandler: 1 sends the next queued command, 2 disconnects
     * after the connect timeout, and 3 queues the bond status command once the connect service is
     * bound.
     */
    private static final int ADD_COMMAND_MSG = 1;

    private static final int CONNECT_TIMEOUT_MSG = 2;

    private static final int ADD_COMMAND_IN_ACK_MSG = 3;

    /**
     * Milliseconds that one attempt waits for the acknowledgement of an ack-requiring command
     * before counting a resend.
     */
    private static final int COMMAND_ACK_CHECK_INTERVAL = 10000;

    /**
     * Milliseconds after state 1 before the service is disconnected, unless a later state change
     * cancels the pending message first.
     */
    private static final int CONNECT_TIMEOUT_INTERVAL = 60000;

    private static final String TAG = LogUtil.buildTag("VrDeviceSendCommandHelper");

    /**
     * Static, so it is one monitor for every instance. It guards mIsMtsResponseWait and carries
     * the wait/notify between the sending thread and unLockBluetooth.
     */
    private static final Object LOCK = new Object();

    /**
     * Pause in milliseconds after each link-layer packet or OTA packet. initDefaults sets it to
     * 10, and parseMtsInterval may replace it with a value the device reports.
     */
    private int mtsInterval = -1;

    private Handler mHandler;

    /**
     * Number of acknowledgement timeouts for the current command. A matching response resets it to
     * 0, and a disconnect sets it equal to mCommandReSendNumber so that the retry loop stops.
     */
    private int mCommandReSendCounter;

    /**
     * Service id of the command being sent. It is matched against the first byte of type-1
     * responses and used to build the timeout header.
     */
    private int mCommandServiceId = -1;

    /**
     * Upper bound on attempts for an ack-requiring command. handleSendCommandMessage sets it to 3
     * before each such command.
     */
    private int mCommandReSendNumber;

    /**
     * Pending commands in arrival order. The list object is also the monitor returned by
     * getCommandListLock, so every access to it goes through that lock except the size checks.
     */
    private List<VRDeviceCommand> mBluetoothDeviceCommandList = new ArrayList<>(16);

    // Device service action listener
    private DeviceDataCallback mDeviceActionListener;

    /**
     * Command id of the command being sent. It is matched against the second byte of type-1
     * responses.
     */
    private int mCommandId = -1;

    /**
     * True while the sender waits for an acknowledgement. It is only read or changed under LOCK in
     * the ack path, and clearing it is what ends the wait.
     */
    private boolean mIsMtsResponseWait;

    /**
     * Set while an ack-requiring command is in its send loop. handleSendCommandMessage skips
     * sending while it is true, which leaves the command queued.
     */
    private boolean mIsDuringSendCommand;

    /**
     * Last state this helper handled, with 2 meaning connected and 3 the state that clears the
     * queue. It is distinct from the service's own state read by getServiceState.
     */
    private int mBluetoothConnectState;

    private boolean mIsPaused;

    /**
     * Splits outgoing commands into link-layer packets and reassembles incoming slices. It is
     * reset whenever the state is anything other than connected, so partial data from an old link
     * is dropped.
     */
    private LinkLayerPacketCodec mVrDeviceLinkLayerDataWrap;

    private Context mContext;

    private HandlerThread mHandlerThread;

    // Service object to manage bluetooth device communication
    private BluetoothDeviceService mVrDeviceService;

    // Data container to keep the sliced original data
    private Frame mSliceResponseData = new Frame();

    // Callback instance listening to the device service
    private DeviceDataCallback mDeviceCallback =
            new DeviceDataCallback() {
                @Override
                public void onDataReceived(DeviceInfo deviceInfo,
                        int dataLength,
                        byte[] dataContent,
                        int dataType) {
                    handleDataReceived(deviceInfo, dataLength, dataContent, dataType);
                }

                @Override
                public void onDeviceStatusChanged(DeviceInfo deviceInfo, int deviceConnectState) {
                    handleDeviceConnectStateChange(deviceInfo, deviceConnectState);
                }
            };

    /**
     * Target device passed to the service on connectBluetoothDevice.
     */
    private BluetoothDevice device ;


    /**
     * Connection to the connect service bound in bindConnectService. On connect it stores the
     * binder in HandshakeUtil and 200 ms later posts ADD_COMMAND_IN_ACK_MSG, so the bond status
     * command is built while the binder is set.
     */
    private ServiceConnection mServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    LogUtil.info(TAG, () -> "IConnect service connected, set service binder handle");
                    if (service != null) {
                        HandshakeUtil.setWearConnectService(IWearConnectService.Stub.asInterface(service));
                    }
                    if (mHandler != null) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(ADD_COMMAND_IN_ACK_MSG), 200);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    LogUtil.warn(TAG, () -> "IConnect service disconnect, set service handle to null");
                    HandshakeUtil.setWearConnectService(null);
                }
            };

    /**
     * Builds a header from the current service and command ids and hands it to the listener as
     * type-1 data. This way a timed-out command still produces a response for that command. An
     * empty header or missing device info reports nothing.
     */
    private void reportTimeoutInfo() {
        LogUtil.debug(TAG, this::describeTimeoutInfo);
        String timeoutInfo =
                HandshakeUtil.buildCommandHeader(mCommandServiceId, mCommandId);
        if (TextUtils.isEmpty(timeoutInfo)) {
            return;
        }

        byte[] dataContent = HexUtils.hexToBytes(timeoutInfo);
        LogUtil.info(TAG, () -> "Timeout info = " + timeoutInfo);
        getDeviceInfoOptional().ifPresent(deviceInfo -> reportTimeoutData(dataContent, deviceInfo));
    }

    /**
     * Type 1 is the same type used for reassembled device responses, so the listener cannot tell
     * this apart from device data by type alone.
     */
    private void reportTimeoutData(byte[] dataContent, DeviceInfo deviceInfo) {
        byte dataType = 1;
        reportReceivedData(deviceInfo, dataContent, dataType);
    }

    /**
     * The service is created before initHandlerThread. Until the handler exists,
     * startConnectTimeout posts no timeout, and addCommand only queues without triggering a send.
     */
    public SendCommandHelper(Context context, BluetoothDevice device, DeviceDataCallback actionListener) {
        // Init callback instance object
        mContext = context;
        this.device=device;
        mDeviceActionListener = actionListener;
        mVrDeviceService = new BluetoothDeviceService(context, device,mDeviceCallback);
        initDefaults();
        initHandlerThread();
    }
    private String describeTimeoutInfo() {
        return "reportTimeoutInfo, ServiceId = " + mCommandServiceId + ", CommandId = " + mCommandId;
    }

    private String describeResendCounts() {
        return "mCommandReSendCounter = " + mCommandReSendCounter + ", mCommandReSendNumber = " + mCommandReSendNumber;
    }
    /**
     * Called for every type-1 response. Only a response whose first two bytes equal the ids of the
     * command in flight resets the retry count and wakes the waiting sender through
     * unLockBluetooth.
     */
    private void resetResendIfMatch(int validServiceId, int validCommandId) {
        if (mCommandServiceId == validServiceId && mCommandId == validCommandId) {
            mCommandReSendCounter = 0;
            unLockBluetooth();
        }
    }

    /**
     * Type 1 goes through slice reassembly before reaching the listener, and type 2 is forwarded
     * unchanged. Any other type, a zero length or null content is dropped silently.
     */
    private void handleDataReceived(DeviceInfo deviceInfo, int dataLength,
            byte[] dataContent, int dataType) {
        if (deviceInfo == null) {
            return;
        }

        if (dataLength > 0 && dataContent != null) {
            switch (dataType) {
                case 1:
                    sendSlicedData(deviceInfo, dataLength, dataContent, dataType);
                    break;
                case 2:
                    reportReceivedData(deviceInfo, dataContent, dataType);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * HandlerThread.getLooper blocks until the thread has prepared its looper, so mHandler is
     * ready when the constructor returns. All handler messages, including every send, therefore
     * run serially on this one thread.
     */
    private void initHandlerThread() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        if (looper != null) {
            mHandler = new VrDeviceSendCommandHandler(looper);
        }
    }

    /**
     * The order matters: the timeout is decided first, then the state is dispatched. For example,
     * state 1 arms the 60 s timeout and then goes through handleDeviceDisconnected, which resets
     * the codec; state 2 cancels the timeout and runs the connected path.
     */
    private void handleDeviceConnectStateChange(DeviceInfo deviceInfo, int deviceConnectState) {
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "processDeviceConnectStateChange, deviceInfo is null");
            return;
        }

        LogUtil.info(TAG, () -> "processDeviceConnectStateChange, deviceConnectState = "
                + deviceConnectState + ", mac address = "
                + BluetoothDeviceManager
                .getInstance()
                .getLastFourChars(deviceInfo.getDeviceIdentify()));
        // Repeated state-1 reports each post another timeout message. Any other state removes all
        // of them at once, because removeMessages drops every pending message with that code.
        if (deviceConnectState == 1) {
            startConnectTimeout();
        } else {
            cancelConnectTimeout();
        }
        if (deviceConnectState != 2) {
            handleDeviceDisconnected(deviceInfo, deviceConnectState);
        } else {
            handleDeviceConnected(deviceInfo);
        }
    }

    /**
     * Defaults used until the device reports its own interval through parseMtsInterval.
     */
    private void initDefaults() {
        this.mtsInterval = 10;

        // Init device data wrapper instance
        mVrDeviceLinkLayerDataWrap =
                new LinkLayerPacketCodec(254);
    }

    /**
     * A second report of state 2 is ignored, so the connect service is bound only once per
     * connection. Binding runs on the pool thread rather than on the thread delivering the
     * callback.
     */
    private void handleDeviceConnected(DeviceInfo deviceInfo) {
        if (mBluetoothConnectState == 2) {
            LogUtil.info(TAG, () -> "Already finish handshake and repeat report connected state");
            return;
        } else {
            // Handle with connect state notify of IConnect service in async process
            VrThreadPoolManager.getInstance()
                    .execute(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Create and bind to IConnect service
                                    bindConnectService();
                                }
                            });
        }
        // Set after the bind is scheduled, so the repeat check above sees 2 for any later report.
        mBluetoothConnectState = 2;
        if (mDeviceActionListener != null) {
            mDeviceActionListener.onDeviceStatusChanged(
                    deviceInfo, 2);
        }
    }

    /**
     * The handler is null before initHandlerThread and after onDestroy; in those cases no timeout
     * is armed.
     */
    private void startConnectTimeout() {
        LogUtil.info(TAG, () -> "Start to create connect timeout message");
        if (mHandler == null) {
            return;
        }
        Message msg = mHandler.obtainMessage(CONNECT_TIMEOUT_MSG);
        mHandler.sendMessageDelayed(msg, CONNECT_TIMEOUT_INTERVAL);
    }

    /**
     * Handles every state other than 2, including state 1. Only state 3 also cancels queued work.
     */
    private void handleDeviceDisconnected(DeviceInfo deviceInfo, int deviceConnectState) {
        // Clearing the queue makes sendCommandPackets refuse further sends for any command still
        // in flight, and removing ADD_COMMAND_MSG drops send requests that have not yet run.
        if (deviceConnectState == 3) {
            if (mBluetoothDeviceCommandList != null && mBluetoothDeviceCommandList.size() != 0) {
                LogUtil.info(TAG, () -> "clear command list for disconnect");
                synchronized (getCommandListLock()) {
                    mBluetoothDeviceCommandList.clear();
                }
            }
            if (mHandler != null) {
                mHandler.removeMessages(ADD_COMMAND_MSG);
            }
            // Making the counter equal the limit ends the do-while in handleSendCommandMessage
            // after the current attempt. unLockBluetooth then wakes a sender blocked on LOCK; it
            // runs on a pool thread so this callback does not itself wait for LOCK, which the
            // sender holds while writing.
            mCommandReSendCounter = mCommandReSendNumber;
            ThreadPoolUtilPlaceholder:
            VrThreadPoolManager.getInstance()
                    .execute(
                            new Runnable() {
                                @Override
                                public void run() {
                                    unLockBluetooth();
                                }
                            });
        }

        LogUtil.info(TAG, () -> "Not in connected state, reset package info");
        // Drops any half-assembled slice state in the codec, so data from a new connection does
        // not join old fragments.
        if (mVrDeviceLinkLayerDataWrap != null) {
            mVrDeviceLinkLayerDataWrap.reset();
        }

        // Any state other than 2 stored here lets a later state 2 pass the repeat check in
        // handleDeviceConnected and bind again.
        mBluetoothConnectState = deviceConnectState;
        if (mDeviceActionListener != null) {
            mDeviceActionListener.onDeviceStatusChanged(deviceInfo, deviceConnectState);
        }
    }

    private void cancelConnectTimeout() {
        LogUtil.info(TAG, () -> "remove connect timeout message");
        if (mHandler != null) {
            mHandler.removeMessages(CONNECT_TIMEOUT_MSG);
        }
    }

    /**
     * The codec buffers fragments across calls. assembleResponse returns empty text until enough
     * bytes have arrived, and only then is the hex text parsed into frames.
     */
    private void sendSlicedData(
            DeviceInfo deviceInfo, int dataLength, byte[] dataContent, int dataType) {
        if (mVrDeviceLinkLayerDataWrap == null) {
            LogUtil.warn(TAG, () -> "mVrDeviceLinkLayerDataWrap is null");
            return;
        }
        // Assemble the received sliced data together in one packet
        String sliceData =
                mVrDeviceLinkLayerDataWrap.assembleResponse(dataLength, dataContent);
        // An empty result means the codec is still collecting, so nothing is reported yet.
        if (sliceData.length() <= 0) {
            LogUtil.warn(TAG, () -> "bluetooth package length less than Mtu threshold");
            return;
        }
        // Parse the assembled packet into link layer responses
        byte[] tempData = HexUtils.hexToBytes(sliceData);
        // One assembled packet may yield several frames. Each non-null frame is handed to
        // reportDeviceSliceResponse, which keeps its own accumulator across calls.
        List<Frame> linkLayerResponseArray =
                mVrDeviceLinkLayerDataWrap.parseResponsePacket(tempData.length, tempData);

        // Report the sliced packages back to listener
        for (Frame linkLayerData : linkLayerResponseArray) {
            if (linkLayerData == null) {
                continue;
            }
            reportDeviceSliceResponse(linkLayerData, deviceInfo, dataType);
        }
    }

    /**
     * mSliceResponseData carries message state across calls. Frames that are not standalone add
     * their data and sequence to it until a frame with isEnabled set completes the message.
     */
    private void reportDeviceSliceResponse(
            Frame response, DeviceInfo deviceInfo, int dataType) {
        byte[] originalDataBytes = response.getData();
        // A frame with no payload adds nothing and is skipped before it can change the
        // accumulator.
        if (originalDataBytes.length == 0) {
            LogUtil.warn(TAG, () -> "reportDeviceSliceResponse, originalDataBytes length is 0");
            return;
        }

        // A frame that is valid but not sliced is a complete message on its own and is reported
        // directly. Any other frame is a slice to accumulate.
        if (!response.isReady() && response.isValid()) {
            reportReceivedData(deviceInfo, originalDataBytes, dataType);
            return;
        }

        // Appending happens only when the accumulated sequence sum is non-zero; while it is zero,
        // each slice replaces the buffer. For example, slices with sequences 1 and 2 give data A,
        // sum 1, then data A+B, sum 3.
        byte[] sliceResponseDataBytes = mSliceResponseData.getData();
        int oldSliceDataLength = sliceResponseDataBytes.length;

        // The following packages received are part of the complete packet
        // Combine the following data with the existed one for a complete original files
        if (mSliceResponseData.getSequence() != 0) {
            byte[] combined;
            combined = new byte[oldSliceDataLength + originalDataBytes.length];
            System.arraycopy(sliceResponseDataBytes, 0, combined, 0, oldSliceDataLength);
            System.arraycopy(
                    originalDataBytes, 0, combined, oldSliceDataLength, originalDataBytes.length);
            mSliceResponseData.setData(combined);
        } else {
            mSliceResponseData.setData(originalDataBytes);
        }

        // The stored sequence is a running sum of frame sequences, not the last one. Only its
        // being zero or non-zero is used above.
        mSliceResponseData.setSequence(mSliceResponseData.getSequence() + response.getSequence());
        mSliceResponseData.setValid(response.isValid());
        mSliceResponseData.setEnabled(response.isEnabled());

        // Enabled marks that all data of the message has arrived.
        if (mSliceResponseData.isEnabled()) {
            reportReceivedData(deviceInfo, mSliceResponseData.getData(), dataType);
            // data has been sent out to listener and clear the slice data cache
            mSliceResponseData.setEnabled(false);
            // Zeroing the sequence makes the next slice start a fresh buffer rather than append to
            // the message just reported.
            mSliceResponseData.setSequence(0);
            mSliceResponseData.setData(null);
            mSliceResponseData.setReady(false);
        }
    }
    /**
     * The common exit for incoming data. Null device info or empty content is dropped before any
     * acknowledgement matching or listener call.
     */
    private void reportReceivedData(DeviceInfo deviceInfo, byte[] dataContent, int dataType) {
        if (deviceInfo == null) {
            LogUtil.warn(TAG, () -> "reportReceivedData, deviceInfo is null");
            return;
        }

        if (dataContent == null || dataContent.length <= 0) {
            LogUtil.warn(TAG, () -> "reportReceivedData, dataContent invalid");
            return;
        }

        // Only type 1 with at least two bytes is treated as a command response, so a two-byte
        // frame can end an acknowledgement wait. Reading parseMtsInterval still needs five bytes.
        if (dataType == 1 && dataContent.length >= 2) {
            int serviceId = dataContent[0];
            int commandId = dataContent[1];
            resetResendIfMatch(serviceId, commandId);
            // Parse and store the mts interval if the packet carries one
            parseMtsInterval(dataContent);
        }

        if (mDeviceActionListener != null) {
            mDeviceActionListener.onDataReceived(
                    deviceInfo, dataContent.length, dataContent, dataType);
        }
    }

    /**
     * Only a response whose first bytes are 1 and 0x11 carries an interval, and it needs at least
     * five bytes.
     */
    private void parseMtsInterval(byte[] dataContent) {
        if (dataContent == null || dataContent.length < 5) {
            LogUtil.warn(TAG, () -> "getMtsInterval, dataContent is invalid");
            return;
        }

        byte serviceId = 1;
        byte commandId = 0x11;
        if (dataContent[0] != serviceId || dataContent[1] != commandId) {
            return;
        }

        String dataContentString = HexUtils.bytesToHex(dataContent);
        if (TextUtils.isEmpty(dataContentString)) {
            LogUtil.warn(TAG, () -> "getMtsInterval, info is empty");
            return;
        }

        // Drops the first eight hex characters. If bytesToHex gives two digits per byte, that
        // skips four bytes, so for 01 11 xx xx 0A the rest is "0A" and mtsInterval becomes 10.
        // Non-hex text leaves the old value.
        String mtsIntervalHexStr = dataContentString.substring(8, dataContentString.length());
        if (StringUtils.isHexString(mtsIntervalHexStr)) {
            mtsInterval = Integer.parseInt(mtsIntervalHexStr, 16);
        }
    }

    /**
     * onDestroy Method, release all resource used
     */
    public void onDestroy() {
        // The service is released first so no further callbacks arrive. Removing all messages then
        // cancels pending sends and timeouts before the looper quits. A sender already blocked on
        // LOCK is not woken here.
        LogUtil.info(TAG, () -> "enter onDestroy");
        if (mVrDeviceService != null) {
            mVrDeviceService.onDestroy();
            mVrDeviceService = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mHandlerThread != null) {
            Looper looper = mHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            mHandlerThread = null;
        }

        mDeviceActionListener = null;
    }
    /**
     * Runs on mHandlerThread and turns the message codes into sends, disconnects and bond status
     * queuing.
     */
    private class VrDeviceSendCommandHandler extends Handler {
        VrDeviceSendCommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ADD_COMMAND_MSG:
                    handleSendCommandMessage();
                    break;
                case CONNECT_TIMEOUT_MSG:
                    handleDisconnectMessage();
                    break;

                case ADD_COMMAND_IN_ACK_MSG:
                    handleAddCommandMessage();
                    break;
                default:
                    LogUtil.warn(TAG, () -> "SendCommandHandler handleMessage, switch default");
                    break;
            }
        }


        /**
         * Fired 60 s after state 1 if no other state arrived. The resulting state change then
         * comes back through mDeviceCallback.
         */
        private void handleDisconnectMessage() {
            if (mVrDeviceService != null) {
                LogUtil.info(TAG, () -> "start to disconnect service");
                mVrDeviceService.disconnect();
            }
        }

        /**
         * The bond status command is queued while the binder is still set. The unbind that follows
         * clears the binder before this thread reaches the queued ADD_COMMAND_MSG.
         */
        private void handleAddCommandMessage() {
            VRDeviceCommand deviceCommand =
                    HandshakeUtil.buildBondStatusCommand();
            addCommand(deviceCommand);
            unbindConnectService();
        }

        /**
         * Each ADD_COMMAND_MSG sends at most one command. The list is read under its lock, but
         * sending happens outside it so addCommand and the disconnect handler are not blocked
         * during the pauses.
         */
        private void handleSendCommandMessage() {
            int commandIndex;
            VRDeviceCommand deviceCommand;
            synchronized (getCommandListLock()) {
                if (mBluetoothDeviceCommandList.isEmpty()) {
                    LogUtil.warn(TAG, () -> "mBluetoothDeviceCommandList has no command");
                    return;
                }

                // A priority-2 command is taken first; otherwise the oldest command at index 0 is
                // taken.
                commandIndex = findPriorityCommandIndex();
                if (commandIndex == -1) {
                    LogUtil.warn(TAG, () -> "commandIndex is invalid");
                    return;
                }

                deviceCommand = mBluetoothDeviceCommandList.get(commandIndex);
            }
            if (deviceCommand == null) {
                LogUtil.warn(TAG, () -> "deviceCommand is null");
                return;
            }

            // The message is consumed but the command stays in the list for a later
            // ADD_COMMAND_MSG.
            if (mIsDuringSendCommand) {
                return;
            }

            mCommandServiceId = deviceCommand.getServiceId();
            mCommandId = deviceCommand.getCommandId();

            // Up to mCommandReSendNumber attempts. A matching response or an early return leaves
            // the counter at 0 and stops the loop after one attempt; timeouts raise it to 1, 2 and
            // then 3, where the timeout is reported and the loop ends.
            if (deviceCommand.getNeedAck()) {
                mIsDuringSendCommand = true;
                mCommandReSendNumber = 3;
                mCommandReSendCounter = 0;
                do {
                    // Send command with these send related params
                    sendCommandPackets(deviceCommand);
                } while (mCommandReSendCounter != 0
                        && mCommandReSendNumber > mCommandReSendCounter);
                mIsDuringSendCommand = false;
            } else {
                // Send command with packets wrap logic
                sendCommandPackets(deviceCommand);
            }

            // The list may have been cleared by a state-3 disconnect while sending, so the index
            // is rechecked before removal. The command is removed whether or not it was
            // acknowledged.
            synchronized (getCommandListLock()) {
                if (commandIndex >= mBluetoothDeviceCommandList.size()) {
                    LogUtil.warn(TAG, () -> commandIndexErrorMessage());
                    return;
                }
                mBluetoothDeviceCommandList.remove(commandIndex);
            }
        }

        private String commandIndexErrorMessage() {
            return "commandIndex not in range, mBluetoothDeviceCommandList.size = "
                    + mBluetoothDeviceCommandList.size();
        }
    }

    // Returns the index of the first high priority command, or 0 if there is none
    private int findPriorityCommandIndex() {
        int commandIndex = 0;
        int priorityCommandIndex = -1;
        boolean priorityCommandFind = false;
        if (mBluetoothDeviceCommandList == null) {
            LogUtil.warn(TAG, () -> "getDeviceCommand, mBluetoothDeviceCommandList is null");
            return -1;
        }

        for (VRDeviceCommand command : mBluetoothDeviceCommandList) {
            // The instanceof check also skips null entries, which therefore never count as
            // priority commands.
            if (command instanceof VRDeviceCommand
                    && command.getPriority() == 2) {
                priorityCommandFind = true;
                priorityCommandIndex = commandIndex;
                break;
            }
            commandIndex++;
        }
        if (!priorityCommandFind) {
            priorityCommandIndex = 0;
        }

        return priorityCommandIndex;
    }

    /**
     * The list field is assigned only at construction, so every caller locks the same object.
     */
    private synchronized Object getCommandListLock() {
        return mBluetoothDeviceCommandList;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public void setPaused(boolean isPaused) {
        this.mIsPaused = isPaused;
    }
    /**
     * Empty after onDestroy or while the service has no device info, in which case timeout reports
     * are skipped.
     */
    public Optional<DeviceInfo> getDeviceInfoOptional() {
        if (mVrDeviceService == null) {
            LogUtil.warn(TAG, () -> "getDeviceInfo, mVrDeviceService is null");
            return Optional.empty();
        }

        return  Optional.ofNullable(mVrDeviceService.getDeviceInfo());
    }




    /**
     * The binder is cleared before unbinding, so HandshakeUtil stops using it even if
     * unbindService throws. The exceptions from unbinding are logged and not propagated.
     */
    private void unbindConnectService() {
        if (!StringUtils.isIConnectInstalled()) {
            LogUtil.warn(TAG, () -> "IConnect not installed or IConnect action not exist");
            return;
        }

        if (mContext == null) {
            LogUtil.warn(TAG, () -> "mContext is null");
            return;
        }
        try {
            // release IconnectService
            HandshakeUtil.setWearConnectService(null);
            mContext.unbindService(mServiceConnection);
        } catch (SecurityException
                | IllegalStateException
                | IllegalArgumentException exception) {
            LogUtil.warn(
                    TAG,
                    () -> "unBindIconnectService exception, msg = " + exception.getMessage());
        }
    }

    /**
     * Clears the wait flag under LOCK so the sender's wait loop ends even if the notify arrives
     * before it begins waiting. It also clears mIsDuringSendCommand unconditionally.
     */
    private void unLockBluetooth() {
        synchronized (LOCK) {
            if (mIsMtsResponseWait) {
                LOCK.notifyAll();
                mIsMtsResponseWait = false;
            }
            LogUtil.info(TAG, () -> " unLockBluetooth, set mIsDuringSendCommand to false");
            mIsDuringSendCommand = false;
        }
    }

    /**
     * A destroyed service counts as state 3, so sends after onDestroy are refused like sends on a
     * disconnected link.
     */
    private int getServiceState() {
        if (mVrDeviceService == null) {
            return 3;
        } else {
            return mVrDeviceService.getConnectState();
        }
    }
    /**
     * OTA data is sent as one packet, a copy of the whole array without link-layer wrapping.
     * dataLength only has to be positive; the array's own length decides the size.
     */
    private ArrayList<byte[]> wrapOtaFilePackets(int dataLength, byte[] dataContent) {
        if (dataLength <= 0 || dataContent == null) {
            LogUtil.warn(TAG, () -> "wrapOtaFilePackets, params invalid");
            return new ArrayList<>(0);
        }

        ArrayList<byte[]> byteSingleWrapArray = new ArrayList<>(1);
        ByteBuffer byteBuffer = ByteBuffer.allocate(dataContent.length);
        byteBuffer.put(dataContent);
        ((Buffer) byteBuffer).flip();
        byteSingleWrapArray.add(byteBuffer.array());
        return byteSingleWrapArray;
    }


    /**
     * Runs on a pool thread from handleDeviceConnected. When binding fails, or fails to start, the
     * stored binder is cleared, and no ADD_COMMAND_IN_ACK_MSG is posted because onServiceConnected
     * never runs.
     */
    private void bindConnectService() {
        if (!StringUtils.isIConnectInstalled()) {
            LogUtil.warn(TAG, () -> "IConnect not installed or IConnect action not exist");
            return;
        }

        if (mContext == null) {
            LogUtil.warn(TAG, () -> "mContext is null, set service handle to null");
            HandshakeUtil.setWearConnectService(null);
            return;
        }

        try {
            // bind IconnectService
            Intent intent = new Intent("com.huawei.iconnect.action.WEAR_CONNECT_SERVICE");
            intent.setPackage("com.huawei.iconnect");
            boolean bindService =
                    mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (!bindService) {
                LogUtil.warn(TAG, () -> "bind IConnect fail, set service handle to null");
                HandshakeUtil.setWearConnectService(null);
            }

        } catch (SecurityException
                | IllegalStateException
                | IllegalArgumentException exception) {
            LogUtil.warn(
                    TAG,
                    () -> "bindIconnectService exceptin, msg = " + exception.getMessage());
        }
    }

    /**
     * Connection progress is reported later through mDeviceCallback, not by this method's return.
     */
    public void connectBluetoothDevice() {
        if ((mVrDeviceService == null) || (device == null)) {
            LogUtil.warn(TAG, () -> "connectBluetoothDevice, mVrDeviceService is null");
            return;
        }

        mVrDeviceService.connect(device);
    }
    public void disconnectBluetoothDevice() {
        if (mVrDeviceService == null) {
            LogUtil.warn(TAG, () -> "disconnectBluetoothDevice, mVrDeviceService is null");
            return;
        }

        mVrDeviceService.disconnect();
    }

    /**
     * Type 3 marks OTA file data. Every other type is split by the codec, and an empty list
     * results if the codec is missing.
     */
    private ArrayList<byte[]> wrapCommand(VRDeviceCommand command) {
        byte[] dataContent = command.getDataContent();
        int dataLength = command.getDataLength();

        if (command.getCommandType() == 3) {
            LogUtil.info(TAG, () -> "send ota file data");
            return wrapOtaFilePackets(dataLength, dataContent);
        } else if (mVrDeviceLinkLayerDataWrap != null) {
            return mVrDeviceLinkLayerDataWrap.wrapCommandPackets(dataLength, dataContent);
        }

        return new ArrayList<>(0);
    }

    /**
     * Sends nothing unless the service reports state 2. An early return here leaves
     * mCommandReSendCounter unchanged, which ends the retry loop in handleSendCommandMessage.
     */
    private void sendCommandPackets(VRDeviceCommand command) {
        if (getServiceState() != 2) {
            LogUtil.warn(TAG, () -> "base Service not connected");
            return;
        }

        // The queue still holds the command being sent, so an empty list means a disconnect
        // cleared it while this command was in flight.
        if (mBluetoothDeviceCommandList.size() == 0) {
            LogUtil.warn(TAG, () -> "mBluetoothDeviceCommandList size is 0, cancel send wrap data");
            return;
        }

        if (command == null) {
            LogUtil.warn(TAG, () -> "deviceCommand is null");
            return;
        }

        ArrayList<byte[]> byteArray = wrapCommand(command);
        PacketBatch packetBatch = new PacketBatch(byteArray);
        try {
            sendCommandBytes(command, packetBatch);
        } catch (InterruptedException e) {
            LogUtil.warn(TAG, () -> "sendBluetoothDeviceWrappedData, InterruptedException");
        }
    }
    public int getConnectState() {
        LogUtil.info(TAG, this::describeConnectState);
        return mBluetoothConnectState;
    }

    private String describeConnectState() {
        return "getBluetoothDeviceConnectState, connect state = " + mBluetoothConnectState;
    }
    /**
     * Only the last packet of an ack-requiring command waits for the acknowledgement; earlier
     * packets go out normally. On a retry the whole command, all packets, is sent again.
     */
    private void sendCommandBytes(VRDeviceCommand command,
            PacketBatch packetBatch)
            throws InterruptedException {
        // Get wrapped data from the packet batch
        ArrayList<byte[]> byteArray = packetBatch.getPackets();
        int totalPackagesNum = byteArray.size();

        boolean isLastPackage = false;
        for (int i = 0; i < totalPackagesNum; i++) {
            byte[] dataToWrite = byteArray.get(i);

            // Check whether this is the last package of the command
            isLastPackage = totalPackagesNum == (i + 1);

            // OTA packets are written in one call without the 20-byte split, and are followed by a
            // pause of mtsInterval. An interrupt during that pause propagates to
            // sendCommandPackets.
            if (command.getCommandType() == 3) {
                if (mVrDeviceService != null) {
                    mVrDeviceService.sendBluetoothDeviceData(dataToWrite);
                }
                Thread.sleep(mtsInterval);
                mIsDuringSendCommand = false;
            } else if (isLastPackage && command.getNeedAck()) {
                synchronized (LOCK) {
                    // Send command data packet to bluetooth device
                    mIsMtsResponseWait = true;
                    sendLinkLayerData(dataToWrite);

                    // If the link dropped during the write there is nothing to wait for, so the
                    // attempt ends without counting as a timeout.
                    if (getServiceState() != 2) {
                        mIsMtsResponseWait = false;
                        break;
                    }

                    // Returns once the receiver clears the flag or after 10 s. The lock is shared
                    // by every device's helper, so a notify for another device waits again.
                    long waitDeadline = System.nanoTime() + COMMAND_ACK_CHECK_INTERVAL * 1000000L;
                    // The guard on waitRemaining matters because LOCK.wait(0) would wait without
                    // limit. For example, a wake-up after 4 s leaves about 6000 ms to wait again.
                    long waitRemaining = COMMAND_ACK_CHECK_INTERVAL;
                    while (mIsMtsResponseWait && waitRemaining > 0) {
                        LOCK.wait(waitRemaining);
                        waitRemaining = (waitDeadline - System.nanoTime()) / 1000000L;
                    }

                    // Still set means no matching response arrived within the 10 s, and the
                    // attempt counts as a timeout.
                    if (mIsMtsResponseWait) {
                        mCommandReSendCounter++;
                        LogUtil.info(TAG, this::describeResendCounts);
                        // Only the final allowed attempt reports the timeout, so a command that
                        // fails every time produces one report.
                        if (mCommandReSendNumber == mCommandReSendCounter) {
                            if (command.getNeedAck()) {
                                reportTimeoutInfo();
                            }
                            mIsDuringSendCommand = false;
                        }

                        mIsMtsResponseWait = false;
                        break;
                    }
                }
            } else {
                sendLinkLayerData(dataToWrite);
            }
        }
    }

    /**
     * Writes at most 20 bytes per call and pauses once per link-layer packet, not once per chunk.
     * A failed write is logged, and the remaining chunks are still sent.
     */
    private boolean sendLinkLayerData(byte[] dataToWrite) {
        boolean isSendSuccess = true;
        ArrayList<byte[]> dataPackets;

        int dataToWriteLength = dataToWrite.length;
        if (dataToWriteLength <= 20) {
            dataPackets = new ArrayList<>(1);
            dataPackets.add(dataToWrite);
        } else {
            // The chunk count rounds up. For example, 45 bytes gives 45 / 20 = 2 plus 1 for the
            // remainder of 5, so the chunks are [0,20), [20,40) and [40,45), the last one ending
            // at 40 + 45 - 40.
            int splitPacketSize = dataToWriteLength / 20;
            if (dataToWriteLength % 20 > 0) {
                splitPacketSize++;
            }
            dataPackets = new ArrayList<>(splitPacketSize);

            for (int j = 0; j < splitPacketSize; j++) {
                int from = j * 20;
                int to = from + 20;
                boolean lastPacket = (j == splitPacketSize - 1);
                if (lastPacket) {
                    to = from + dataToWriteLength - j * 20;
                }
                dataPackets.add(Arrays.copyOfRange(dataToWrite, from, to));
            }
        }

        for (byte[] dataBytes : dataPackets) {
            if (dataBytes != null
                    && mVrDeviceService != null
                    && !mVrDeviceService.sendBluetoothDeviceData(dataBytes)) {
                LogUtil.warn(TAG, () -> "sendLinkLayerDataCommand, sendBluetoothDeviceData fail");
                isSendSuccess = false;
            }
        }

        // The pause spaces packets for the device. An interrupt cuts it short without stopping the
        // send.
        try {
            if (mtsInterval > 0) {
                Thread.sleep(mtsInterval);
            }
        } catch (InterruptedException e) {
            LogUtil.warn(TAG, () -> "sendLinkLayerDataCommand, InterruptedException");
        }

        return isSendSuccess;
    }


    /**
     * One ADD_COMMAND_MSG is posted for each added command, so every command gets its own attempt
     * at sending. Before the handler exists or after onDestroy, the command is only queued.
     */
    public void addCommand(VRDeviceCommand deviceCommand) {
        if (deviceCommand == null) {
            LogUtil.warn(TAG, () -> "deviceCommand is null");
            return;
        }

        if (mBluetoothDeviceCommandList == null) {
            LogUtil.warn(TAG, () -> "mBluetoothDeviceCommandList is null");
            return;
        }

        // Add new command and try to send it out
        synchronized (getCommandListLock()) {
            mBluetoothDeviceCommandList.add(deviceCommand);
            // The message is posted inside the list lock, so the handler cannot observe the
            // message before the command is in the list.
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(ADD_COMMAND_MSG);
                mHandler.sendMessage(msg);
            }
        }
    }
}
