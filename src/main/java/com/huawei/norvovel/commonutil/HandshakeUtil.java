/*
 * Builds handshake commands for the VR device and parses its replies, all through hex strings
 * produced by HexUtil. The version query is a fixed four-byte payload. Its reply is turned into
 * hex, stripped of its first two bytes, split into TLV items, and the tag 7 value is decoded as
 * UTF-8 text. The bond-status command carries the last five characters of the phone's Bluetooth
 * address. That address comes from secure settings or from a remote connect service, which must
 * first be registered through setIconnectService.
 */
package com.huawei.norvovel.commonutil;

import android.content.ContentResolver;
import android.content.Context;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.huawei.iconnect.IWearConnectService;
import com.huawei.norvovel.application.NorvoVelApplication;
import app.common.tlv.TlvItem;
import com.huawei.norvovel.datatype.TlvFather;
import com.huawei.norvovel.datatype.VRDeviceCommand;
import com.huawei.norvovel.devicemanager.VrDeviceManager;

import java.util.List;

/**
 * Handshake util
 *
 */
public class HandshakeUtil {
    private static final String TAG = LogUtil.generateTag(HandshakeUtil.class.getSimpleName());

    /**
     * Fixed payload of 4 bytes; getDeviceVersionInfo uses its length as the data length.
     */
    private static final byte[] COMMAND_GET_DEVICE_VERSION_INFO = new byte[]{
            1, 7, 7, 0
    };

    private static IWearConnectService sWearConnectService = null;

    /**
     * Package timeout response information
     *
     * @param serviceId serviceId
     * @param commandId commandId
     * @return response information
     */
    public static String packageTimeOutResponseInfo(int serviceId, int commandId) {
        // Worked value: "7f" + "04" + "000186a9" (100009 as four big-endian bytes) gives
        // "7f04000186a9"; with serviceId 1 and commandId 15 the result is "010f7f04000186a9". Ids
        // of 256 or more produce more than two hex digits each.
        String errorCodeValue = HexUtil.convertIntToHex(127) + HexUtil.convertIntToHex(4)
                + HexUtil.convertIntToUintHex(100009L, 32);
        return HexUtil.convertIntToHex(serviceId) + HexUtil.convertIntToHex(commandId) + errorCodeValue;
    }

    /**
     * Get device version information
     *
     * @return VR device command
     */
    public static VRDeviceCommand getDeviceVersionInfo() {
        VRDeviceCommand deviceCommand = new VRDeviceCommand();
        deviceCommand.setDataLength(COMMAND_GET_DEVICE_VERSION_INFO.length);
        deviceCommand.setDataContent(COMMAND_GET_DEVICE_VERSION_INFO);
        deviceCommand.setDevicePriority(1);
        deviceCommand.setNeedAck(false);
        deviceCommand.setServiceId(1);
        deviceCommand.setCommandId(7);
        return deviceCommand;
    }

    /**
     * Resolve device version information
     *
     * @param dataContent data content
     * @return device version information
     */
    public static String resolveDeviceVersionInfo(byte[] dataContent) {
        String versionInfo = "";
        if (dataContent == null || dataContent.length == 0) {
            LogUtil.w(TAG, () -> "resolveDeviceVersionInfo, dataContent is incorrect");
            return versionInfo;
        }

        // Upper-case hex, two characters per byte.
        String dataContentStringInfo = HexUtil.convertByteArrayToHex(dataContent);
        if (TextUtils.isEmpty(dataContentStringInfo)) {
            LogUtil.w(TAG, () -> "resolveDeviceVersionInfo, dataContentStringInfo is empty");
            return versionInfo;
        }

        // Skips the first 4 hex characters, the two leading bytes of the reply, and parses the
        // rest as TLV items.
        String tlvStringInfo = dataContentStringInfo.substring(4, dataContentStringInfo.length());
        TlvFather tlvFather = TlvUtil.buildTlvList(tlvStringInfo);
        List<TlvItem> tlvList = tlvFather.getTlvList();
        if (tlvList.isEmpty()) {
            LogUtil.w(TAG, () -> "resolveDeviceVersionInfo, tlvList is empty");
            return versionInfo;
        }
        // No break, so if several items carry tag 7 the last one wins; tags that are not valid hex
        // are skipped.
        for (TlvItem tlv : tlvList) {
            if (tlv != null && CommonUtil.tryParseStringToHexInteger(tlv.getTag())
                    && Integer.parseInt(tlv.getTag(), 16) == 7 && tlv.getValue() != null) {
                versionInfo = tlv.getValue();
            }
        }

        // version is organized in hex of ASCII, it need to be translated to String now.
        if (!TextUtils.isEmpty(versionInfo)) {
            // The value is hex pairs of UTF-8 bytes; for example "4142" becomes "AB".
            versionInfo = HexUtil.convertHexToString(versionInfo);
        }
        return versionInfo;
    }

    /**
     * Get device bond status
     *
     * @return device bond status
     */
    public static VRDeviceCommand getDeviceBondStatus() {
        String deviceMacAddress = getDeviceMacAddress();
        if (TextUtils.isEmpty(deviceMacAddress)) {
            LogUtil.w(TAG, () -> "getDeviceBondStatus, deviceMacAddress is empty");
            // When no address is available, a fixed placeholder is sent in its place.
            deviceMacAddress = "FF:FF:FF:FF:FF:FF";
        } else {
            String maskVersion = VrDeviceManager.getInstance().maskIdentify(deviceMacAddress);
            LogUtil.i(TAG, () -> "getDeviceBondStatus, deviceMacAddress = " + maskVersion);
        }
        return composeDeviceBondCommand(deviceMacAddress);
    }

    private static String getDeviceMacAddress() {
        String deviceMacAddress = "";
        // If the app check fails, neither source is tried and the empty string is returned, which
        // triggers the placeholder.
        if (CommonUtil.checkIfIconnectAppInstalled()) {
            if (!CommonUtil.checkIfIconnectActionExist()) {
                LogUtil.w(TAG, () -> "IConnect action do not exist, so start to get by settings");
                Context context = NorvoVelApplication.getAppContext();
                if (context == null) {
                    LogUtil.w(TAG, () -> "getDeviceMacAddress, context is null");
                    return deviceMacAddress;
                }
                ContentResolver resolver = context.getContentResolver();
                if (resolver == null) {
                    LogUtil.w(TAG, () -> "getDeviceMacAddress, resolver is null");
                    return deviceMacAddress;
                }
                // A null result here is also caught by the isEmpty check in getDeviceBondStatus.
                deviceMacAddress = Settings.Secure.getString(resolver, "bluetooth_address");
            } else {
                if (sWearConnectService == null) {
                    LogUtil.w(TAG, () -> "sWearConnectService is null");
                    return deviceMacAddress;
                }
                try {
                    // On RemoteException the address stays empty; the finally block logs only a
                    // masked form in either case.
                    deviceMacAddress = sWearConnectService.getHuaweiPhoneIndex();
                } catch (RemoteException e) {
                    LogUtil.w(TAG, () -> "catch RemoteException, message = " + e.getMessage());
                } finally {
                    String maskVersion = VrDeviceManager.getInstance().maskIdentify(deviceMacAddress);
                    LogUtil.i(TAG, () -> "deviceMacAddress = " + maskVersion);
                }
            }
        }
        return deviceMacAddress;
    }

    private static VRDeviceCommand composeDeviceBondCommand(String deviceMacAddress) {
        VRDeviceCommand deviceCommand = new VRDeviceCommand();
        deviceCommand.setServiceId(1);
        deviceCommand.setCommandId(15);
        String serviceId = HexUtil.convertIntToHex(1);
        String commandId = HexUtil.convertIntToHex(15);
        // Only the last five characters are sent; shorter inputs send an empty value. The
        // placeholder "FF:FF:FF:FF:FF:FF" becomes "FF:FF".
        int macLength = deviceMacAddress.length();
        String endMacAddress = "";
        if (macLength >= 5) {
            endMacAddress = deviceMacAddress.substring(macLength - 5, macLength);
        }
        // TLV item of tag 07, then the length in characters, then the UTF-8 hex. "FF:FF" gives
        // "07" + "05" + "46463A4646", so the full command "010f070546463A4646" is 9 bytes.
        String byteMacAddress = HexUtil.convertIntToHex(7)
                + HexUtil.convertIntToHex(endMacAddress.length()) + HexUtil.convertStringToHex(endMacAddress);
        String commandHex = serviceId + commandId + byteMacAddress;
        byte[] dataContent = HexUtil.convertHexToByteArray(commandHex);
        deviceCommand.setDataLength(dataContent.length);
        deviceCommand.setDataContent(dataContent);
        deviceCommand.setDevicePriority(1);
        deviceCommand.setNeedAck(false);
        return deviceCommand;
    }

    /**
     * Set iconnect service which is used to get mac address by IPC
     *
     * @param connectService iconnect service
     */
    public static void setIconnectService(IWearConnectService connectService) {
        // A null service is ignored and any service registered earlier is kept.
        if (connectService == null) {
            LogUtil.w(TAG, () -> "setIconnectService, connectService is null");
            return;
        }
        sWearConnectService = connectService;
    }
}
