/*
 * Builds the command objects for the handshake exchange with a device and parses the device's
 * version reply. buildBondStatusCommand reads the phone-side address through the connection
 * service kept in sWearConnectService, falling back to an all-F address. It then passes the
 * address to buildHandshakeCommand, which packs the last five characters as a TLV payload. All
 * content is assembled as hex text with HexUtils and turned into bytes only at the end.
 * setWearConnectService must have been called before getDeviceMacAddress can return anything but
 * an empty string.
 */
package app.util;

import android.os.RemoteException;
import android.text.TextUtils;

import app.common.tlv.TlvItem;
import app.scan.BluetoothDeviceManager;

import com.huawei.iconnect.IWearConnectService;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import java.util.List;

/**
 * 握手工具类
 *
 */
public class HandshakeUtil {
    public static final String TAG = LogUtil.buildTag("HandshakeUtil");

    /**
     * Fixed payload of the confirm command; buildConfirmCommand hands this same array instance to
     * setDataContent without copying it here.
     */
    public static final byte[] HANDSHAKE_DATA = new byte[] {1, 7, 7, 0};

    /**
     * Shared static connection, null until setWearConnectService stores one; that setter cannot
     * reset it to null.
     */
    public static IWearConnectService sWearConnectService = null;

    /**
     * 构建携带设备MAC地址后5位的命令
     *
     * @param deviceMacAddress 指定设备macAddress
     * @return 命令的结构体对象
     */
    public static VRDeviceCommand buildHandshakeCommand(String deviceMacAddress) {
        // deviceMacAddress must be non-null because its length is read unchecked;
        // buildBondStatusCommand ensures this by substituting the fallback for a null or empty
        // address.
        VRDeviceCommand deviceCommand = new VRDeviceCommand();
        // 业务编码
        deviceCommand.setServiceId(1);
        // 功能编码
        deviceCommand.setCommandId(15);

        // 内容采用TLV格式
        // TLV头部
        String devDiagTlvHeader = HexUtils.intToHex(1) + HexUtils.intToHex(15);
        // 标识
        String devDiagLabel = HexUtils.intToHex(7);
        // 取MAC地址的后5位
        String phoneBluetoothMacAddr =
            deviceMacAddress.length() < 5 ? "" : deviceMacAddress.substring(deviceMacAddress.length() - 5, deviceMacAddress.length());
        // 信息长度
        String devDiagLength = HexUtils.intToHex(phoneBluetoothMacAddr.length());
        // The suffix becomes its UTF-8 bytes in hex, so five ASCII characters give ten digits and
        // a 9-byte payload: two header bytes, tag 7, length 5 and five value bytes. A shorter
        // address gives length 0 and 4 bytes.
        String devDiagValue = HexUtils.stringToHex(phoneBluetoothMacAddr);
        String devDiagContent = devDiagLabel + devDiagLength + devDiagValue;
        String devDiagAllInfo = devDiagTlvHeader + devDiagContent;

        // 命令内容
        byte[] devDiagCommand = HexUtils.hexToBytes(devDiagAllInfo);
        // The length is taken from the decoded array, so it counts bytes rather than hex digits.
        deviceCommand.setDataLength(devDiagCommand.length);
        deviceCommand.setDataContent(devDiagCommand);

        // 默认值
        deviceCommand.setDevicePriority(1);
        deviceCommand.setNeedAck(false);
        return deviceCommand;
    }

    /**
     * 构建查询设备配对状态命令.握手命令功能编号
     *
     * @return 查询设备连接状态的动作命令内容
     */
    public static VRDeviceCommand buildBondStatusCommand() {
        String deviceMacAddress = getDeviceMacAddress();
        if (TextUtils.isEmpty(deviceMacAddress)) {
            LogUtil.warn(TAG, () -> "getDeviceBondStatus, deviceMacAddress is empty");
            // The fallback keeps the command buildable when no address is known; its last five
            // characters are sent just like a real address.
            deviceMacAddress = "FF:FF:FF:FF:FF:FF";
        } else {
            // Only the shortened form from getLastFourChars reaches the log.
            String maskedMacAddress = BluetoothDeviceManager.getInstance().getLastFourChars(deviceMacAddress);
            LogUtil.info(TAG, () -> "getDeviceBondStatus, deviceMacAddress = " + maskedMacAddress);
        }
        return buildHandshakeCommand(deviceMacAddress);
    }

    /**
     * 获取IConnect中已连接设备的MAC地址
     *
     * @return 设备的蓝牙MAC地址
     */
    public static String getDeviceMacAddress() {
        // When the install check in StringUtils fails, no remote call is attempted.
        if (!StringUtils.isIConnectInstalled()) {
            return "";
        }
        if (sWearConnectService == null) {
            LogUtil.warn(TAG, () -> "sWearConnectService is null");
            return "";
        }
        String deviceMacAddress = "";
        try {
            // On RemoteException the address stays empty; a null result from the service is
            // returned as-is, and buildBondStatusCommand treats it as empty.
            deviceMacAddress = sWearConnectService.getHuaweiPhoneIndex();
        } catch (RemoteException exception) {
            LogUtil.warn(TAG, () -> "catch RemoteException, message = " + exception.getMessage());
        } finally {
            // Runs on both the normal and the exception path, so every lookup is logged.
            String maskedMacAddress = BluetoothDeviceManager.getInstance().getLastFourChars(deviceMacAddress);
            LogUtil.info(TAG, () -> "deviceMacAddress = " + maskedMacAddress);
        }
        return deviceMacAddress;
    }

    /**
     * 构建连接确认命令.
     *
     * @return 连接确认的动作命令内容
     */
    public static VRDeviceCommand buildConfirmCommand() {
        // Shares service id 1 with the handshake command but uses command id 7 and a fixed payload
        // instead of address-derived TLV content.
        VRDeviceCommand confirmCommand = new VRDeviceCommand();
        byte[] handshakeData = HANDSHAKE_DATA;
        confirmCommand.setDataLength(handshakeData.length);
        confirmCommand.setDataContent(handshakeData);

        confirmCommand.setDevicePriority(1);
        confirmCommand.setNeedAck(false);
        confirmCommand.setServiceId(1);
        confirmCommand.setCommandId(7);
        return confirmCommand;
    }

    /**
     * 构建设备命令字头部
     *
     * @param serviceId 业务编码
     * @param commandId 功能编码
     * @return 设备命令字
     */
    public static String buildCommandHeader(int serviceId, int commandId) {
        // Fixed 6-byte identifier segment: two single-byte values, then a 4-byte big-endian value
        // from longToHex.
        String deviceId = HexUtils.intToHex(127)
            + HexUtils.intToHex(4)
            + HexUtils.longToHex(100009L, 32);
        // For example, serviceId 1 and commandId 15 give "010f" followed by the 12 digits above, 8
        // bytes in all; ids over 255 widen their part, since intToHex pads only to an even length.
        return HexUtils.intToHex(serviceId) + HexUtils.intToHex(commandId) + deviceId;
    }

    /**
     * 解析获取的设备版本信息.
     *
     * @param dataContent 设备返回的查询结果数据
     * @return 设备版本信息
     */
    public static String resolveDeviceVersionInfo(byte[] dataContent) {
        if (dataContent == null || dataContent.length == 0) {
            LogUtil.warn(TAG, () -> "resolveDeviceVersionInfo, dataContent is incorrect");
            return "";
        }

        // 将返回数据转换为16进制字符串数据，并去掉TLV头部之后解析TLV
        String dataContentStringInfo = HexUtils.bytesToHex(dataContent);
        if (TextUtils.isEmpty(dataContentStringInfo)) {
            LogUtil.warn(TAG, () -> "resolveDeviceVersionInfo, dataContentStringInfo is empty");
            return "";
        }
        // Dropping 4 hex digits skips the two-byte TLV header that precedes the items.
        int dataContentConstants = 4;
        String info = dataContentStringInfo.substring(dataContentConstants);

        // 获取TLV数据列表
        List<TlvItem> resultList = TlvParser.buildTlvList(info).getItems();
        if (resultList.isEmpty()) {
            LogUtil.warn(TAG, () -> "resolveDeviceVersionInfo, tlvList is empty");
            return "";
        }

        // 获取TLV中的设备版本信息即可
        String originTlvHeader = "";
        for (TlvItem tlvResult : resultList) {
            if (tlvResult == null) {
                continue;
            }
            // Tags are compared numerically, so "07" and "7" both match; when several items carry
            // tag 7, the last non-null value wins.
            if (StringUtils.isHexString(tlvResult.getTag())
                && Integer.parseInt(tlvResult.getTag(), 16) == 7) {
                String lengthValueHex = tlvResult.getValue();
                if (lengthValueHex != null) {
                    originTlvHeader = lengthValueHex;
                }
            }
        }

        // 将返回的数据从16进制字符串数据转回字符串
        if (!TextUtils.isEmpty(originTlvHeader)) {
            // The value is decoded as UTF-8 text; if no tag-7 item was found, the empty string is
            // returned unchanged.
            originTlvHeader = HexUtils.hexToString(originTlvHeader);
        }
        return originTlvHeader;
    }

    /**
     * 设置连接对象
     *
     * @param connectService IConnectService
     */
    public static void setWearConnectService(IWearConnectService connectService) {
        // A null service is ignored, so any service already stored is kept.
        if (connectService == null) {
            LogUtil.warn(TAG, () -> "setIconnectService, connectService is null");
            return;
        }
        sWearConnectService = connectService;
    }
}
