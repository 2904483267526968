package device.ota;

import android.os.RemoteException;
import android.text.TextUtils;

import app.common.tlv.Indexed;
import app.device.callback.ResultCallback;
import app.util.HexUtils;
import app.util.LogUtil;
import app.util.OtaCommandPackageManager;
import app.util.OtaUtil;
import app.vr.OtaResultCallback;
import app.vr.NorvoVelService;

import com.huawei.norvovel.datatype.DataOtaParameters;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the OTA handshake: the allow query (service 9, command 1), then on a 100000 reply the
 * parameter request (9, 2), then on the parameter reply startPairing and the start notice (9, 9).
 */
public class OtaManager {
    public static final String TAG = LogUtil.buildTag("OtaManager");
    public int updateMode;
    public String filePath;
    public String version;
    public OtaResultCallback callback = null;
    public String deviceIdentify = "";
    public ResultCallback responseCallback = new ResultCallback() {
        @Override
        public void onResult(int resultCode, Object resultData) {
            if (!(resultData instanceof byte[])) {
                LogUtil.warn(TAG, () -> "mOtaResponseCallback onResponse, dataObject is invalid");
                return;
            }
            byte[] dataObject = (byte[]) resultData;
            // At least two bytes are needed because byte 1 is read for the dispatch.
            if (dataObject.length < 2) {
                LogUtil.warn(TAG, () -> "mOtaResponseCallback onResponse, data length invalid");
                return;
            }
            // The second byte selects the handler: 1 is the allow-upgrade reply, 2 the OTA
            // parameters and 127 an error report. Any other value is ignored.
            switch (dataObject[1]) {
                case 1:
                    handleAllowUpgradeData(dataObject);
                    break;
                case 2:
                    handleOtaParameterData(dataObject);
                    break;
                case 127:
                    handleErrorCode(dataObject);
                default:
                    break;
            }
        }
    };
    public NorvoVelService deviceService;

    public OtaManager(NorvoVelService deviceService, String identify) {
        this.deviceService = deviceService;
        deviceIdentify = identify;
    }

    /**
     * dispatch response data from device
     *
     * @param status   operation result code
     * @param response response data
     */
    public void onDeviceResponse(int status, Object response) {
        // Null responses are dropped here; non-byte[] data is filtered in responseCallback.
        if (response == null) {
            return;
        }
        responseCallback.onResult(status, response);
    }

    /**
     * Start the ota upgrade
     *
     * @param version     the whole firmware version need to upgrade
     * @param updateMode  upgrade mode sent to the device
     * @param fileAddress upgrade bin file address
     * @param callback    the callback for ota result
     */
    public void transferOtaFile(String version, int updateMode, String fileAddress, OtaResultCallback callback) {
        // An empty version or address is reported with 109001 only when a callback exists;
        // otherwise the call just returns.
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(fileAddress)) {
            LogUtil.warn(TAG, () -> "transferOtaFile, version or filePath is empty");
            if (callback != null) {
                try {
                    callback.onOtaFinished(109001, "bluetooth data invalid");
                } catch (RemoteException error) {
                    LogUtil.warn(TAG, () -> "callback.onUpgradeFailed RemoteException");
                }
            }
            return;
        }

        // A null callback stops here, because every later step reports through it.
        if (callback == null) {
            LogUtil.warn(TAG, () -> "callback is null");
            return;
        }

        // These fields are read later by handleOtaParameters when the device's parameter reply
        // arrives, so they must be set before the query goes out.
        filePath = fileAddress;
        this.version = version;
        this.callback = callback;
        this.updateMode = updateMode;
        checkIfDeviceSupportUpgrade(version, updateMode, fileAddress, callback);
    }

    /**
     * check if device support upgrade or not
     *
     * @param version     the whole firmware version need to upgrade
     * @param updateMode  upgrade mode sent to the device
     * @param fileAddress bin file full address
     * @param callback    ota result callback
     */
    public final void checkIfDeviceSupportUpgrade(String version, int updateMode, String fileAddress,
                                                  OtaResultCallback callback) {
        LogUtil.info(TAG, () -> "enter checkIfDeviceSupportUpgrade, updateMode = " + updateMode);
        try {
            if (TextUtils.isEmpty(fileAddress)) {
                LogUtil.warn(TAG, () -> "filePath is empty");
                // Every failure path reports 104003. A RemoteException from the callback is only
                // logged and nothing else is reported.
                callback.onOtaFinished(104003, "upgrade file not exist");
                return;
            }

            File file = new File(fileAddress);
            if (!file.exists()) {
                LogUtil.warn(TAG, () -> "upgrade file not exist");
                callback.onOtaFinished(104003, "upgrade file not exist");
                return;
            }

            long componentSize = OtaUtil.getComponentSize(fileAddress);
            // The long size is narrowed to int for both the log and the query.
            LogUtil.info(TAG, () -> "componentSize = " + (int) componentSize);
            queryOtaAllow(version, (int) componentSize, updateMode);
        } catch (RemoteException error) {
            LogUtil.warn(TAG, () -> "checkIfDeviceSupportUpgrade, RemoteException");
        }
    }

    /**
     * query if ota upgrade allow or not
     *
     * @param version      the whole firmware version need to upgrade
     * @param componentSize ota upgrade bin file size
     * @param updateMode   upgrade mode sent to the device
     */
    public final void queryOtaAllow(String version, int componentSize, int updateMode) {
        // VersionValue is converted to hexString
        String versionValueHex = HexUtils.stringToHex(version);
        // Version TLV: tag 1, then the length in bytes, which is two hex characters per byte. A
        // 6-character hex value gives a length of 3.
        String hexVersionLen = HexUtils.intToHex(1)
            + HexUtils.intToHex(versionValueHex.length() / 2)
            + versionValueHex;
        // OtaInfoLen is converted to hexString
        String hexOtaInfoLen = HexUtils.intToHex(componentSize);
        // file size TLV: tag, length, value
        String hexOtaInfoTlv = HexUtils.intToHex(2)
            + HexUtils.intToHex(hexOtaInfoLen.length() / 2)
            + hexOtaInfoLen;
        // updateModeTLV
        String hexUpdateModeTlv = HexUtils.intToHex(3)
            + HexUtils.intToHex(1) + HexUtils.intToHex(updateMode);
        // command is service id, command id and the three TLVs
        String commandHex = HexUtils.intToHex(9)
            + HexUtils.intToHex(1)
            + hexVersionLen + hexOtaInfoTlv + hexUpdateModeTlv;
        LogUtil.info(TAG, () -> "queryOtaAllow, commandHex = " + commandHex);
        VRDeviceCommand command = new VRDeviceCommand();
        command.setIdentify(deviceIdentify);
        command.setServiceId(9);
        command.setCommandId(1);
        command.setDataContent(HexUtils.hexToBytes(commandHex));
        // The data length must equal the byte count of the content, so both are derived from the
        // same hex string.
        command.setDataLength(HexUtils.hexToBytes(commandHex).length);
        try {
            if (deviceService != null) {
                deviceService.sendCommand(command);
            }
        } catch (RemoteException error) {
            LogUtil.warn(TAG, () -> "queryOtaAllow, RemoteException");
            reportSendFailed("query ota allow failed");
        }
    }

    /**
     * device response from ota query
     *
     * @param dataObject response data
     */
    public final void handleAllowUpgradeData(byte[] dataObject) {
        OtaCommandPackageManager.getInstance().parseUpgradeQueryOptional(dataObject).ifPresent(data -> handleQueryIfAllowUpgrade(data));
    }

    /**
     * handle the data of ota command
     *
     * @param data device response data of ota command
     */
    public final void handleErrorCode(byte[] data) {
        try {
            int[] errorCodes = OtaCommandPackageManager.getInstance().parseErrorCodes(data);
            if (errorCodes.length == 0) {
                LogUtil.warn(TAG, () -> "handleErrorCode, errorCodes length is 0");
                return;
            }
            // 100000 is not reported as a failure
            if (errorCodes[0] != 100000) {
                callback.onOtaFinished(errorCodes[0], OtaUtil.getErrorCodeInfo(errorCodes[0]));
            }
        } catch (RemoteException error) {
            LogUtil.warn(TAG, () -> "handleErrorCode exception, message = " + error.getMessage());
        }
    }

    /**
     * device response from ota query
     *
     * @param data response data for query allow ota or not
     */
    private void handleQueryIfAllowUpgrade(Indexed data) {
        try {
            // The count carries the device error code and the index carries the battery threshold.
            int errorCode = data.getCount();
            int batteryThreshold = data.getIndex();
            LogUtil.info(TAG, () -> "errorCode = " + errorCode + ", batteryThreshold = " + batteryThreshold);
            // 100000 means the upgrade is allowed and moves on to the parameter request. Any other
            // code ends the flow, with the threshold as the message, or an empty message when it
            // is -1.
            if (errorCode == 100000) {
                getOtaParameters();
            } else {
                callback.onOtaFinished(errorCode, batteryThreshold != -1 ? String.valueOf(
                    batteryThreshold) : "");
            }
        } catch (RemoteException error) {
            LogUtil.warn(TAG, () -> "handleQueryIfAllowUpgrade exception, message = " + error.getMessage());
        }
    }

    /**
     * Notify device start ota upgrade
     */
    public final void notifyDeviceStartUpgrade() {
        LogUtil.info(TAG, () -> "enter notifyDeviceStartUpgrade");
        // Payload is service 9, command 9, then a TLV with tag 1, length 1 and value 1.
        String otaStatus = HexUtils.intToHex(9)
            + HexUtils.intToHex(9)
            + HexUtils.intToHex(1) + HexUtils.intToHex(1)
            + HexUtils.intToHex(1);

        LogUtil.info(TAG, () -> "otaStatus = " + otaStatus);
        VRDeviceCommand command = new VRDeviceCommand();
        command.setIdentify(deviceIdentify);
        command.setServiceId(9);
        command.setCommandId(9);
        command.setDataContent(HexUtils.hexToBytes(otaStatus));
        command.setDataLength(HexUtils.hexToBytes(otaStatus).length);
        try {
            if (deviceService != null) {
                deviceService.sendCommand(command);
            }
        } catch (RemoteException error) {
            LogUtil.warn(TAG, () -> "notifyDeviceStartUpgrade, RemoteException");
        }
    }

    /**
     * Start Upgrading the package
     *
     * @param dataObject device response data
     */
    public final void handleOtaParameterData(byte[] dataObject) {
        OtaCommandPackageManager.getInstance().parseOtaParametersOptional(dataObject)
            .ifPresent(otaParameter -> handleOtaParameters(otaParameter));
    }

    /**
     * StartUpgradingthePackage
     *
     * @param otaParameter ota parameters reported by the device
     */
    private void handleOtaParameters(DataOtaParameters otaParameter) {
        try {
            if (deviceService != null) {
                // The transfer is started before the device is told to begin. The start notice is
                // sent even when deviceService is null.
                deviceService.startPairing(deviceIdentify, filePath, version,
                    convertToOtaParameters(otaParameter), updateMode, callback);
            }
            LogUtil.info(TAG, () -> "handleGetOtaParameters, notify device to start upgrade");
            notifyDeviceStartUpgrade();
        } catch (RemoteException error) {
            LogUtil.warn(TAG, () -> "handleGetOtaParameters exception, message = " + error.getMessage());
            reportSendFailed("start ota transfer failed");
        }
    }

    /**
     * convert DataOtaParameters to OtaParameters
     *
     * @param otaParameters ota parameters from device, type is DataOtaParameters
     * @return device common ota parameters, type is String
     */
    public final String convertToOtaParameters(DataOtaParameters otaParameters) {
        // Keys use the m-prefixed names expected by the receiver of this JSON. On JSONException an
        // empty string is returned instead.
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("mWaitTimeout", otaParameters.getWaitTimeout());
            parameters.put("mDeviceRestartTimeout", otaParameters.getDeviceRestartTimeout());
            parameters.put("mOtaUnitSize", otaParameters.getOtaUnitSize());
            parameters.put("mAckEnableState", otaParameters.getAckEnable());
            parameters.put("mOtaInterval", otaParameters.getOtaInterval());
            return parameters.toString();
        } catch (JSONException error) {
            LogUtil.warn(TAG, () -> "convertToOtaParameters exception, msg = " + error.getMessage());
        }
        return "";
    }

    /**
     * Start Upgrading the package
     */
    public final void getOtaParameters() {
        LogUtil.info(TAG, () -> "enter getOtaParameters");
        VRDeviceCommand command = new VRDeviceCommand();
        command.setIdentify(deviceIdentify);
        command.setServiceId(9);
        command.setCommandId(2);
        // This request carries only the service and command ids, with no TLVs.
        String hexString = HexUtils.intToHex(9)
            + HexUtils.intToHex(2);
        command.setDataContent(HexUtils.hexToBytes(hexString));
        command.setDataLength(HexUtils.hexToBytes(hexString).length);
        try {
            if (deviceService != null) {
                deviceService.sendCommand(command);
            }
        } catch (RemoteException error) {
            LogUtil.warn(TAG, () -> "getOtaParameters, RemoteException");
            reportSendFailed("get ota parameters failed");
        }
    }

    /**
     * Ends the upgrade with 104003 when a request could not be passed to the device service.
     *
     * @param message what failed
     */
    private void reportSendFailed(String message) {
        if (callback == null) {
            return;
        }
        try {
            callback.onOtaFinished(104003, message);
        } catch (RemoteException error) {
            LogUtil.warn(TAG, () -> "reportSendFailed, callback RemoteException");
        }
    }
}
