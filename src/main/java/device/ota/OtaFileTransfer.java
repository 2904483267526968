/*
 * Sends an OTA image to a device in packets as the device asks for byte ranges, and turns the
 * device's reports into progress, check-result and failure callbacks. startTransferOtaFile must
 * run first: it reads the file into fileData, stores the transfer parameters and arms a timeout
 * message on a private handler thread. Incoming bytes enter through parseOtaReceivedData and are
 * routed by their first two bytes; an apply-data report leads to deliverOtaFile, which slices
 * fileData and sends each slice through sendOtaDataPacket and sendDeviceCommand. Each apply report
 * cancels the pending timeout and each delivered batch re-arms it, while a size report enables
 * progress and a check result ends the session with an end command. The failed flag, set by a
 * timeout, a bad range or a device error, makes reportOtaMessage drop every later report.
 */
package device.ota;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.common.tlv.SampleWindow;
import app.common.tlv.Timestamp;
import app.device.callback.CommandCallback;
import app.scan.VrSdkApi;
import app.util.HexUtils;
import app.util.IoUtil;
import app.util.LogUtil;
import app.util.OtaCommandPackageManager;

import com.huawei.norvovel.datatype.DataOtaParameters;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class OtaFileTransfer {
    public static final String TAG = LogUtil.buildTag("OtaTransferFile");

    public CommandCallback callback;
    public VrSdkApi deviceManager = null;
    public HandlerThread handlerThread = null;
    public TransferHandler handler = null;
    /**
     * Whole OTA file held in memory; once non-null it is reused by later starts because
     * initOtaFile only reads when it is null, and it is cleared only when the read yields an empty
     * array.
     */
    public byte[] fileData = null;
    public String deviceIdentify = "";
    public int unitSize = 0;
    /**
     * Milliseconds before the timeout message fires; startTransferOtaFile replaces it with the
     * device's value in seconds times 1000, zero skips arming at start, and startTimeoutTimer also
     * skips negative values.
     */
    public int waitTimeout = 30000;
    /**
     * Restart wait in milliseconds, handed to onCheckResult when the device reports check state 1.
     */
    public int restartTimeout = 180000;
    /**
     * Payload bytes counted as newly sent in this session; resent packets leave it unchanged, and
     * it is the numerator of the progress percentage.
     */
    public int transferredBytes = 0;
    /**
     * Replaced by the value parsed from a device-management report of type 17.
     */
    public int sendInterval = 10;
    // highest progress reported so far; only recorded, never read
    public int maxProgress = 0;
    /**
     * Package size from the device's size report; a reported size of zero keeps the previous
     * value, and progress is only computed while this is above zero.
     */
    public double totalSize = 0;
    /**
     * When true, each apply-data report is echoed back to the device as command 3 before the
     * requested data is sent.
     */
    public boolean ackEnabled = false;
    /**
     * Set by a size report and cleared by a check result, so progress is only reported between
     * those two events.
     */
    public boolean sizeReceived = false;
    /**
     * Once true, reportOtaMessage drops every incoming report until startTransferOtaFile resets
     * it.
     */
    public boolean failed = false;

    /**
     * No file, parameters or handler thread exist until startTransferOtaFile runs; until then the
     * unitSize of zero makes deliverOtaFile send nothing.
     */
    public OtaFileTransfer(String identify) {
        deviceManager = VrSdkApi.getInstance();
        deviceIdentify = identify;
    }

    public void parseOtaReceivedData(byte[] data) {
        if (data == null) {
            LogUtil.warn(TAG, () -> "parseOtaReceivedData, data is null");
            return;
        }
        reportOtaMessage(data);
    }

    /**
     * Cancels the pending timeout and stops progress reporting, then state 0 reports 0 and state 1
     * reports the restart wait, each followed by the end command; any other state only logs,
     * leaving the timeout cancelled.
     */
    public final void reportOtaCheckResult(int stateValue) {
        sizeReceived = false;
        if (handler != null) {
            handler.removeMessages(6);
        }
        LogUtil.info(TAG, () -> "reportOtaCheckResult, packageValidity = " + stateValue);
        if (callback == null) {
            LogUtil.warn(TAG, () -> "reportOtaCheckResult, mUpgradeCallback is null");
            return;
        }
        if (stateValue == 0) {
            callback.onCheckResult(0);
            sendTransferEndCommand();
        } else if (stateValue == 1) {
            callback.onCheckResult(restartTimeout);
            sendTransferEndCommand();
        } else {
            LogUtil.info(TAG, () -> "reportOtaCheckResult, else case");
        }
    }

    /**
     * Sends service 9 command 6 with no payload to tell the device the transfer has ended.
     */
    public void sendTransferEndCommand() {
        VRDeviceCommand command = new VRDeviceCommand();
        command.setServiceId(9);
        command.setCommandId(6);
        command.setDataContent(null);
        command.setDataLength(0);
        sendDeviceCommand(command);
    }

    /**
     * Drops the report's first two bytes, the service and command, and echoes the rest as service
     * 9 command 3; a five-byte report yields a three-byte payload, and shorter than two bytes
     * sends nothing.
     */
    public final void forwardOtaApplyData(byte[] dataObject) {
        if (dataObject.length < 2) {
            return;
        }
        byte[] dataContent = new byte[dataObject.length - 2];
        System.arraycopy(dataObject, 2, dataContent, 0, dataContent.length);
        VRDeviceCommand command = new VRDeviceCommand();
        command.setServiceId(9);
        command.setCommandId(3);
        command.setDataContent(dataContent);
        command.setDataLength(dataContent.length);
        sendDeviceCommand(command);
    }

    /**
     * Reporting  device  ota  infomation
     *
     * @param data device report infomation
     */
    public final void reportOtaMessage(byte[] data) {
        if (failed) {
            LogUtil.warn(TAG, () -> "reportOtaMessage, ota upgrade failed, do nothing");
            return;
        }

        // At least the service byte and the report-type byte are needed for routing.
        if (data == null || data.length < 2) {
            LogUtil.warn(TAG, () -> "reportOtaMessage, data is invalid");
            return;
        }

        // The first byte selects the service, 9 for OTA reports and 1 for device-management
        // reports; both values are below 128, so reading the byte as signed still matches them.
        int serviceType = data[0];
        if (serviceType == 9) {
            reportOtaServiceTypeData(data);
        } else if (serviceType == 1) {
            reportDeviceManagementTypeData(data);
        } else {
            LogUtil.warn(TAG, () -> "reportOtaMessage, serviceType invalid");
        }
    }

    /**
     * deal with device management type data
     *
     * @param data data
     */
    public final void reportDeviceManagementTypeData(byte[] data) {
        if (data.length < 2) {
            LogUtil.warn(TAG, () -> "reportDeviceManagementTypeData, data length invalid");
            return;
        }

        // The second byte is the report type; only type 17 is handled and every other type is
        // ignored without a log.
        int serviceType = data[1];
        if (serviceType == 17) {
            sendInterval = OtaCommandPackageManager.getInstance().getConnectParam(data);
            LogUtil.info(TAG, this::describeSendInterval);
        }
    }

    private String describeSendInterval() {
        return "reportDeviceManagementTypeData, mSendInterval = " + sendInterval;
    }

    /**
     * Routes by the second byte: 5 size report, 6 check result, 3 request for file data, 7 device
     * status. The bytes are first copied as unsigned values 0 to 255, so 0xFF compares as 255
     * rather than -1.
     */
    public final void reportOtaServiceTypeData(byte[] data) {
        int[] dataIntArray = new int[data.length];
        for (int index = 0; index < data.length; index++) {
            dataIntArray[index] = (data[index] < 0) ? (data[index] + 256) : data[index];
        }

        if (data.length < 2) {
            LogUtil.warn(TAG, () -> "reportOtaServiceTypeData, data length invalid");
            return;
        }

        int serviceType = dataIntArray[1];
        switch (serviceType) {
            case 5:
                OtaCommandPackageManager.getInstance().parseOtaPackageSizeOptional(data).ifPresent(report -> handlePackageSizeReport(report));
                break;
            case 6:
                reportOtaCheckResult(OtaCommandPackageManager.getInstance().parseOtaStatusQuiet(data));
                break;
            case 3:
                // An apply report needs a third byte, and a third byte of 127 is rejected before
                // any echo or data is sent.
                if (data.length < 3
                    || dataIntArray[2] == 127) {
                    LogUtil.warn(TAG, () -> "OTA_APPLY_DATA_REPORT error");
                    return;
                }
                if (ackEnabled) {
                    forwardOtaApplyData(data);
                }
                // A report that fails to parse sends nothing and leaves the timeout armed, since
                // only applyForDeviceData removes it.
                OtaCommandPackageManager.getInstance().parseDeviceDataOptional(data).ifPresent(report -> handleApplyReport(report));
                break;
            case 7:
                reportOtaStatus(OtaCommandPackageManager.getInstance().parseOtaStatus(data));
                break;
            default:
                LogUtil.warn(TAG, () -> "reportOtaServiceTypeData switch default");
        }
    }

    /**
     * Status 100000 is ignored as success; any other code goes to onFailed and sets failed even
     * when no callback is set, so later reports are dropped.
     */
    public final void reportOtaStatus(int errorCode) {
        LogUtil.info(TAG, () -> "reportOtaStatus, errorCode = " + errorCode);
        if (errorCode == 100000) {
            return;
        }
        if (callback != null) {
            callback.onFailed(errorCode, "device abnormal");
        }
        failed = true;
    }

    private void handlePackageSizeReport(Timestamp dataOtaPackageSizeReport) {
        updatePacketSize(dataOtaPackageSizeReport);
    }

    private void handleApplyReport(SampleWindow dataOtaApplyReport) {
        applyForDeviceData(dataOtaApplyReport);
    }

    /**
     * sending ota data sending cmd to device
     *
     * @param deviceCommand command include transferring ota data
     */
    public final void sendDeviceCommand(VRDeviceCommand deviceCommand) {
        if (deviceCommand == null) {
            LogUtil.warn(TAG, () -> "deviceCommand is null");
            return;
        }

        // Frames the command as service id, command id, then payload, in a buffer sized for the
        // payload plus two bytes.
        ByteBuffer dataBuffer = ByteBuffer.allocate(deviceCommand.getDataLength() + 2);
        dataBuffer.put(HexUtils.hexToBytes(HexUtils.intToHex(deviceCommand.getServiceId())));
        dataBuffer.put(HexUtils.hexToBytes(HexUtils.intToHex(deviceCommand.getCommandId())));
        if (deviceCommand.getDataContent().length > 0) {
            dataBuffer.put(deviceCommand.getDataContent());
        }
        ((Buffer) dataBuffer).flip();

        VRDeviceCommand command = new VRDeviceCommand();
        // array() returns the whole backing array regardless of the flip, so the outgoing length
        // is the allocated size.
        command.setDataContent(dataBuffer.array());
        command.setDataLength(dataBuffer.array().length);
        // The new command copies the ack, priority, encryption and id settings from the input and
        // adds this transfer's device identifier.
        command.setNeedAck(deviceCommand.getNeedAck());
        command.setDevicePriority(deviceCommand.getPriority());
        command.setIdentify(deviceIdentify);
        command.setNeedEncrypt(deviceCommand.getNeedEncrypt());
        command.setServiceId(deviceCommand.getServiceId());
        command.setCommandId(deviceCommand.getCommandId());
        // Without a device manager the framed command is dropped without a log.
        if (deviceManager != null) {
            deviceManager.sendDeviceCommand(command);
        }
    }

    /**
     * Start transferring the package
     *
     * @param fileAddress ota update file address want to transfer
     * @param identity    identity value, must not be empty
     * @param otaParam    OTA parameters for init OtaFileTransfer
     * @param otaCallback callback to return result code
     */
    public void startTransferOtaFile(String fileAddress, String identity, DataOtaParameters otaParam,
                                     CommandCallback otaCallback) {
        LogUtil.info(TAG, () -> "enter startTransferOtaFile");
        // Missing path, identifier or parameters fail with 109001 when a callback exists; identity
        // is only checked, because sends use the identifier given to the constructor.
        if (TextUtils.isEmpty(fileAddress) || TextUtils.isEmpty(identity) || otaParam == null) {
            LogUtil.warn(TAG, () -> "params invalid");
            if (otaCallback != null) {
                otaCallback.onFailed(109001, "ota params invalid");
            }
            return;
        }

        // A null callback aborts before any thread is started or file read.
        if (otaCallback == null) {
            LogUtil.warn(TAG, () -> "otaCallback is null");
            return;
        }

        // The handler thread is created once and kept until release, so repeated starts share it;
        // if getLooper returns null no handler exists and no timeout can be armed.
        if (handlerThread == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            if (looper != null) {
                handler = new TransferHandler(looper);
            }
        }

        callback = otaCallback;
        // A missing, unsafe or unreadable file yields an empty array, which the next check rejects
        // with 109001.
        initOtaFile(fileAddress);
        if (fileData != null && fileData.length == 0) {
            LogUtil.warn(TAG, () -> "ota file is empty");
            fileData = null;
            otaCallback.onFailed(109001, "ota params invalid");
            return;
        }
        // Ack echo is on only when the device sends exactly 1.
        ackEnabled = otaParam.getAckEnable() == 1L;
        unitSize = otaParam.getOtaUnitSize();
        // Device timeouts arrive in seconds; a wait of 30 becomes 30000 ms here.
        waitTimeout = otaParam.getWaitTimeout() * 1000;
        restartTimeout = otaParam.getDeviceRestartTimeout() * 1000;
        // A new start resets the byte count and failure flag but keeps totalSize, sizeReceived and
        // maxProgress from before.
        transferredBytes = 0;
        failed = false;
        // Arms the first timeout, which a device apply report cancels; with no report within the
        // wait the handler fails the upgrade.
        if (handler != null && waitTimeout != 0) {
            handler.sendEmptyMessageDelayed(6, waitTimeout);
        }
    }

    /**
     * Runs on handlerThread, so the timeout callback and the failed flag it sets are touched from
     * that thread rather than the caller's.
     */
    public class TransferHandler extends Handler {
        public TransferHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 6:
                    // Without a callback the timeout is ignored and the transfer is not marked
                    // failed.
                    if (callback != null) {
                        LogUtil.warn(TAG, () -> "OtaHandler handleMessage, wait ota upgrade timeout");
                        callback.onFailed(1, "ota upgrade timeout");
                        failed = true;
                    }
                    break;
                default:
                    LogUtil.warn(TAG, () -> "OtaHandler handleMessage, switch default");
            }
        }
    }

    /**
     * Update report successfully using progress callback
     *
     * @param dataOtaApplyReport package data content
     */
    public final void applyForDeviceData(SampleWindow dataOtaApplyReport) {
        // Serves one device request: cancels the timeout, sends the requested range and then
        // reports progress.
        if (dataOtaApplyReport == null) {
            LogUtil.warn(TAG, () -> "applyForDeviceData, dataOtaApplyReport is null");
            return;
        }
        if (handler != null) {
            handler.removeMessages(6);
        }
        // The window's start is used as the byte offset and its end is passed to deliverOtaFile as
        // the length, not as an end offset.
        int startTime = (int) dataOtaApplyReport.getStartTime();
        int endTime = (int) dataOtaApplyReport.getEndTime();
        List<Integer> reportStatusList = dataOtaApplyReport.getValues();
        deliverOtaFile(startTime, endTime, reportStatusList);
        // sizeReceived is set once the package size report has been received
        if (sizeReceived && totalSize > 0) {
            // Truncated percentage: 5000 bytes sent of 20000 gives 25, and 19999 of 20000 gives
            // 99.
            int progress = (int) (((double) transferredBytes / totalSize) * 100.0);
            if (callback != null) {
                callback.onProgress(progress);
            }
            // Only multiples of five are logged to keep debug output short.
            if (progress % 5 == 0) {
                LogUtil.debug(TAG, () -> "execute upgrade, progress = " + progress);
            }
            if (progress > maxProgress) {
                maxProgress = progress;
            }
        }
    }

    /**
     * start timer to check if ota upgrade timeout. Call the callback if ota upgrade timeout
     */
    public final void startTimeoutTimer() {
        if (waitTimeout <= 0) {
            LogUtil.warn(TAG, () -> "mWaitTimeout <= 0");
            return;
        }

        // Recreates the thread and handler when release has cleared the handler.
        if (handler == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            if (looper != null) {
                handler = new TransferHandler(looper);
            }
        }

        // Earlier pending timeouts are not removed here; applyForDeviceData removes them before
        // the delivery that calls this.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(6, waitTimeout);
        }
    }

    /**
     * Rejects only paths containing the text ../, and treats null as acceptable.
     */
    public final boolean isPathSafe(String filePath) {
        if (filePath == null) {
            return true;
        }
        return filePath.indexOf("../") < 0;
    }

    /**
     * store the total package size reported by the device
     *
     * @param dataOtaPackageSizeReport package size report
     */
    public final void updatePacketSize(Timestamp dataOtaPackageSizeReport) {
        if (dataOtaPackageSizeReport == null) {
            LogUtil.warn(TAG, () -> "updatePacketSize, dataOtaPackageSizeReport is null");
            return;
        }
        // The flag is set even when the size is zero, but progress still needs a totalSize above
        // zero.
        sizeReceived = true;
        long packageSize = dataOtaPackageSizeReport.getTime();
        if (packageSize == 0L) {
            return;
        }
        totalSize = packageSize;
    }

    /**
     * transfer ota file data to device
     *
     * @param offset            package file data content offset
     * @param length            package file data content length want to transfer
     * @param reportStatusState device report status per packet, 0 means the packet has to be sent
     */
    public final void deliverOtaFile(int offset, int length, List<Integer> reportStatusState) {
        // unitSize minus 9 is the payload per packet, so 9 or less leaves no payload and would
        // divide by zero or less; nothing is sent and the timer is not re-armed.
        if (unitSize <= 9) {
            return;
        }

        // A negative offset or length, or an offset beyond the file, fails the transfer with
        // 104004; an offset equal to the file length passes here.
        if (offset < 0 || length < 0 || (fileData != null && offset > fileData.length)) {
            LogUtil.warn(TAG, () -> "deliverOtaFile, offset or length out of range");
            if (callback != null) {
                callback.onFailed(104004, "ota transfer abnormal");
            }
            failed = true;
            return;
        }

        // payload size per packet
        int realUnitSize = unitSize - 9;
        // Packet count rounds up: with unitSize 109 the payload is 100, so a length of 250 gives 2
        // full packets plus one of 50, three in all.
        int extraLength = length % realUnitSize;
        int packetCount = (length / realUnitSize);
        if (extraLength != 0) {
            packetCount++;
        }

        int dataOffset = 0;
        int sendIndex = 0;
        for (int i = 0; i < packetCount; i++) {
            int singleSize;
            // Full packets until fewer than realUnitSize bytes remain, then the remainder: for
            // length 250 the sizes are 100, 100 and 50.
            if ((length - dataOffset) / realUnitSize != 0) {
                singleSize = realUnitSize;
            } else {
                singleSize = extraLength;
            }
            // Clamps the packet to the bytes left in the file: with offset 0, length 250 and a
            // 230-byte file, the third packet starts at 200 and shrinks from 50 to 30.
            if (fileData != null && ((long) offset + length - dataOffset) > fileData.length) {
                singleSize = Math.min(singleSize, fileData.length - offset);
            }
            // A negative size means the offset has moved past the end of the file, which fails the
            // transfer with 104004.
            if (singleSize < 0) {
                if (callback != null) {
                    callback.onFailed(104004, "ota transfer abnormal");
                }
                failed = true;
                return;
            }
            byte[] transDataPerSend = new byte[singleSize];
            // With no file loaded the packet is sent as zeros of the computed size.
            if (fileData != null) {
                try {
                    System.arraycopy(fileData, offset, transDataPerSend, 0, singleSize);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    LogUtil.warn(TAG, () -> "deliverOtaFile, ArrayIndexOutOfBoundsException");
                }
            }

            // Packet indexes run 0 to 255 within one call; the 257th packet goes out as 0 again.
            sendIndex = (sendIndex > 255) ? 0 : sendIndex;

            boolean shouldSend = true;
            // A status entry of 0 marks a packet to send again: its size is subtracted before
            // being added back, so a resend does not raise transferredBytes, while a non-zero
            // entry skips the packet. Packets past the end of the list, or with no list, are sent
            // and counted as new.
            if (reportStatusState != null && i < reportStatusState.size()) {
                if (reportStatusState.get(i) != 0) {
                    shouldSend = false;
                } else {
                    transferredBytes -= singleSize;
                }
            }
            if (shouldSend) {
                sendOtaDataPacket(sendIndex, transDataPerSend);
                transferredBytes += singleSize;
            }

            sendIndex++;
            dataOffset += singleSize;
            // The file offset advances by a full payload even after a short packet, keeping it in
            // step with the packet index.
            offset += realUnitSize;
        }
        // Re-arms the timeout for the device's next request once the batch has been handed to
        // sendOtaDataPacket.
        startTimeoutTimer();
    }

    /**
     * Returns true when file's canonical path starts with the canonical form of fileAddress, and
     * false if either cannot be resolved.
     */
    public final boolean validateFileName(File file, String fileAddress) {
        try {
            String canonicalPath = file.getCanonicalPath();
            File canonicalFile = new File(fileAddress);
            String downloadDirPath = canonicalFile.getCanonicalPath();
            return canonicalPath.startsWith(downloadDirPath);
        } catch (IOException error) {
            LogUtil.warn(TAG, () -> "validateFileName io exception");
            return false;
        }
    }

    /**
     * release resource
     */
    public void release() {
        // Drops every pending message, including the timeout, before quitting the looper; a later
        // start or startTimeoutTimer builds a new thread.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handlerThread != null) {
            Looper looper = handlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            handlerThread = null;
        }
    }

    /**
     * Unsafe paths, missing files and read errors all return an empty array, which
     * startTransferOtaFile rejects.
     */
    public final byte[] readOtaFile(String filePath) {
        if (!isPathSafe(filePath)) {
            return new byte[0];
        }

        FileInputStream inputStream = null;
        byte[] fileData = null;
        try {
            File file;
            file = new File(filePath);
            if (!file.exists()) {
                LogUtil.warn(TAG, () -> "getOtaFileDataByPath, file not exist");
                return new byte[0];
            }
            // The buffer is sized from the file length narrowed to int and filled by one read
            // call; the log records how many bytes that read returned.
            int length = (int) file.length();
            inputStream = new FileInputStream(file);
            fileData = new byte[length];

            int readResult = inputStream.read(fileData);
            LogUtil.info(TAG, () -> "getOtaFileDataByPath, file size = " + length + ", readResult = " + readResult);
        } catch (IOException e) {
            LogUtil.warn(TAG, () -> "getOtaFileDataByPath, IOException");
            fileData = new byte[0];
        } finally {
            IoUtil.closeQuietly(inputStream);
        }
        return fileData;
    }

    /**
     * transfer ota file sending cmd to device
     *
     * @param sendIndex offset want to transfer
     * @param packData  data want to transfer
     */
    public final void sendOtaDataPacket(int sendIndex, byte[] packData) {
        // The payload is the packet index followed by the packet bytes, sent as service 9 command
        // 4 through sendDeviceCommand.
        String commandData = HexUtils.intToHex(sendIndex) + HexUtils.bytesToHex(packData);
        VRDeviceCommand command = new VRDeviceCommand();
        command.setServiceId(9);
        command.setCommandId(4);
        command.setDataContent(HexUtils.hexToBytes(commandData));
        command.setDataLength(HexUtils.hexToBytes(commandData).length);
        sendDeviceCommand(command);
    }

    public final void initOtaFile(String fileAddress) {
        LogUtil.info(TAG, () -> "initOtaFile, filePath = " + fileAddress);
        if (TextUtils.isEmpty(fileAddress)) {
            LogUtil.warn(TAG, () -> "filePath is empty");
            return;
        }

        try {
            File file = new File(fileAddress);
            // Both arguments here come from fileAddress, so the check passes whenever the path can
            // be made canonical.
            boolean isFileNameSafe = validateFileName(file, fileAddress);
            if (!isFileNameSafe) {
                LogUtil.warn(TAG, () -> "verify ota file name fail");
                return;
            }
            String filePath = file.getCanonicalPath();
            if (fileData == null) {
                fileData = readOtaFile(filePath);
            }
        } catch (IOException error) {
            LogUtil.warn(TAG, () -> "catch io exception, message = " + error.getMessage());
        }
    }
}
