/*
 * Drives the phone side of an OTA firmware transfer to one device. startTransferOtaFile loads the
 * whole package into memory, reads the packet size and timeouts from the parameters and arms a
 * wait timer; parseOtaReceivedData then passes each device report to reportOtaMessage. Service 9
 * reports either ask for a file range (command 3), announce the package size (5), give the package
 * validity (6) or give a status code (7); a command 3 request is cut into numbered packets sent as
 * service 9 command 4, and a fresh wait timer follows each batch. All outgoing frames go through
 * sendDeviceData, which prefixes service and command bytes and hands them to the VrSdkApi
 * instance. The timer runs on a private HandlerThread and fails the upgrade when no request
 * arrives in time; once mIsOtaFail is set, later reports are ignored until a start that passes its
 * checks clears it.
 */
package com.huawei.norvovel.otamanager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.norvovel.callback.OtaResultCallback;
import com.huawei.norvovel.commonutil.HexUtil;
import com.huawei.norvovel.commonutil.IoUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.commonutil.OtaCommandPackageManager;
import com.huawei.norvovel.datatype.DataOtaApplyReport;
import com.huawei.norvovel.datatype.DataOtaPackageSizeReport;
import com.huawei.norvovel.datatype.DataOtaParameters;
import com.huawei.norvovel.datatype.VRDeviceCommand;
import com.huawei.norvovel.devicemanager.VrSdkApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

/**
 * 对OTA文件组包并传输
 *
 */
public class OtaTransferFile {
    /**
     * TAG
     */
    private static final String TAG = LogUtil.generateTag("OtaTransferFile");

    /**
     * VrSdkApi
     */
    private VrSdkApi mVrSdkApi = null;

    /**
     * 子线程
     */
    private HandlerThread mHandlerThread = null;

    /**
     * handler
     */
    private OtaHandler mOtaHandler = null;

    /**
     * OTA文件的数据
     */
    private byte[] mOtaFileData = null;

    /**
     * 设备身份标识
     */
    private String mDeviceIdentify = "";

    /**
     * 最大包长度
     */
    private int mMaxPacket = 0;

    /**
     * 等待超时时间(OTA)
     */
    private int mWaitTimeout = 30 * 1000;

    /**
     * 重启设备超时时间(OTA)
     */
    private int mRestartTimeout = 180 * 1000;

    /**
     * OTA传输文件已经发送过的大小
     */
    private int mOtaFileAlreadySendSize = 0;

    /**
     * 发送间隔
     */
    private int mSendInterval = 10;

    /**
     * 文件总大小
     */
    private double mOtaFileSize = 0;

    /**
     * 升级结果回调
     */
    private OtaResultCallback mUpgradeCallback;

    /**
     * 是否确认
     */
    private boolean mIsAckEnabled = false;

    /**
     * 是否需要传文件
     */
    private boolean mNeedTransferFile = false;

    /**
     * 升级是否失败
     */
    private boolean mIsOtaFail = false;

    /**
     * 构造方法
     *
     * @param identify 设备标识
     */
    public OtaTransferFile(String identify) {
        // The identify string stored next is stamped on every frame built in sendDeviceData.
        mVrSdkApi = VrSdkApi.getVrSdkApiInstance();
        mDeviceIdentify = identify;
    }

    /**
     * 清理OTA方法
     */
    public void destroyOta() {
        // Pending messages are dropped first so a queued message 6 cannot report a timeout after
        // the transfer was torn down.
        if (mOtaHandler != null) {
            mOtaHandler.removeCallbacksAndMessages(null);
            mOtaHandler = null;
        }

        if (mHandlerThread != null) {
            // Quitting the looper ends the handler thread; nulling both fields lets
            // startTransferOtaFile or startWaitTimeout build a fresh thread on next use.
            Looper looper = mHandlerThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            mHandlerThread = null;
        }
    }

    /**
     * 检验参数, 读取文件, 启动升级定时器
     *
     * @param filePath 文件路径
     * @param version 版本号
     * @param dataOtaParameters ota参数
     * @param otaCallback 升级回调
     */
    public void startTransferOtaFile(String filePath, String version, DataOtaParameters dataOtaParameters,
                                     OtaResultCallback otaCallback) {
        LogUtil.i(TAG, () -> "enter startTransferOtaFile");
        // A rejected call reports 109001 only when a callback exists; with a null callback and
        // valid params it just returns, since there is nowhere to report progress or failure.
        boolean fileInfoEmpty = TextUtils.isEmpty(filePath) || TextUtils.isEmpty(version);
        if (fileInfoEmpty || (dataOtaParameters == null)) {
            LogUtil.w(TAG, () -> "params invalid");
            if (otaCallback != null) {
                otaCallback.onUpgradeFailed(109001, "ota params invalid");
            }
            return;
        } else if (otaCallback == null) {
            LogUtil.w(TAG, () -> "otaCallback is null");
            return;
        }

        // The thread and handler are created once and reused across starts; only destroyOta clears
        // them.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            Looper looper = mHandlerThread.getLooper();
            if (looper != null) {
                mOtaHandler = new OtaHandler(looper);
            }
        }

        mUpgradeCallback = otaCallback;

        // 初始化，读取文件到缓存
        initOtaFile(filePath);
        // getOtaFileDataByPath returns an empty array for a "../" path, a missing file or a read
        // error, so these cases end here with 109001; mIsOtaFail then stays set, because the reset
        // further down is never reached.
        if (mOtaFileData != null && mOtaFileData.length == 0) {
            LogUtil.w(TAG, () -> "ota file is empty");
            mIsOtaFail = true;
            otaCallback.onUpgradeFailed(109001, "ota params invalid");
            return;
        }

        // 解析ota参数
        mIsAckEnabled = dataOtaParameters.getAckEnable() == 1L;
        mMaxPacket = dataOtaParameters.getOtaUnitSize();
        // Device timeouts arrive in seconds and are stored in milliseconds, e.g. a wait timeout of
        // 30 becomes 30000 ms; a value of 0 leaves no timer armed below.
        mWaitTimeout = dataOtaParameters.getWaitTimeout() * 1000;
        mRestartTimeout = dataOtaParameters.getDeviceRestartTimeout() * 1000;
        // The sent-byte counter and the failure flag are reset only here, after the file check, so
        // each accepted start begins counting from zero.
        mOtaFileAlreadySendSize = 0;
        mIsOtaFail = false;

        // 设置超时回调
        if (mOtaHandler != null) {
            // Removing any earlier message 6 first keeps at most one timer pending when start is
            // called twice.
            mOtaHandler.removeMessages(6);
        }
        if ((mOtaHandler != null) && (mWaitTimeout != 0)) {
            mOtaHandler.sendEmptyMessageDelayed(6, mWaitTimeout);
        }
    }

    /**
     * 获取升级文件到缓存
     *
     * @param filePath 文件路径
     */
    private void initOtaFile(String filePath) {
        LogUtil.i(TAG, () -> "initOtaFile, filePath = " + filePath);
        if (TextUtils.isEmpty(filePath)) {
            LogUtil.w(TAG, () -> "filePath is empty");
            return;
        }

        try {
            final File file = new File(filePath);
            // 验证路径正确性
            if (!validateFileName(file, filePath)) {
                LogUtil.w(TAG, () -> "verify ota file name fail");
                return;
            }

            // The canonical form, with dot segments and symbolic links resolved, is the path
            // actually read.
            String path = file.getCanonicalPath();
            // 保存用于升级的文件内容
            // The file is read on every start, so each start uses the content at its own path.
            mOtaFileData = getOtaFileDataByPath(path);
        } catch (IOException exception) {
            // On an I/O error mOtaFileData keeps whatever it held before this call.
            LogUtil.w(TAG, () -> "catch io exception, message = " + exception.getMessage());
        }
    }

    /**
     * 根据路径获取文件内容
     *
     * @param path 文件路径
     * @return 返回文件内容
     */
    private byte[] getOtaFileDataByPath(String path) {
        // A path containing "../" is refused with an empty array, which the caller treats as an
        // empty OTA file.
        if (!checkFilePath(path)) {
            return new byte[0];
        }

        FileInputStream inputStream = null;

        try {
            File file = new File(path);
            // A missing file yields an empty array and is not created.
            if (!file.exists()) {
                LogUtil.w(TAG, () -> "getOtaFileDataByPath, file not exist");
                return new byte[0];
            }

            // 获取文件长度
            int fileSize = (int)file.length();
            inputStream = new FileInputStream(file);
            byte[] bytes = new byte[fileSize];
            int readResult = inputStream.read(bytes);
            LogUtil.i(TAG, () -> "getOtaFileDataByPath, file size = " + fileSize + ", readResult = " + readResult);
            return bytes;
        } catch (IOException exception) {
            LogUtil.w(TAG, () -> "getOtaFileDataByPath, IOException");
        } finally {
            // The stream is closed on both the success and exception paths; the early returns
            // above happen before it is opened.
            IoUtil.closeIo(inputStream);
        }

        // Reached only after an IOException.
        return new byte[0];
    }

    /**
     * 检查文件路径
     *
     * @param path 文件路径
     * @return true表示文件路径合法,flase表示非法
     */
    private boolean checkFilePath(String path) {
        // 如果包含相对路径,则认为是不合法的路径
        boolean isValidPath = true;
        if (path != null) {
            // Only the forward-slash form "../" is looked for, and a null path counts as valid.
            int index = path.indexOf("../");
            if (index >= 0) {
                isValidPath = false;
            }
        }
        return isValidPath;
    }

    /**
     * 验证文件路径合法性
     *
     * @param file 文件
     * @param intendedPath 文件路径
     * @return 返回true表示文件路径合法, 否则返回false
     */
    private boolean validateFileName(File file, String intendedPath) {
        // 比较路径
        try {
            // Both sides are canonicalised and compared by prefix, so the check passes when the
            // file's canonical path starts with that of intendedPath; an IOException from either
            // side yields false.
            String canonicalName = file.getCanonicalPath();
            File itsId = new File(intendedPath);
            String canonicalId = itsId.getCanonicalPath();
            return canonicalName.startsWith(canonicalId);
        } catch (IOException exception) {
            LogUtil.w(TAG, () -> "validateFileName io exception");
        }

        return false;
    }

    /**
     * 数据应用上报, 发送分包
     *
     * @param dataOtaApplyReport 数据应用上报
     */
    private void applyForDeviceData(DataOtaApplyReport dataOtaApplyReport) {
        if (dataOtaApplyReport == null) {
            LogUtil.w(TAG, () -> "applyForDeviceData, dataOtaApplyReport is null");
            return;
        }

        // A request counts as the device answering, so the pending wait timer is cancelled before
        // packets go out; deliverOtaFile arms a new one afterwards.
        if (mOtaHandler != null) {
            mOtaHandler.removeMessages(6);
        }

        // Offset and length are narrowed to int, since the file is held in one byte array indexed
        // by int.
        int fileOffset = (int)dataOtaApplyReport.getFileOffset();
        int fileLength = (int)dataOtaApplyReport.getFileLength();
        // Entry i of the bitmap decides in deliverOtaFile whether packet i of this range is
        // skipped or sent.
        List<Integer> bitmapInfo = dataOtaApplyReport.getBitmap();
        LogUtil.d(TAG, () -> "fileOffset = " + fileOffset + ", fileLength = " + fileLength);

        // 分包, 发送数据
        deliverOtaFile(fileOffset, fileLength, bitmapInfo);

        // 传递进度
        if (mNeedTransferFile && (mOtaFileSize > 0)) {
            // Progress is bytes counted so far over the reported package size, as a percentage
            // truncated to int; e.g. 512 of 2048 bytes gives 25. It is reported only after a
            // package size report set mNeedTransferFile with a non-zero size.
            int currentProgress = (int)((mOtaFileAlreadySendSize / mOtaFileSize) * 100);
            if (mUpgradeCallback != null) {
                mUpgradeCallback.onFileTransferState(currentProgress);
            }
            LogUtil.d(TAG, () -> "current progress = " + currentProgress + ", mOtaFileSize = " + mOtaFileSize);
        }
    }

    /**
     * 更新包的大小
     *
     * @param dataOtaPackageSizeReport 数据报的大小
     */
    private void updatePacketSize(DataOtaPackageSizeReport dataOtaPackageSizeReport) {
        if (dataOtaPackageSizeReport == null) {
            LogUtil.w(TAG, () -> "updatePacketSize, dataOtaPackageSizeReport is null");
            return;
        }

        // From here on applyForDeviceData reports progress; reportOtaCheckResult clears the flag
        // again.
        mNeedTransferFile = true;

        long size = dataOtaPackageSizeReport.getPackageValidSize();

        // A reported size of 0 keeps the previous mOtaFileSize, which is 0 if no size was ever
        // reported and then suppresses progress callbacks.
        if (size != 0) {
            mOtaFileSize = size;
        }
    }

    /**
     * 包有效性上报，发送结束包
     *
     * @param packageValidity 包的有效性
     */
    private void reportOtaCheckResult(int packageValidity) {
        // The device has finished receiving, so progress reporting and the wait timer both stop
        // here.
        mNeedTransferFile = false;

        if (mOtaHandler != null) {
            mOtaHandler.removeMessages(6);
        }

        LogUtil.i(TAG, () -> "reportOtaCheckResult, packageValidity = " + packageValidity);

        if (mUpgradeCallback == null) {
            LogUtil.w(TAG, () -> "reportOtaCheckResult, mUpgradeCallback is null");
            return;
        }

        // Validity 0 passes 0 to onFileRespond, so no restart wait; validity 1 passes the restart
        // timeout in ms, e.g. 180 seconds as 180000; both then send the end command. Any other
        // value is only logged, with the timer already cancelled and no result sent.
        if (packageValidity == 0) {
            // 传文件结束,升级超时时间置为0，不超时
            mUpgradeCallback.onFileRespond(0);

            sendOtaResult();
        } else if (packageValidity == 1) {
            // 传文件结束
            mUpgradeCallback.onFileRespond(mRestartTimeout);

            sendOtaResult();
        } else {
            LogUtil.i(TAG, () -> "reportOtaCheckResult, else case");
        }
    }

    /**
     * 传完文件，发送OTA结果
     */
    public void sendOtaResult() {
        // The end frame is service 9 command 6 with an empty body, so sendDeviceData emits just
        // the two header bytes.
        VRDeviceCommand deviceCommand = new VRDeviceCommand();
        deviceCommand.setServiceId(9);
        deviceCommand.setCommandId(6);
        deviceCommand.setDataContent(null);
        deviceCommand.setDataLength(0);

        sendDeviceData(deviceCommand);
    }

    /**
     * ota包的状态上报
     *
     * @param errorCode 错误码
     */
    private void reportOtaStatus(int errorCode) {
        LogUtil.i(TAG, () -> "reportOtaStatus, errorCode = " + errorCode);

        // 100000 is the only code treated as success; any other code fails the upgrade and makes
        // reportOtaMessage drop later reports.
        if (errorCode != 100000) {
            if (mUpgradeCallback != null) {
                mUpgradeCallback.onUpgradeFailed(errorCode, "device abnormal");
            }
            mIsOtaFail = true;
        }
    }

    /**
     * 分包, 发送数据
     *
     * @param fileOffset 文件偏移
     * @param fileLength 文件长度
     * @param bitmapInfo 位图信息
     */
    private void deliverOtaFile(int fileOffset, int fileLength, List<Integer> bitmapInfo) {
        // Nine bytes of each unit are kept out of the payload, so a unit size of 9 or less leaves
        // no room for data and the request is ignored without arming the timer.
        if (mMaxPacket <= 9) {
            return;
        }

        // 可以发送的有效长度
        int sendActiveDataLen = mMaxPacket - 9;
        int offset = 0;

        int packageTotal = 0;
        // Integer division rounded up: 25 / 11 is 2 with remainder 3, so packageTotal is 3; 22
        // bytes would give exactly 2.
        if (fileLength % sendActiveDataLen == 0) {
            packageTotal = fileLength / sendActiveDataLen;
        } else {
            packageTotal = fileLength / sendActiveDataLen + 1;
        }

        int otaNum = 0;
        int otaOffset = fileOffset;
        int sendLength;

        // 分包
        for (int i = 0; i < packageTotal; i++) {
            // 每包的长度
            if ((fileLength - offset) / sendActiveDataLen != 0) {
                sendLength = sendActiveDataLen;
            } else {
                sendLength = fileLength % sendActiveDataLen;
            }

            // 文件长度小于升级包的长度
            if (mOtaFileData != null && otaOffset + fileLength - offset > mOtaFileData.length) {
                // If the requested range runs past the loaded file, the packet is cut to at most the
                // bytes left after otaOffset. A negative length means the offset lies beyond the file,
                // which fails the upgrade with 104004.
                int dataTemp = mOtaFileData.length - otaOffset;
                sendLength = Math.min(sendLength, dataTemp);
            }

            if (sendLength < 0) {
                if (mUpgradeCallback != null) {
                    mUpgradeCallback.onUpgradeFailed(104004, "ota transfer abnormal");
                }
                mIsOtaFail = true;
                return;
            }

            // A sendLength of 0 yields an empty packet that still carries a sequence number.
            byte[] otaData = new byte[sendLength];

            // 从文件内容中拷贝数据
            try {
                if (mOtaFileData != null) {
                    // With no file loaded the packet stays zero-filled; a copy that goes out of
                    // range is logged and the zero-filled buffer is still sent.
                    System.arraycopy(mOtaFileData, otaOffset, otaData, 0, sendLength);
                }
            } catch (ArrayIndexOutOfBoundsException exception) {
                LogUtil.w(TAG, () -> "deliverOtaFile, ArrayIndexOutOfBoundsException");
            }

            // 仅支持组包0~255，超过255循环
            if (otaNum > 255) {
                otaNum = 0;
            }

            boolean isOtaSend = true;

            // A non-zero bitmap entry skips packet i. A zero entry sends it but first subtracts
            // its length, so the addition below nets to zero and a resent packet does not raise
            // progress twice. Packets beyond the bitmap's size are sent and counted.
            if (bitmapInfo != null && i < bitmapInfo.size()) {
                if (bitmapInfo.get(i) != 0) {
                    isOtaSend = false;
                } else {
                    mOtaFileAlreadySendSize -= sendLength;
                }
            }

            if (isOtaSend) {
                // 拼接OTA数据包头+包内容发送
                getSendOtaData(otaNum, otaData);
                mOtaFileAlreadySendSize += sendLength;
            }

            // otaOffset steps by a full payload even when sendLength was cut, keeping packet i at
            // fileOffset + i * payload in the file.
            offset += sendLength;
            otaOffset += sendActiveDataLen;
            otaNum++;
        }

        // 开启超时
        startWaitTimeout();
    }

    /**
     * 开启超时
     */
    private void startWaitTimeout() {
        LogUtil.i(TAG, () -> "startWaitTimeout");
        // A zero or negative wait timeout, e.g. from a parameter of 0, disables the timer
        // entirely.
        if (mWaitTimeout <= 0) {
            LogUtil.w(TAG, () -> "mWaitTimeout <= 0");
            return;
        }

        // Recreates the thread and handler if destroyOta ran during a transfer, so a later request
        // still gets a timeout.
        if (mOtaHandler == null) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            Looper looper = mHandlerThread.getLooper();
            if (looper != null) {
                mOtaHandler = new OtaHandler(looper);
            }
        }

        if (mOtaHandler != null) {
            mOtaHandler.sendEmptyMessageDelayed(6, mWaitTimeout);
        }
    }

    /**
     * 发送OTA数据, 包头+包内容
     *
     * @param otaNum 包序号
     * @param otaData 包内容
     */
    private void getSendOtaData(int otaNum, byte[] otaData) {
        // The sequence number and payload are joined as hex and converted back into bytes, giving
        // a body of sequence then payload for service 9 command 4.
        String otaNumHex = HexUtil.convertIntToHex(otaNum);
        String otaDataHex = HexUtil.convertByteArrayToHex(otaData);
        String sendCommandHex = otaNumHex + otaDataHex;

        VRDeviceCommand deviceCommand = new VRDeviceCommand();
        deviceCommand.setServiceId(9);
        deviceCommand.setCommandId(4);
        deviceCommand.setDataContent(HexUtil.convertHexToByteArray(sendCommandHex));
        // The length is taken from the converted array, so it always matches the body just set.
        deviceCommand.setDataLength(HexUtil.convertHexToByteArray(sendCommandHex).length);

        sendDeviceData(deviceCommand);
    }

    /**
     * 发送设备应答数据
     * 收到的数据是[servicesType, commandId, 协议内容]
     * 发送的数据去除服务类型和命令ID
     *
     * @param tmpData 发送应答数据报
     */
    private void sendAppliedData(byte[] tmpData) {
        // Frames shorter than 2 bytes get no reply, and a 2-byte frame is answered with an empty
        // body. Example: an incoming 9, 3, a, b becomes body a, b, which sendDeviceData prefixes
        // again with 9 and 3.
        if (tmpData.length >= 2) {
            byte[] data = new byte[tmpData.length - 2];
            System.arraycopy(tmpData, 2, data, 0, data.length);
            VRDeviceCommand deviceCommand = new VRDeviceCommand();
            deviceCommand.setServiceId(9);
            deviceCommand.setCommandId(3);
            deviceCommand.setDataContent(data);
            deviceCommand.setDataLength(data.length);

            sendDeviceData(deviceCommand);
        }
    }

    /**
     * 上报OTA信息
     *
     * @param data 数据
     */
    private void reportOtaMessage(byte[] data) {
        // After a failure every report is dropped until startTransferOtaFile clears the flag.
        if (mIsOtaFail) {
            LogUtil.w(TAG, () -> "reportOtaMessage, ota upgrade failed, do nothing");
            return;
        }

        if ((data == null) || (data.length < 2)) {
            LogUtil.w(TAG, () -> "reportOtaMessage, data is invalid");
            return;
        }

        // The service type is read as a signed byte; only 9 and 1 are handled.
        int serviceType = data[0];

        if (serviceType == 9) {
            // OTA业务[分包请求解析, 数据应用等]
            reportOtaServiceTypeData(data);
        } else if (serviceType == 1) {
            // 设备管理业务
            reportDeviceManagementTypeData(data);
        } else {
            LogUtil.w(TAG, () -> "reportOtaMessage, serviceType invalid");
        }
    }

    /**
     * OTA业务[分包请求解析, 数据应用等]
     *
     * @param tmpData 数据
     */
    private void reportOtaServiceTypeData(byte[] tmpData) {
        int length = tmpData.length;
        if (length < 2) {
            LogUtil.w(TAG, () -> "reportOtaServiceTypeData, data length invalid");
            return;
        }

        // Bytes are widened to unsigned ints, e.g. -1 becomes 255, so command ids and flags
        // compare in 0..255; the parsers below still get the raw bytes.
        int[] data = new int[length];
        for (int i = 0; i < length; i++) {
            if (tmpData[i] < 0) {
                data[i] = tmpData[i] + 256;
            } else {
                data[i] = tmpData[i];
            }
        }

        int currentService = data[1];

        // 解析数据
        switch (currentService) {
            /* 数据应用上报, 接收, 需要判断数据长度 */
            case 3:
                // An apply report needs a byte after the command id, and a value of 127 there is
                // rejected with no reply and no packets.
                if ((data.length < 3) || (data[2] == 127)) {
                    LogUtil.w(TAG, () -> "OTA_APPLY_DATA_REPORT error");
                    break;
                }
                // 发送应答数据
                if (mIsAckEnabled) {
                    sendAppliedData(tmpData);
                }
                // 应用数据上报
                Optional<DataOtaApplyReport> dataOtaApplyReport =
                    OtaCommandPackageManager.getInstance().reportDeviceData(tmpData);
                // If the parser returns nothing, no packets are sent and the wait timer keeps
                // running.
                dataOtaApplyReport.ifPresent(report -> applyForDeviceData(report));
                break;
            case 5:
                // OTA包大小上报(升级开始), 接收
                Optional<DataOtaPackageSizeReport> dataOtaPackageSizeReport =
                    OtaCommandPackageManager.getInstance().reportOtaPackageSize(tmpData);
                dataOtaPackageSizeReport.ifPresent(report -> updatePacketSize(report));
                break;
            case 6:
                // OTA包有效性上报(升级结束), 接收
                int packageValidity = OtaCommandPackageManager.getInstance().reportOtaValidity(tmpData);
                reportOtaCheckResult(packageValidity);
                break;
            case 7:
                // ota包的状态上报
                int errorCode = OtaCommandPackageManager.getInstance().reportOtaStatus(tmpData);
                reportOtaStatus(errorCode);
                break;
            default:
                LogUtil.w(TAG, () -> "reportOtaServiceTypeData switch default");
                break;
        }
    }

    /**
     * 设备管理业务
     *
     * @param tmpData 数据
     */
    private void reportDeviceManagementTypeData(byte[] tmpData) {
        if (tmpData.length < 2) {
            LogUtil.w(TAG, () -> "reportDeviceManagementTypeData, data length invalid");
            return;
        }

        // 获取命令ID
        int commandId = tmpData[1];
        if (commandId == 17) {
            // Stores the send interval parsed from the connection parameters frame.
            mSendInterval = OtaCommandPackageManager.getInstance().reportConnectParam(tmpData);
            LogUtil.i(TAG, () -> "reportDeviceManagementTypeData, mSendInterval = " + mSendInterval);
        }
    }

    /**
     * 将命令数据封装成特定的格式
     * 数据格式：eg:【服务类型/命令ID/包内容】
     *
     * @param deviceCommand 设备命令
     */
    private void sendDeviceData(VRDeviceCommand deviceCommand) {
        if (deviceCommand == null) {
            LogUtil.w(TAG, () -> "deviceCommand is null");
            return;
        }

        // 发送的OTA文件数据
        ByteBuffer dataContent = ByteBuffer.allocate(deviceCommand.getDataLength() + 2);

        // 设置服务id号;设置命令号;设置数据内容
        dataContent.put(HexUtil.convertHexToByteArray(HexUtil.convertIntToHex(deviceCommand.getServiceId())));
        dataContent.put(HexUtil.convertHexToByteArray(HexUtil.convertIntToHex(deviceCommand.getCommandId())));
        byte[] dataContentTemp = deviceCommand.getDataContent();
        if (dataContentTemp != null && dataContentTemp.length > 0) {
            dataContent.put(dataContentTemp);
        }

        // flip does not change what array() returns, the whole backing buffer, so the frame handed
        // on is always dataLength + 2 bytes.
        dataContent.flip();

        // 设置OTA数据命令
        VRDeviceCommand bluetoothDeviceCommand = new VRDeviceCommand();
        bluetoothDeviceCommand.setDataContent(dataContent.array());
        bluetoothDeviceCommand.setDataLength(dataContent.array().length);
        // Ack, priority and encryption flags are copied from the source command; none of the
        // builders in this class set them.
        bluetoothDeviceCommand.setNeedAck(deviceCommand.getNeedAck());
        bluetoothDeviceCommand.setDevicePriority(deviceCommand.getPriority());
        bluetoothDeviceCommand.setIdentify(mDeviceIdentify);
        bluetoothDeviceCommand.setNeedEncrypt(deviceCommand.getNeedEncrypt());
        bluetoothDeviceCommand.setServiceId(deviceCommand.getServiceId());
        bluetoothDeviceCommand.setCommandId(deviceCommand.getCommandId());

        if (mVrSdkApi != null) {
            mVrSdkApi.sendBluetoothDeviceData(bluetoothDeviceCommand);
        }
    }

    /**
     * 接收设备上报数据
     *
     * @param data 数据
     */
    public void parseOtaReceivedData(byte[] data) {
        if (data == null) {
            LogUtil.w(TAG, () -> "parseOtaReceivedData, data is null");
            return;
        }
        // The whole frame is logged as hex at debug level before dispatch.
        LogUtil.d(TAG, () -> "enter parseOtaReceivedData data = " + HexUtil.convertByteArrayToHex(data));
        reportOtaMessage(data);
    }

    /**
     * OTA消息管理
     */
    private class OtaHandler extends Handler {
        OtaHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 6, the wait timeout, is the only message this class posts; it runs on the
            // handler thread, so the failure callback arrives there and not on the caller's
            // thread.
            switch (msg.what) {
                case 6:
                    if (mUpgradeCallback != null) {
                        LogUtil.w(TAG, () -> "OtaHandler handleMessage, wait ota upgrade timeout");
                        // A timeout fails with code 1; with no callback the timeout is ignored and
                        // mIsOtaFail stays unchanged.
                        mUpgradeCallback.onUpgradeFailed(1, "ota upgrade timeout");
                        mIsOtaFail = true;
                    }
                    break;
                default:
                    LogUtil.w(TAG, () -> "OtaHandler handleMessage, switch default");
                    break;
            }
        }
    }
}
