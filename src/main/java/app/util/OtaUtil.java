/*
 * Reads an OTA package from disk to get its component size, and maps numeric error codes to text.
 * getComponentSize chains the steps: readFileBytes loads the whole file, then parseComponentSize
 * reads bytes 4 to 7 as a size. Failures along that chain log a warning and return an empty array
 * or 0.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The ota common util
 *
 */
public class OtaUtil {
    /**
     * The constant tag.
     */
    public static final String tag = LogUtil.buildTag("OtaUtil");

    public static byte[] readFileBytes(String otaFilePath) {
        byte[] otaByte;
        File file = new File(otaFilePath);

        if (!file.exists()) {
            LogUtil.warn(tag, () -> "parseFileByte, ota file not exists");
            return new byte[0];
        }
        // The length is cast to int, so only its low 32 bits set the buffer size.
        int fileLength = (int) file.length();
        if (fileLength == 0) {
            LogUtil.warn(tag, () -> "parseFileByte, size == 0");
            return new byte[0];
        }
        otaByte = new byte[fileLength];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(otaFilePath);
            // One read fills as much of the buffer as it returns; only -1, meaning end of stream,
            // resets the result to empty.
            if (fis.read(otaByte) < 0) {
                otaByte = new byte[0];
            }
        } catch (IOException exception) {
            LogUtil.warn(tag, () -> "parseFileByte, catch exception, message = "
                    + exception.getMessage());
            otaByte = new byte[0];
        } finally {
            // This runs on every path, including when the stream never opened and fis is still
            // null, a case closeQuietly only logs.
            IoUtil.closeQuietly(fis);
        }

        return otaByte;
    }

    public static long parseComponentSize(byte[] otaByte) {
        long result;
        // Fewer than eight bytes cannot hold the size field, so 0 is returned.
        if (otaByte.length < 8) {
            LogUtil.warn(tag, () -> "getOtaInfoComponentSize, data length invalid");
            result = 0;
        } else {
            // Bytes are joined from index 7 down to 4, which reads the field as little-endian. If
            // each intToHex call gives two digits, bytes 4 to 7 holding 10 00 00 00 give 00000010.
            String sizeStr = HexUtils.intToHex(otaByte[7]) + HexUtils.intToHex(otaByte[6])
                    + HexUtils.intToHex(otaByte[5]) + HexUtils.intToHex(otaByte[4]);
            if (!StringUtils.isHexString(sizeStr)) {
                LogUtil.warn(tag, () -> "getOtaInfoComponentSize, componentSizeString invalid");
                result = 0;
            } else {
                // A fixed 256 is added to the parsed value, so the example above gives 16 + 256 =
                // 272. Any success is therefore at least 256, which leaves 0 to mean failure.
                result = Long.parseLong(sizeStr, 16) + 256;
                LogUtil.info(tag, () -> "getOTAInfoComponentSize, componentSize = " + result);
            }
        }
        return result;
    }


    /**
     * 获取升级包大小
     *
     * @param otaFilePath ota file path
     * @return the item value
     */
    public static long getComponentSize(String otaFilePath) {
        if (otaFilePath == null) {
            LogUtil.warn(tag, () -> "getComponentSize, otaFilePath is null");
            return 0;
        }
        byte[] otaByte = readFileBytes(otaFilePath);
        // readFileBytes gives an empty array for a missing, empty or unreadable file, and that
        // case ends here with 0.
        if (otaByte == null || otaByte.length == 0) {
            LogUtil.warn(tag, () -> "getComponentSize, otaByte is null or length is 0");
            return 0;
        }
        return parseComponentSize(otaByte);
    }


    /**
     * 获取错误码解释
     *
     * @param errorCode the error code.
     * @return the error code info.
     */
    public static String getErrorCodeInfo(int errorCode) {
        String res;
        // Codes not listed fall to the default case, which logs a warning and returns an empty
        // string.
        switch (errorCode) {
            case 100000:
                res = "SUCCESS";
                break;
            case 100001:
                res = "UNKNOW ERROR";
                break;
            case 100002:
                res = "NOT SUPPORT THIS REQUEST";
                break;
            case 100003:
                res = "NO PERMISSION";
                break;
            case 100004:
                res = "SYSTEM BUSY";
                break;
            case 100005:
                res = "REQUEST FORMAT ERROR";
                break;
            case 100006:
                res = "REQUEST PARAMETER ERROR";
                break;
            case 100007:
                res = "MEMORY ERROR";
                break;
            case 100009:
                res = "TIMEOUT";
                break;
            case 100008:
                res = "RESPONSE TIMEOUT";
                break;
            case 104001:
                res = "device not support ota upgrade";
                break;
            case 104002:
                res = "low phone battery";
                break;
            default:
                LogUtil.warn(tag, () -> "getErrorCodeInfo, switch default case");
                res = "";
                break;
        }
        return res;
    }
}
