/*
 * Reads an OTA file to get a component size from its header, and maps numeric OTA error codes to
 * display strings. getComponentSize loads the whole file through parseFileByte, then
 * getOtaInfoComponentSize decodes bytes 4 to 7 of that buffer. A null path, a missing or empty
 * file, a read failure or a header shorter than eight bytes all yield 0.
 */
package com.huawei.norvovel.commonutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helpers for ota files and ota error codes
 */
public class OtaUtil {
    private static final String TAG = LogUtil.generateTag("OtaUtil");

    /**
     * Function: get component size
     *
     * @param otaFilePath path of ota file
     * @return component size(byte)
     */
    public static long getComponentSize(String otaFilePath) {
        // 0 is the result for a null path, an unreadable or empty file, or a header that does not
        // parse as hex.
        long length = 0;
        if (otaFilePath == null) {
            LogUtil.w(TAG, () -> "getComponentSize, otaFilePath is null");
            return length;
        }

        byte[] otaByte = parseFileByte(otaFilePath);
        if (otaByte == null || otaByte.length == 0) {
            LogUtil.w(TAG, () -> "getComponentSize, otaByte is null or length is 0");
            return length;
        }

        length = getOtaInfoComponentSize(otaByte);
        return length;
    }

    /**
     * Reads the file into a buffer sized from File.length with a single read call. A missing file,
     * a zero length, an end-of-stream result or an IOException each give an empty array, and the
     * finally block closes the stream on every path.
     */
    private static byte[] parseFileByte(String otaFilePath) {
        File file = new File(otaFilePath);
        if (!file.exists()) {
            LogUtil.w(TAG, () -> "parseFileByte, ota file not exists");
            return new byte[0];
        }

        int size = (int) file.length();
        if (size == 0) {
            LogUtil.w(TAG, () -> "parseFileByte, size == 0");
            return new byte[0];
        }

        byte[] buffer = new byte[size];
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(otaFilePath);
            if (fileInputStream.read(buffer) < 0) {
                buffer = new byte[0];
            }
        } catch (IOException exception) {
            LogUtil.w(TAG, () -> "parseFileByte, catch exception, message = " + exception.getMessage());
            buffer = new byte[0];
        } finally {
            IoUtil.closeIo(fileInputStream);
        }
        return buffer;
    }

    /**
     * At least eight bytes are required because the size is read up to index 7.
     */
    private static long getOtaInfoComponentSize(byte[] buffer) {
        long length = 0;
        if (buffer.length < 8) {
            LogUtil.w(TAG, () -> "getOtaInfoComponentSize, data length invalid");
            return length;
        }
        // bytes 4..7 hold the component size in little-endian order
        String componentSizeString = HexUtil.convertIntToHex(buffer[7]) + HexUtil.convertIntToHex(buffer[6])
                + HexUtil.convertIntToHex(buffer[5]) + HexUtil.convertIntToHex(buffer[4]);

        boolean isSizeHex = CommonUtil.tryParseStringToHexInteger(componentSizeString);

        if (!isSizeHex) {
            LogUtil.w(TAG, () -> "getOtaInfoComponentSize, componentSizeString invalid");
            return length;
        }

        // Adds a fixed 256 to the parsed value. Example: if bytes 4 to 7 are 0x00, 0x10, 0x00,
        // 0x00 and each renders as two hex digits, the string is "00001000", which parses to 4096,
        // so the result is 4352.
        length = Long.parseLong(componentSizeString, 16) + 256;
        long componentSize = length;
        LogUtil.i(TAG, () -> "getOTAInfoComponentSize, componentSize = " + componentSize);
        return length;
    }

    /**
     * getErrorCodeInfo
     *
     * @param errorNo error number
     * @return error information
     */
    public static String getErrorCodeInfo(int errorNo) {
        // Unknown codes log a warning and return the empty string, so callers never receive null.
        String result = "";
        switch (errorNo) {
            case 100000:
                result = "SUCCESS";
                break;
            case 100001:
                result = "UNKNOW ERROR";
                break;
            case 100002:
                result = "NOT SUPPORT THIS REQUEST";
                break;
            case 100003:
                result = "NO PERMISSION";
                break;
            case 100004:
                result = "SYSTEM BUSY";
                break;
            case 100005:
                result = "REQUEST FORMAT ERROR";
                break;
            case 100006:
                result = "REQUEST PARAMETER ERROR";
                break;
            case 100007:
                result = "MEMORY ERROR";
                break;
            case 100008:
                result = "RESPONSE TIMEOUT";
                break;
            case 100009:
                result = "TIMEOUT";
                break;
            case 104001:
                result = "device not support ota upgrade";
                break;
            case 104002:
                result = "low phone battery";
                break;
            default:
                LogUtil.w(TAG, () -> "getErrorCodeInfo, switch default case");
                break;
        }
        return result;
    }
}
