/*
 * Parses OTA command payloads that arrive as byte arrays into typed results. Each public method
 * turns the bytes into a hex string, drops a fixed-length command head, and builds a TLV list from
 * the rest. It then passes that list to a private parser of the same name. The private parsers
 * walk the TLV items, read hex tags and values, and fill a new result object or an int, so unknown
 * tags are ignored and missing ones leave defaults. Apart from the log tag, the only shared state
 * is the lazily created single instance that getInstance returns.
 */
package com.huawei.norvovel.commonutil;

import android.text.TextUtils;

import com.huawei.norvovel.datatype.DataOtaApplyReport;
import com.huawei.norvovel.datatype.DataOtaPackageSizeReport;
import com.huawei.norvovel.datatype.DataOtaParameters;
import com.huawei.norvovel.datatype.DataOtaQueryAllow;
import app.common.tlv.TlvItem;
import com.huawei.norvovel.datatype.TlvFather;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Function: ota command data package manager<br>
 */
public class OtaCommandPackageManager {
    private static final String TAG = LogUtil.generateTag("OtaCommandPackageManager");

    /**
     * ota command package manager object
     */
    private static OtaCommandPackageManager sOtaCommandPackageManager = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private OtaCommandPackageManager() {
    }

    /**
     * Function: get OtaCommandPackageManager object
     *
     * @return ota command manager
     */
    public static OtaCommandPackageManager getInstance() {
        // Every call takes the class lock, so two threads cannot both see null and create separate
        // instances.
        synchronized (OtaCommandPackageManager.class) {
            if (sOtaCommandPackageManager == null) {
                sOtaCommandPackageManager = new OtaCommandPackageManager();
            }
            return sOtaCommandPackageManager;
        }
    }

    /**
     * Converts the whole array to hex and builds the TLV list from everything after the head. An
     * empty hex string returns a new TlvFather instead of being parsed.
     */
    private TlvFather getTlvFather(byte[] data, int commandHeadLength) {
        String info = HexUtil.convertByteArrayToHex(data);
        if (TextUtils.isEmpty(info)) {
            LogUtil.w(TAG, () -> "getTlvFather, info is empty");
            return new TlvFather();
        }
        // commandHeadLength counts hex characters of the command head to skip
        info = info.substring(commandHeadLength, info.length());
        TlvFather tlvFather = TlvUtil.buildTlvList(info);
        return tlvFather;
    }

    /**
     * Function: get error code
     *
     * @param data error tlv data
     * @return error code int array
     */
    public int[] getErrorCode(byte[] data) {
        // Error responses carry six hex characters (three bytes) of head before the TLVs, while
        // the other commands here skip four (two bytes).
        int headLength = 6;
        // Null or empty input returns an empty array, the same result the TLV parser gives for an
        // empty list, so a length of 0 means no error data.
        if (data == null || data.length == 0) {
            LogUtil.w(TAG, () -> "getErrorCode, data is null or length is 0");
            return new int[0];
        }
        TlvFather tlvFather = getTlvFather(data, headLength);
        int[] errorCode = getErrorCode(tlvFather);
        return errorCode;
    }

    /**
     * Function: query if allow upgrade
     *
     * @param bytes query if allow upgrade
     * @return query if allow upgrade data
     */
    public Optional<DataOtaQueryAllow> queryIfAllowUpgrade(byte[] bytes) {
        // A null array gives an empty Optional, and so does a null TlvFather, because Optional.map
        // drops it. Otherwise the private parser always returns a new object, so the Optional is
        // present even when no tag matched and every field keeps its default.
        DataOtaQueryAllow ota = Optional.ofNullable(bytes)
                .map(data -> {
                    int headLength = 4;
                    TlvFather tlvFather = getTlvFather(bytes, headLength);
                    return tlvFather;
                })
                .map(tlvFather -> queryIfAllowUpgrade(tlvFather))
                .orElse(null);
        return Optional.ofNullable(ota);
    }

    /**
     * Function: get ota parameters
     *
     * @param bytes ota parameters
     * @return ota parameters data
     */
    public Optional<DataOtaParameters> getOtaParameters(byte[] bytes) {
        // Same null handling as queryIfAllowUpgrade: null bytes give an empty Optional, and parsed
        // bytes give a present DataOtaParameters whose unset fields keep their defaults.
        DataOtaParameters ota = Optional.ofNullable(bytes)
                .map(data -> {
                    int headLength = 4;
                    TlvFather tlvFather = getTlvFather(bytes, headLength);
                    return tlvFather;
                })
                .map(tlvFather -> getOtaParameters(tlvFather))
                .orElse(null);
        return Optional.ofNullable(ota);
    }

    /**
     * Function: report device data
     *
     * @param bytes device data
     * @return device data
     */
    public Optional<DataOtaApplyReport> reportDeviceData(byte[] bytes) {
        // Null bytes give an empty Optional; otherwise the result holds whatever offset, length
        // and bitmap tags were found.
        DataOtaApplyReport report = Optional.ofNullable(bytes)
                .map(data -> {
                    int headLength = 4;
                    TlvFather tlvFather = getTlvFather(bytes, headLength);
                    return tlvFather;
                })
                .map(tlvFather -> reportDeviceData(tlvFather))
                .orElse(null);

        return Optional.ofNullable(report);
    }

    /**
     * Function: report ota package size
     *
     * @param bytes ota package size data
     * @return ota package size data
     */
    public Optional<DataOtaPackageSizeReport> reportOtaPackageSize(byte[] bytes) {
        // Null bytes give an empty Optional; otherwise the report holds whichever of the two size
        // tags were present.
        DataOtaPackageSizeReport packageSizeReport = Optional.ofNullable(bytes)
                .map(data -> {
                    int headLength = 4;
                    TlvFather tlvFather = getTlvFather(bytes, headLength);
                    return tlvFather;
                })
                .map(tlvFather -> reportOtaPackageSize(tlvFather))
                .orElse(null);

        return Optional.ofNullable(packageSizeReport);
    }

    /**
     * Function: report ota validity
     *
     * @param bytes validity data
     * @return validity
     */
    public int reportOtaValidity(byte[] bytes) {
        // Unlike the Optional-returning methods, this passes the bytes on without a null check.
        // The result is -1 when no usable first TLV value exists.
        int headLength = 4;
        TlvFather tlvFather = getTlvFather(bytes, headLength);
        int reportOtaValidity = reportOtaValidity(tlvFather);
        return reportOtaValidity;
    }

    /**
     * Function: report ota status
     *
     * @param bytes ota status data
     * @return ota status
     */
    public int reportOtaStatus(byte[] bytes) {
        // Only the first TLV's value counts, and -1 means the list was empty, its first item was
        // null or the value was not hex.
        int headLength = 4;
        TlvFather tlvFather = getTlvFather(bytes, headLength);
        int result = reportOtaStatus(tlvFather);
        return result;
    }

    /**
     * An empty list gives an empty array; otherwise the array has the two slots it fills. Slot 0
     * takes the value of tag 0x7F; slot 1 takes tag 0x13. Unfilled slots stay 0.
     */
    private int[] getErrorCode(TlvFather tlvFather) {
        List<TlvItem> tlvList = tlvFather.getTlvList();
        int size = tlvList.size();
        if (size <= 0) {
            return new int[0];
        }

        int[] errorCode = new int[2];
        for (TlvItem tlv : tlvList) {
            if (tlv == null) {
                continue;
            }
            String tag = tlv.getTag();
            String value = tlv.getValue();
            boolean isTagHex = CommonUtil.tryParseStringToHexInteger(tag);
            boolean isValueHex = CommonUtil.tryParseStringToHexInteger(value);
            // Items whose tag or value is not hex are skipped, so a malformed item leaves its slot
            // at 0, and a repeated tag overwrites the earlier value. Example: tag "7F" with value
            // "0A" parses to 127 and stores 10 in slot 0, and tag "13" parses to 19 and fills slot
            // 1.
            if (isTagHex && isValueHex) {
                int param = Integer.parseInt(tag, 16);
                switch (param) {
                    case 19: {
                        if (errorCode.length > 1) {
                            errorCode[1] = Integer.parseInt(value, 16);
                        }
                        break;
                    }
                    case 127: {
                        errorCode[0] = Integer.parseInt(value, 16);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        return errorCode;
    }

    /**
     * Reads tag 4 as the battery threshold and tag 127 as the error code, both hex. An empty list
     * still returns the new, unfilled object after a warning, and a repeated tag overwrites the
     * earlier value.
     */
    private DataOtaQueryAllow queryIfAllowUpgrade(TlvFather tlvFather) {
        DataOtaQueryAllow dataOtaQueryAllow = new DataOtaQueryAllow();
        List<TlvItem> tlvList = tlvFather.getTlvList();

        if (tlvList.isEmpty()) {
            LogUtil.w(TAG, () -> "queryIfAllowUpgrade, tlvList is empty");
        } else {
            for (TlvItem tlv : tlvList) {
                if (tlv == null) {
                    continue;
                }
                String tag = tlv.getTag();
                String value = tlv.getValue();
                boolean isTagHex = CommonUtil.tryParseStringToHexInteger(tag);
                boolean isValueHex = CommonUtil.tryParseStringToHexInteger(value);

                if (isTagHex && isValueHex) {
                    int param = Integer.parseInt(tag, 16);
                    switch (param) {
                        case 4:
                            int batteryThreshold = Integer.parseInt(value, 16);
                            dataOtaQueryAllow.setBatteryThreshold(batteryThreshold);
                            break;
                        case 127:
                            int errorCode = Integer.parseInt(value, 16);
                            dataOtaQueryAllow.setErrorCode(errorCode);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return dataOtaQueryAllow;
    }

    /**
     * Maps tags 1 to 5 onto the parameter fields: tags 1 to 3 are parsed as int and tags 4 and 5
     * as long. A null TlvFather or an empty list returns the default object after a warning.
     */
    private DataOtaParameters getOtaParameters(TlvFather tlvFather) {
        DataOtaParameters result = new DataOtaParameters();

        if (tlvFather == null) {
            LogUtil.w(TAG, () -> "getOtaParameters, tlvFather is null");
            return result;
        }

        List<TlvItem> tlvList = tlvFather.getTlvList();
        if (tlvList.size() == 0) {
            LogUtil.w(TAG, () -> "getOtaParameters, tlvList size == 0");
            return result;
        }

        for (TlvItem tlv : tlvList) {
            if (tlv == null) {
                continue;
            }
            String tag = tlv.getTag();
            String value = tlv.getValue();
            boolean isTagHex = CommonUtil.tryParseStringToHexInteger(tag);
            boolean isValueHex = CommonUtil.tryParseStringToHexInteger(value);

            if (isTagHex && isValueHex) {
                int param = Integer.parseInt(tag, 16);
                switch (param) {
                    case 1:
                        int waitTimeout = Integer.parseInt(value, 16);
                        result.setWaitTimeout(waitTimeout);
                        break;
                    case 2:
                        int deviceRestartTimeout = Integer.parseInt(value, 16);
                        result.setDeviceRestartTimeout(deviceRestartTimeout);
                        break;
                    case 3:
                        int otaUnitSize = Integer.parseInt(value, 16);
                        result.setOtaUnitSize(otaUnitSize);
                        break;
                    case 4:
                        long otaInterval = Long.parseLong(value, 16);
                        result.setOtaInterval(otaInterval);
                        break;
                    case 5:
                        long ackEnable = Long.parseLong(value, 16);
                        result.setAckEnable(ackEnable);
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Tags 1 and 2 need a hex value and are read as a long offset and length. Tag 3 is taken as a
     * bitmap string without the hex check and expanded by parseBitmap.
     */
    private DataOtaApplyReport reportDeviceData(TlvFather tlvFather) {
        DataOtaApplyReport dataOtaApplyReport = new DataOtaApplyReport();

        if (tlvFather == null) {
            LogUtil.w(TAG, () -> "reportDeviceData, tlvFather is null");
            return dataOtaApplyReport;
        }

        List<TlvItem> tlvList = tlvFather.getTlvList();
        if (tlvList.size() == 0) {
            LogUtil.w(TAG, () -> "reportDeviceData, tlvList size == 0");
            return dataOtaApplyReport;
        }

        for (TlvItem tlv : tlvList) {
            if (tlv == null) {
                continue;
            }
            String tag = tlv.getTag();
            String value = tlv.getValue();
            boolean isTagHex = CommonUtil.tryParseStringToHexInteger(tag);
            // A null value is skipped for every tag before the tag is used, so parseBitmap never
            // receives null from here.
            if (value == null) {
                continue;
            }
            if (isTagHex) {
                int param = Integer.parseInt(tag, 16);
                switch (param) {
                    case 1:
                        if (CommonUtil.tryParseStringToHexInteger(value)) {
                            long fileOffset = Long.parseLong(value, 16);
                            dataOtaApplyReport.setFileOffset(fileOffset);
                        }
                        break;
                    case 2:
                        if (CommonUtil.tryParseStringToHexInteger(value)) {
                            long fileLength = Long.parseLong(value, 16);
                            dataOtaApplyReport.setFileLength(fileLength);
                        }
                        break;
                    case 3:
                        List<Integer> list = parseBitmap(value);
                        dataOtaApplyReport.setBitmap(list);
                        break;
                    default:
                        break;
                }
            }
        }
        return dataOtaApplyReport;
    }

    /**
     * Expands a hex bitmap into one 0 or 1 entry per bit, with the least significant bit of each
     * byte first. Example: "05" becomes byte 0x05, convertByteToBit gives "00000101", and
     * reversing that gives "10100000". The list is therefore [1,0,1,0,0,0,0,0], and a second
     * byte's bits follow at indexes 8 to 15.
     */
    private List<Integer> parseBitmap(String bitmapHex) {
        if (TextUtils.isEmpty(bitmapHex)) {
            LogUtil.w(TAG, () -> "parseBitmap, bitmapHex is empty");
            return new ArrayList<>(0);
        }
        byte[] responseErrorIndexes = HexUtil.convertHexToByteArray(bitmapHex);

        StringBuilder buffer = new StringBuilder("");
        for (byte data : responseErrorIndexes) {
            // Reversing each byte's MSB-first string puts bit 0 first, so list index k*8+i matches
            // bit i of byte k.
            buffer.append(new StringBuffer(convertByteToBit(data)).reverse().toString());
        }
        String bufferString = buffer.toString();
        LogUtil.i(TAG, () -> "parseBitmap, bufferString = " + bufferString);

        int length = bufferString.length();
        List<Integer> errorPackages = new ArrayList<>(length);
        for (char c : bufferString.toCharArray()) {
            errorPackages.add("0".equalsIgnoreCase("" + c) ? 0 : 1);
        }

        return errorPackages;
    }

    /**
     * Appends bits 7 down to 0, so the string reads most significant bit first. The arithmetic
     * shift moves bit i to the lowest position, and the mask leaves 0 or 1 even for negative
     * bytes.
     */
    private String convertByteToBit(byte data) {
        StringBuilder stringBuilder = new StringBuilder("");
        int times = 8;
        for (int i = times - 1; i >= 0; i--) {
            stringBuilder.append((byte) (data >> i) & 0x1);
        }
        return stringBuilder.toString();
    }

    /**
     * Reads tag 1 as the valid package size and tag 2 as the received file size, both as long. It
     * has no null check on tlvFather and relies on the public caller, whose Optional.map skips a
     * null TlvFather.
     */
    private DataOtaPackageSizeReport reportOtaPackageSize(TlvFather tlvFather) {
        DataOtaPackageSizeReport result = new DataOtaPackageSizeReport();
        List<TlvItem> tlvList = tlvFather.getTlvList();
        if (tlvList.size() == 0) {
            LogUtil.w(TAG, () -> "reportOtaPackageSize, tlvList size == 0");
            return result;
        }

        for (TlvItem tlv : tlvList) {
            if (tlv == null) {
                continue;
            }
            String tag = tlv.getTag();
            String value = tlv.getValue();

            boolean isTagHex = CommonUtil.tryParseStringToHexInteger(tag);
            boolean isValueHex = CommonUtil.tryParseStringToHexInteger(value);

            if (isTagHex && isValueHex) {
                int param = Integer.parseInt(tag, 16);
                switch (param) {
                    case 1:
                        long packageValidSize = Long.parseLong(value, 16);
                        result.setPackageValidSize(packageValidSize);
                        break;
                    case 2: {
                        long receivedFileSize = Long.parseLong(value, 16);
                        result.setReceivedFileSize(receivedFileSize);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the hex value of the first TLV only, ignoring its tag and any later items. -1 marks
     * an empty list, a null first item or a non-hex value. Example: a first value of "01" returns
     * 1.
     */
    private int reportOtaValidity(TlvFather tlvFather) {
        int result = -1;
        List<TlvItem> tlvList = tlvFather.getTlvList();
        if (tlvList.size() == 0) {
            return result;
        }

        TlvItem tlv = tlvList.get(0);
        if (tlv == null) {
            return result;
        }

        String value = tlv.getValue();
        if (CommonUtil.tryParseStringToHexInteger(value)) {
            result = Integer.parseInt(value, 16);
        }
        return result;
    }

    /**
     * Same first-item rule as reportOtaValidity, but it logs warnings for the empty-list and
     * null-item cases.
     */
    private int reportOtaStatus(TlvFather tlvFather) {
        int result = -1;

        List<TlvItem> tlvList = tlvFather.getTlvList();
        if (tlvList.size() == 0) {
            LogUtil.w(TAG, () -> "reportOtaStatus, tlvList size == 0");
            return result;
        }

        TlvItem tlv = tlvList.get(0);
        if (tlv == null) {
            LogUtil.w(TAG, () -> "reportOtaStatus, tlv is null");
            return result;
        }

        String value = tlv.getValue();
        if (CommonUtil.tryParseStringToHexInteger(value)) {
            result = Integer.parseInt(value, 16);
        }
        return result;
    }

    /**
     * Function: report connect parameter
     *
     * @param bytes connect parameter data
     * @return connect result
     */
    public int reportConnectParam(byte[] bytes) {
        // -1 is the result on every failure path below; otherwise the result is the first TLV's
        // hex value, as in reportOtaStatus.
        int result = -1;

        int headLength = 4;
        // Uses the same two-byte head as the other report commands and reads the list directly,
        // without a private helper.
        TlvFather tlvFather = getTlvFather(bytes, headLength);

        List<TlvItem> tlvList = tlvFather.getTlvList();
        if (tlvList.size() == 0) {
            LogUtil.w(TAG, () -> "reportConnectParam, tlvList size == 0");
            return result;
        }

        TlvItem tlv = tlvList.get(0);
        if (tlv == null) {
            LogUtil.w(TAG, () -> "reportConnectParam, tlv is null");
            return result;
        }

        String value = tlv.getValue();

        if (CommonUtil.tryParseStringToHexInteger(value)) {
            result = Integer.parseInt(value, 16);
        }
        return result;
    }
}
