/*
 * Turns the bytes of device replies to OTA commands into typed results. Each parse method
 * hex-encodes the bytes, drops a fixed header of hex characters (4, or 6 for error codes) and has
 * TlvParser split the rest into TlvItems under a TreeNode. The matching build or read method then
 * walks those items, converts hex tags and values to numbers and fills its result by tag, skipping
 * tags it does not know. Single-value replies such as status and connect parameters use only the
 * first item and return -1 when it is missing or not hex. getInstance hands out one lazily created
 * shared instance.
 */
package app.util;

import android.text.TextUtils;

import app.common.tlv.Indexed;
import app.common.tlv.SampleWindow;
import app.common.tlv.Timestamp;
import app.common.tlv.TlvItem;
import app.common.tlv.TreeNode;

import com.huawei.norvovel.datatype.DataOtaParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Ota command package manager.
 */
public class OtaCommandPackageManager {
    public static final String tag = LogUtil.buildTag("OtaCommandPackageManager");
    /**
     * Set on the first getInstance call and reused after that.
     */
    public static OtaCommandPackageManager instance = null;

    /**
     * Get ota command package manager instance.
     */
    public static OtaCommandPackageManager getInstance() {
        // Every call takes the class lock, so concurrent first calls still create a single
        // instance.
        synchronized (OtaCommandPackageManager.class) {
            if (instance == null) {
                instance = new OtaCommandPackageManager();
            }
            return instance;
        }
    }

    /**
     * offset counts characters of the hex string from HexUtils.bytesToHex, not bytes. An offset
     * past the end of that string makes substring throw StringIndexOutOfBoundsException.
     */
    public final TreeNode parseTlvFather(byte[] dataByte, int offset) {
        String info = HexUtils.bytesToHex(dataByte);
        if (TextUtils.isEmpty(info)) {
            LogUtil.warn(tag, () -> "getTlvFather, info is empty");
            return new TreeNode();
        }
        return TlvParser.buildTlvList(info.substring(offset, info.length()));
    }

    /**
     * Slot 0 takes the type 0x7f value and slot 1 the type 0x13 value. An empty list gives an
     * empty array; otherwise the array always has these two slots, and a slot whose type is
     * absent stays 0. A repeated type overwrites the earlier value.
     */
    public final int[] buildErrorCodes(TreeNode tlvFather){
        // A null tlvFather is not checked here, so getItems throws NullPointerException.
        List<TlvItem> tlvList = tlvFather.getItems();
        int[] errorCode = tlvList.isEmpty() ? new int[0] : new int[2];
        for (TlvItem tlv : tlvList) {
            if (tlv == null) {
                continue;
            }
            String typeString = tlv.getTag();
            String valueString = tlv.getValue();
            if(StringUtils.isHexString(typeString) && StringUtils.isHexString(valueString)) {
                // Values are parsed as int, so nine or more significant hex digits, or eight with
                // a leading digit of 8 or above such as 80000000, make Integer.parseInt throw
                // NumberFormatException.
                int type = Integer.parseInt(typeString, 16);
                switch (type) {
                    case 0x7f: {
                        // Example: tag 7f with value 0a sets slot 0 to 10.
                        errorCode[0] = Integer.parseInt(valueString, 16);
                        break;
                    }
                    case 0x13: {
                        // Slot 1 holds the type 0x13 value.
                        if (errorCode.length > 1) {
                            errorCode[1] = Integer.parseInt(valueString, 16);
                        }
                        break;
                    }
                    default:
                        // do nothing
                        break;
                }
            }
        }
        return errorCode;
    }

    private TreeNode parseUpgradeQueryTlv(byte[] dataByte, byte[] info) {
        // Skips four hex characters of header before TLV parsing.
        return parseTlvFather(dataByte, 4);
    }

    public Optional<Indexed> parseUpgradeQueryOptional(byte[] dataByte) {
        // A null array gives an empty Optional; otherwise the Optional holds the Indexed built
        // from the parsed items.
        return Optional.ofNullable(dataByte)
                .map(d -> this.parseUpgradeQueryTlv(dataByte, d))
                .map(this::upgradeQueryFromTlv);
    }

    private Indexed upgradeQueryFromTlv(TreeNode treeNode) {
        return buildUpgradeQueryResult(treeNode);
    }

    /**
     * tlvFather must be non-null. Type 4 (battery threshold) sets the index and type 0x7f (error
     * code) sets the count. A repeated type overwrites the earlier value, and unknown types are
     * ignored.
     */
    public final Indexed buildUpgradeQueryResult(TreeNode tlvFather) {
        Indexed result = new Indexed();
        List<TlvItem> tlvList = tlvFather.getItems();
        // An empty list returns a fresh Indexed with its constructor defaults, the same as a reply
        // that carries no known tags.
        if (tlvList.isEmpty()) {
            LogUtil.warn(tag, () -> "queryIfAllowUpgrade, tlvList is empty");
            return result;
        }
        for (TlvItem tlv : tlvList) {
            if (tlv == null) {
                continue;
            }
            String tlvType = tlv.getTag();
            String tlvValue = tlv.getValue();
            if (StringUtils.isHexString(tlvType) && StringUtils.isHexString(tlvValue)) {
                int type = Integer.parseInt(tlvType, 16);
                switch (type) {
                    case 4: {
                        // Example: tag 04 with value 1e sets the index to 30.
                        result.setIndex(Integer.parseInt(tlvValue, 16));
                        break;
                    }
                    case 0x7f: {
                        result.setCount(Integer.parseInt(tlvValue, 16));
                        break;
                    }
                    default:
                        // do nothing
                        break;
                }
            }
        }
        return result;
    }


    private TreeNode parseDeviceDataTlv(byte[] dataByte) {
        return parseTlvFather(dataByte, 4);
    }

    public Optional<SampleWindow> parseDeviceDataOptional(byte[] dataByte) {
        // Null bytes give an empty Optional without reaching HexUtils.
        return Optional.ofNullable(dataByte)
                .map(this::parseDeviceDataTlv)
                .map(this::deviceDataFromTlv);
    }

    private SampleWindow deviceDataFromTlv(TreeNode treeNode) {
        return buildDeviceDataResult(treeNode);
    }

    /**
     * A null tlvFather is accepted here and returns an empty SampleWindow. Tags 1 and 2 set the
     * start and end times as long values, and tag 3 turns its value into a bit list through
     * hexToBitList.
     */
    public final SampleWindow buildDeviceDataResult(TreeNode tlvFather) {
        SampleWindow result = new SampleWindow();
        if (tlvFather == null) {
            LogUtil.warn(tag, () -> "reportDeviceData, tlvFather is null");
            return result;
        }
        List<TlvItem> tlvList = tlvFather.getItems();
        if (tlvList.size() == 0) {
            LogUtil.warn(tag, () -> "reportDeviceData, tlvList size == 0");
            return result;
        }

        for (TlvItem tlv : tlvList) {
            if (tlv == null) {
                continue;
            }
            final String tlvType = tlv.getTag();
            final String tlvValue = tlv.getValue();
            // Only the tag has to be hex at this point; each case checks its own value, so the tag
            // 3 bitmap reaches hexToBitList after only a null check.
            if (StringUtils.isHexString(tlvType) && tlvValue != null) {
                int type = Integer.parseInt(tlvType, 16);
                switch (type) {
                    case 1: {
                        if (StringUtils.isHexString(tlvValue)) {
                            // Parsed as a long, so values up to fifteen hex digits fit, and so do
                            // sixteen-digit values below 8000000000000000. For example, 0000000a
                            // gives 10.
                            result.setStartTime(Long.parseLong(tlvValue, 16));
                        }
                        break;
                    }
                    case 2: {
                        if (StringUtils.isHexString(tlvValue)) {
                            result.setEndTime(Long.parseLong(tlvValue, 16));
                        }
                        break;
                    }
                    case 3: {
                        // A later tag 3 replaces the whole list rather than adding to it.
                        result.setValues(hexToBitList(tlvValue));
                        break;
                    }
                    default:
                        // do nothing
                        break;
                }
            }
        }
        return result;
    }

    private TreeNode parseOtaPackageSizeTlv(byte[] dataByte) {
        return parseTlvFather(dataByte, 4);
    }

    public Optional<Timestamp> parseOtaPackageSizeOptional(byte[] dataByte) {
        return Optional.ofNullable(dataByte)
                .map(this::parseOtaPackageSizeTlv)
                .map(this::otaPackageSizeFromTlv);
    }

    private Timestamp otaPackageSizeFromTlv(TreeNode treeNode) {
        return buildOtaPackageSizeResult(treeNode);
    }

    /**
     * tlvFather must be non-null. Tag 1 goes to setTime and tag 2 to noteElapsed, both parsed from
     * hex as long, and a repeated tag calls its method again.
     */
    public final Timestamp buildOtaPackageSizeResult(TreeNode tlvFather) {
        Timestamp result = new Timestamp();
        List<TlvItem> tlvList = tlvFather.getItems();
        if (tlvList.size() == 0) {
            LogUtil.warn(tag, () -> "reportOtaPackageSize, tlvList size == 0");
            return result;
        }

        for (TlvItem tlv : tlvList) {
            if (tlv == null) {
                continue;
            }
            final String tlvType = tlv.getTag();
            final String tlvValue = tlv.getValue();
            if (StringUtils.isHexString(tlvType) && StringUtils.isHexString(tlvValue)) {
                int type = Integer.parseInt(tlvType, 16);
                switch (type) {
                    case 1: {
                        result.setTime(Long.parseLong(tlvValue, 16));
                        break;
                    }
                    case 2: {
                        result.noteElapsed(Long.parseLong(tlvValue, 16));
                        break;
                    }
                    default:
                        // do nothing
                        break;
                }
            }
        }
        return result;
    }

    public int parseOtaStatus(byte[] dataByte) {
        // Status replies use the same four-character header skip, and the TreeNode goes straight
        // to readOtaStatus.
        TreeNode tlvFather = parseTlvFather(dataByte, 4);
        return readOtaStatus(tlvFather);
    }

    /**
     * Reads only the first item and ignores its tag. It returns -1 for an empty list, a null first
     * item or a non-hex value; otherwise, for example, value 02 gives 2. A value too large for an
     * int makes Integer.parseInt throw.
     */
    public final int readOtaStatus(TreeNode tlvFather) {
        List<TlvItem> tlvList = tlvFather.getItems();
        if (tlvList.size() == 0) {
            LogUtil.warn(tag, () -> "reportOtaStatus, tlvList size == 0");
            return -1;
        }
        // one entry assured in the tlv list
        TlvItem tlv = tlvList.get(0);
        if (tlv == null) {
            LogUtil.warn(tag, () -> "reportOtaStatus, tlv is null");
            return -1;
        }
        final String tlvValue = tlv.getValue();
        if (!StringUtils.isHexString(tlvValue)) {
            return -1;
        }
        return Integer.parseInt(tlvValue, 16);
    }

    public Optional<DataOtaParameters> parseOtaParametersOptional(byte[] dataByte) {
        // Null input gives an empty Optional; the lambda passes the same array on as both
        // arguments.
        return Optional.ofNullable(dataByte)
                .map(d -> this.parseOtaParametersTlv(dataByte, d))
                .map(this::otaParametersFromTlv);
    }

    private TreeNode parseOtaParametersTlv(byte[] dataByte, byte[] info) {
        return parseTlvFather(dataByte, 4);
    }

    private DataOtaParameters otaParametersFromTlv(TreeNode treeNode) {
        return buildOtaParameters(treeNode);
    }

    /**
     * Accepts a null tlvFather. Tags 1 to 3 are parsed as int (wait timeout, restart timeout, unit
     * size) and tags 4 and 5 as long (interval, ack enable); any other tag is skipped.
     */
    public final DataOtaParameters buildOtaParameters(TreeNode tlvFather) {
        DataOtaParameters result = new DataOtaParameters();
        if (tlvFather == null) {
            LogUtil.warn(tag, () -> "getOtaParameters, tlvFather is null");
            return result;
        }
        List<TlvItem> tlvList = tlvFather.getItems();
        if (tlvList.size() == 0) {
            LogUtil.warn(tag, () -> "getOtaParameters, tlvList size == 0");
            return result;
        }

        for (TlvItem tlv : tlvList) {
            if (tlv == null) {
                continue;
            }
            final String tlvType = tlv.getTag();
            final String tlvValue = tlv.getValue();
            if (StringUtils.isHexString(tlvType) && StringUtils.isHexString(tlvValue)) {
                int type = Integer.parseInt(tlvType, 16);
                switch (type) {
                    case 1: {
                        result.setWaitTimeout(Integer.parseInt(tlvValue, 16));
                        break;
                    }
                    case 2: {
                        result.setDeviceRestartTimeout(Integer.parseInt(tlvValue, 16));
                        break;
                    }
                    case 3: {
                        result.setOtaUnitSize(Integer.parseInt(tlvValue, 16));
                        break;
                    }
                    case 4: {
                        result.setOtaInterval(Long.parseLong(tlvValue, 16));
                        break;
                    }
                    case 5: {
                        result.setAckEnable(Long.parseLong(tlvValue, 16));
                        break;
                    }
                    default:
                        // do nothing
                        break;
                }
            }
        }
        return result;
    }

    public int[] parseErrorCodes(byte[] dataByte) {
        // Null or empty input returns an empty array, the same shape buildErrorCodes gives for an
        // empty TLV list, so callers must check the length before reading slots.
        if (dataByte == null || dataByte.length == 0) {
            LogUtil.warn(tag, () -> "getErrorCode, data is null or length is 0");
            return new int[0];
        }
        // Error-code replies skip six hex characters of header, two more than the other parsers.
        TreeNode tlvFather = parseTlvFather(dataByte, 6);
        return buildErrorCodes(tlvFather);
    }


    /**
     * Builds the eight bits most significant first. Shifting the sign-extended value and masking
     * with 1 still gives the right bits for negative bytes: 0x05 gives 00000101 and (byte) 0x80
     * gives 10000000.
     */
    public final String toBinaryString8(byte i) {
        StringBuilder sb = new StringBuilder("");
        for (int index = 7; index >= 0; --index) {
            sb.append((byte) (i >> index & 1));
        }
        return sb.toString();
    }

    public final List<Integer> hexToBitList(String bitmapHex) {
        if (TextUtils.isEmpty(bitmapHex)) {
            LogUtil.warn(tag, () -> "parseBitmap, bitmapHex is empty");
            return new ArrayList<>(0);
        }
        byte[] bitmapByte = HexUtils.hexToBytes(bitmapHex);
        StringBuilder buffer = new StringBuilder("");
        for (byte data : bitmapByte) {
            // Each byte's bit string is reversed, so bits come least significant first: byte 0x05
            // becomes 10100000 and byte 0x80 becomes 00000001.
            buffer.append(new StringBuffer(toBinaryString8(data)).reverse().toString());
        }
        final String bufferString = buffer.toString();
        LogUtil.info(tag, () -> "parseBitmap, bufferString = " + bufferString);
        // There is one list entry per character, so the list holds eight entries per decoded byte.
        // Any character other than 0 counts as 1.
        List<Integer> bitMap = new ArrayList<>(bufferString.length());
        for (char value : bufferString.toCharArray()) {
            String bitValue = value + "";
            bitMap.add("0".equalsIgnoreCase(bitValue) ? 0 : 1);
        }
        return bitMap;
    }

    public int getConnectParam(byte[] dataByte) {
        // Works like readOtaStatus, written inline: only the first item's value is read, its tag
        // is ignored, and -1 marks an empty list, a null item or a non-hex value.
        TreeNode tlvFather = parseTlvFather(dataByte, 4);
        List<TlvItem> tlvList = tlvFather.getItems();
        if (tlvList.size() == 0) {
            LogUtil.warn(tag, () -> "reportConnectParam, tlvList size == 0");
            return -1;
        }
        TlvItem tlv = tlvList.get(0);
        if (tlv == null) {
            LogUtil.warn(tag, () -> "reportConnectParam, tlv is null");
            return -1;
        }
        final String tlvValue = tlv.getValue();
        if (!StringUtils.isHexString(tlvValue)) {
            return -1;
        }
        return Integer.parseInt(tlvValue, 16);
    }

    public int parseOtaStatusQuiet(byte[] dataByte) {
        TreeNode tlvFather = parseTlvFather(dataByte, 4);
        return readOtaStatusQuiet(tlvFather);
    }

    /**
     * Gives the same results as readOtaStatus, including the -1 cases, but logs nothing on
     * failure.
     */
    public final int readOtaStatusQuiet(TreeNode tlvFather) {
        List<TlvItem> tlvList = tlvFather.getItems();
        if (tlvList.size() == 0) {
            return -1;
        }
        // one entry assured in the tlv list
        TlvItem tlv = tlvList.get(0);
        if (tlv == null) {
            return -1;
        }
        final String tlvValue = tlv.getValue();
        if (!StringUtils.isHexString(tlvValue)) {
            return -1;
        }
        return Integer.parseInt(tlvValue, 16);
    }
}
