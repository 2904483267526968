/*
 * Runs an over-the-air upgrade handshake with a device through a Bluetooth service binder.
 * transferOtaFile checks its inputs, stores the version, file path, mode and result callback, then
 * sends a query as service 9, command 1. Device replies come back through setDeviceData and are
 * routed by command byte. A success reply to the query triggers a parameter request (command 2).
 * The parameter reply hands the file to the service's sendOTAFileData and then sends a start
 * notice (command 9), while command 127 reports device error codes. The reply handlers use the
 * state stored by transferOtaFile, so that call must come before any reply is fed in.
 */
package com.huawei.norvovel.otamanager;

import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.huawei.norvovel.IOTAResultAidl;
import com.huawei.norvovel.IUXHanleServiceAidl;
import com.huawei.norvovel.callback.BaseResponseCallback;
import com.huawei.norvovel.commonutil.HexUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.commonutil.OtaCommandPackageManager;
import com.huawei.norvovel.commonutil.OtaUtil;
import com.huawei.norvovel.datatype.DataOtaParameters;
import com.huawei.norvovel.datatype.DataOtaQueryAllow;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import java.io.File;
import java.util.Optional;

public class OtaManager {
    private static final String TAG = LogUtil.generateTag("OtaManager");

    /**
     * Binder that sends every command; when it is null, commands are skipped without any callback.
     */
    private IUXHanleServiceAidl mService;

    /**
     * Receives failures from every stage; set only by transferOtaFile and used by the reply
     * handlers without a null check.
     */
    private IOTAResultAidl mOtaCallback = null;

    private int mUpgradeMode;

    private String mOtaFilePath;

    private String mOtaVersion;

    /**
     * Copied into every outgoing command and into the file transfer call.
     */
    private String mIdentify = "";

    /**
     * Single entry point for device replies, fed by setDeviceData; the errorCode argument is not
     * used for routing.
     */
    private BaseResponseCallback mOtaResponseCallback = new BaseResponseCallback() {
        @Override
        public void onResponse(int errorCode, Object dataObject) {
            if (!(dataObject instanceof byte[])) {
                LogUtil.w(TAG, () -> "mOtaResponseCallback onResponse, dataObject is invalid");
                return;
            }
            byte[] data = (byte[]) dataObject;
            if (data.length < 2) {
                LogUtil.w(TAG, () -> "mOtaResponseCallback onResponse, data length invalid");
                return;
            }
            // The second byte carries the command id. Java bytes are signed, so raw values 128 to
            // 255 become negative and fall to the default branch.
            int command = data[1];
            LogUtil.d(TAG, () -> "mOtaResponseCallback onResponse, command = " + command);
            switch (command) {
                case 1:
                    handleQueryIfAllowUpgrade(data);
                    break;
                case 2:
                    handleGetOtaParameters(data);
                    break;
                // Command 127 carries device error codes rather than a reply to a request.
                case 127:
                    handleErrorCode(data);
                    break;
                default:
                    break;
            }
        }
    };

    public OtaManager(IUXHanleServiceAidl service, String identify) {
        this.mService = service;
        this.mIdentify = identify;
    }

    /**
     * 传输ota文件
     *
     * @param otaVersion otaVersion
     * @param upgradeMode upgradeMode
     * @param filePath filePath
     * @param otaCallback otaCallback 升级结果回调
     */
    public void transferOtaFile(String otaVersion, int upgradeMode, String filePath, IOTAResultAidl otaCallback) {
        // An empty version or path is reported as 109001 when a callback exists; otherwise the
        // request is dropped with only a log.
        if (TextUtils.isEmpty(otaVersion) || TextUtils.isEmpty(filePath)) {
            LogUtil.w(TAG, () -> "transferOtaFile, version or filePath is empty");
            if (otaCallback != null) {
                try {
                    otaCallback.onUpgradeFailed(109001, "bluetooth data invalid");
                } catch (RemoteException e) {
                    LogUtil.w(TAG, () -> "callback.onUpgradeFailed RemoteException");
                }
            }
            return;
        }
        if (otaCallback == null) {
            LogUtil.w(TAG, () -> "callback is null");
            return;
        }
        // These fields replace those of any earlier call, so the replies that follow are always
        // tied to the latest request.
        this.mOtaFilePath = filePath;
        this.mOtaVersion = otaVersion;
        this.mOtaCallback = otaCallback;
        this.mUpgradeMode = upgradeMode;
        checkIfDeviceSupportUpgrade(otaVersion, upgradeMode, filePath, this.mOtaCallback);
    }

    private void checkIfDeviceSupportUpgrade(String bandPackageVersion, int updateMode, String filePath,
        IOTAResultAidl callback) {
        LogUtil.i(TAG, () -> "enter checkIfDeviceSupportUpgrade, updateMode = " + updateMode);
        try {
            // An empty path and a missing file both report 104003 before anything is sent to the
            // device.
            if (TextUtils.isEmpty(filePath)) {
                LogUtil.w(TAG, () -> "filePath is empty");
                callback.onUpgradeFailed(104003,
                        "upgrade file not exist");
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                LogUtil.w(TAG, () -> "upgrade file not exist");
                callback.onUpgradeFailed(104003,
                        "upgrade file not exist");
                return;
            }
            // The size is narrowed to int because the query encodes it with convertIntToHex.
            int componentSize = (int) OtaUtil.getComponentSize(filePath);
            LogUtil.i(TAG, () -> "componentSize = " + componentSize);
            queryIfAllowUpgrade(bandPackageVersion, componentSize, updateMode);
        } catch (RemoteException exception) {
            LogUtil.w(TAG, () -> "checkIfDeviceSupportUpgrade, RemoteException");
        }
    }

    /**
     * Builds three tag-length-value fields and prefixes them with service 9 and command 1.
     */
    private void queryIfAllowUpgrade(String bandPackageVersion, int componentSize, int updateMode) {
        // The version goes out as hex text, two characters per byte, so a version whose hex form
        // has 10 characters gets a length field of 5.
        String packageVersion = HexUtil.convertStringToHex(bandPackageVersion);
        // TLV: tag 1 = package version, tag 2 = component size, tag 3 = work mode
        String bandPackageVersionStr = HexUtil.convertIntToHex(1)
            + HexUtil.convertIntToHex(packageVersion.length() / 2) + packageVersion;
        // The size length field is derived the same way, from the hex width of componentSize.
        String componentSizeHex = HexUtil.convertIntToHex(componentSize);
        String fileSizeStr = HexUtil.convertIntToHex(2)
            + HexUtil.convertIntToHex(componentSizeHex.length() / 2) + componentSizeHex;

        // The mode length is fixed at 1, so updateMode is expected to fit in one byte.
        String workModeStr = HexUtil.convertIntToHex(3)
            + HexUtil.convertIntToHex(1) + HexUtil.convertIntToHex(updateMode);
        String commandHex = HexUtil.convertIntToHex(9)
            + HexUtil.convertIntToHex(1) + bandPackageVersionStr + fileSizeStr + workModeStr;
        LogUtil.i(TAG, () -> "queryOtaAllow, commandHex = " + commandHex);

        VRDeviceCommand deviceCommand = new VRDeviceCommand();
        deviceCommand.setIdentify(mIdentify);
        deviceCommand.setServiceId(9);
        deviceCommand.setCommandId(1);
        deviceCommand.setDataContent(HexUtil.convertHexToByteArray(commandHex));
        // The hex string is converted again only to get the byte count, which matches the content
        // set above.
        deviceCommand.setDataLength(HexUtil.convertHexToByteArray(commandHex).length);
        if (mService != null) {
            try {
                mService.sendBTDeviceData(deviceCommand);
            } catch (RemoteException exception) {
                LogUtil.w(TAG, () -> "queryOtaAllow, RemoteException");
                // A send failure is reported to the callback as 109001.
                notifySendFailed();
            }
        }
    }

    private void handleQueryIfAllowUpgrade(byte[] data) {
        // An empty Optional, when the reply cannot be parsed, means nothing is reported and the
        // flow stops.
        Optional<DataOtaQueryAllow> dataOtaQueryAllow = OtaCommandPackageManager.getInstance()
            .queryIfAllowUpgrade(data);
        dataOtaQueryAllow.ifPresent(queryAllow -> {
            try {
                int errorCode = queryAllow.getErrorCode();
                int batteryThreshold = queryAllow.getBatteryThreshold();
                LogUtil.i(TAG, () -> "errorCode = " + errorCode + ", batteryThreshold = " + batteryThreshold);
                // Code 100000 is the success value and moves the flow on to the parameter request.
                // Any other code ends the upgrade.
                if (errorCode == 100000) {
                    getOtaParameters();
                } else {
                    mOtaCallback.onUpgradeFailed(errorCode,
                        batteryThreshold != -1 ? String.valueOf(batteryThreshold) : "");
                }
            } catch (RemoteException exception) {
                LogUtil.w(TAG, () -> "handleQueryIfAllowUpgrade exception, message = " + exception.getMessage());
            }
        });
    }

    private void handleErrorCode(byte[] data) {
        try {
            // Only the first code is acted on. An empty array is logged and ignored.
            int[] errorCodes = OtaCommandPackageManager.getInstance().getErrorCode(data);
            if (errorCodes.length == 0) {
                LogUtil.w(TAG, () -> "handleErrorCode, errorCodes length is 0");
                return;
            }
            int errorCode = errorCodes[0];
            // A success code arriving on this path is not forwarded.
            if (errorCode != 100000) {
                mOtaCallback.onUpgradeFailed(errorCode, OtaUtil.getErrorCodeInfo(errorCode));
            }
        } catch (RemoteException exception) {
            LogUtil.w(TAG, () -> "handleErrorCode exception, message = " + exception.getMessage());
        }
    }

    private void getOtaParameters() {
        LogUtil.i(TAG, () -> "enter getOtaParameters");
        VRDeviceCommand deviceCommand = new VRDeviceCommand();
        deviceCommand.setIdentify(mIdentify);
        deviceCommand.setServiceId(9);
        deviceCommand.setCommandId(2);
        // The payload is just the service and command bytes, with no fields.
        String cmd = HexUtil.convertIntToHex(9)
            + HexUtil.convertIntToHex(2);
        deviceCommand.setDataContent(HexUtil.convertHexToByteArray(cmd));
        deviceCommand.setDataLength(HexUtil.convertHexToByteArray(cmd).length);
        if (mService != null) {
            try {
                mService.sendBTDeviceData(deviceCommand);
            } catch (RemoteException exception) {
                LogUtil.w(TAG, () -> "getOtaParameters, RemoteException");
                notifySendFailed();
            }
        }
    }

    private void handleGetOtaParameters(byte[] data) {
        // If parsing gives no parameters, the file transfer never starts.
        Optional<DataOtaParameters> dataOtaParameters = OtaCommandPackageManager.getInstance().getOtaParameters(data);
        dataOtaParameters.ifPresent(parameters -> {
            try {
                if (mService != null) {
                    // The parsed parameters reach the service as JSON, together with the file,
                    // version and mode stored by transferOtaFile and the caller's callback.
                    mService.sendOTAFileData(mIdentify, mOtaFilePath, mOtaVersion, new Gson().toJson(parameters),
                        mUpgradeMode, mOtaCallback);
                }
                LogUtil.i(TAG, () -> "handleGetOtaParameters, notify device to start upgrade");
                // This runs after the transfer call returns. It is skipped when that call throws,
                // because the exception jumps to the catch.
                notifyDeviceStartUpgrade();
            } catch (RemoteException exception) {
                LogUtil.w(TAG, () -> "handleGetOtaParameters exception, message = " + exception.getMessage());
            }
        });
    }

    private void notifyDeviceStartUpgrade() {
        LogUtil.i(TAG, () -> "enter notifyDeviceStartUpgrade");
        // Service 9 and command 9 are followed by three bytes, each set to 1.
        String otaStatus = HexUtil.convertIntToHex(9)
            + HexUtil.convertIntToHex(9)
            + HexUtil.convertIntToHex(1)
            + HexUtil.convertIntToHex(1)
            + HexUtil.convertIntToHex(1);
        LogUtil.i(TAG, () -> "otaStatus = " + otaStatus);
        VRDeviceCommand deviceCommand = new VRDeviceCommand();
        deviceCommand.setIdentify(mIdentify);
        deviceCommand.setServiceId(9);
        deviceCommand.setCommandId(9);
        deviceCommand.setDataContent(HexUtil.convertHexToByteArray(otaStatus));
        deviceCommand.setDataLength(HexUtil.convertHexToByteArray(otaStatus).length);
        if (mService != null) {
            try {
                mService.sendBTDeviceData(deviceCommand);
            } catch (RemoteException exception) {
                // Unlike the other sends, a failure here is only logged and not reported to the
                // callback.
                LogUtil.w(TAG, () -> "notifyDeviceStartUpgrade, RemoteException");
            }
        }
    }

    /**
     * Shared failure report for send errors in the query and parameter requests.
     */
    private void notifySendFailed() {
        try {
            mOtaCallback.onUpgradeFailed(109001, "bluetooth data invalid");
        } catch (RemoteException e) {
            LogUtil.w(TAG, () -> "callback.onUpgradeFailed RemoteException");
        }
    }

    /**
     * 蓝牙数据回调
     *
     * @param errorCode errorCode
     * @param dataObject data
     */
    public void setDeviceData(int errorCode, Object dataObject) {
        // Null data is dropped here; data that is not a byte array, or shorter than two bytes, is
        // rejected inside the response callback.
        if (dataObject != null) {
            mOtaResponseCallback.onResponse(errorCode, dataObject);
        }
    }
}
