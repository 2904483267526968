/*
 * Converts between byte arrays, hex text and UTF-8 strings for building and parsing device
 * commands. bytesToHex and stringToHex emit uppercase digits, while intToHex and longToHex emit
 * the lowercase ones from Integer.toHexString. hexToBytes parses digit pairs after removing
 * spaces, and hexToString reads digits through an uppercase lookup table. Null or empty input
 * gives an empty string or array rather than an exception.
 */
package app.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * 16进制字符串工具类
 *
 */
public class HexUtils {
    public static final String TAG = LogUtil.buildTag("HexUtil");

    /**
     * 将字节数组转换成16进制的字符串
     *
     * @param byteStream 字节数组
     * @return 16进制的字符串
     */
    public static String bytesToHex(byte[] byteStream) {
        if (byteStream == null || byteStream.length == 0) {
            return "";
        }
        StringBuilder hexStream = new StringBuilder("");
        for (byte streamTmp : byteStream) {
            // 将字节数据转换为int，与0xFF进行按位与运算将高24位全部填零
            // 得到8位二进制数，将其转换为16进制字符串
            String streamHex = Integer.toHexString(streamTmp & 0xff);
            // Single-digit values get a leading zero so every byte takes exactly two characters,
            // e.g. {10, -1} gives "0AFF".
            if (streamHex.length() == 1) {
                hexStream.append("0").append(streamHex);
            } else {
                hexStream.append(streamHex);
            }
        }
        return hexStream.toString().toUpperCase(Locale.getDefault()).trim();
    }

    /**
     * 将16进制的字符串转换成字节数组
     *
     * @param hexStream 16进制的字符串
     * @return 字节数组
     */
    public static byte[] hexToBytes(String hexStream) {
        if (TextUtils.isEmpty(hexStream)) {
            return new byte[0];
        }
        // Spaces are stripped first, so "0A FF" parses like "0AFF"; an odd trailing digit is
        // ignored by the halving below.
        String originDataStream = hexStream.replace(" ", "");

        // 对于16进制字符串，2个字符代表一个字节
        int dataLength = originDataStream.length() / 2;
        byte[] bytes = new byte[dataLength];

        for (int i = 0; i < dataLength; i++) {
            // 得到一个字节的字符串
            String highDigit =
                originDataStream.substring(i * 2,
                    i * 2 + 1);
            String lowDigit =
                originDataStream.substring(i * 2 + 1,
                    i * 2 + 1 + 1);
            // A pair that StringUtils.isHexString rejects leaves its byte at 0 instead of failing;
            // pairs above 7F wrap to negative bytes, e.g. "FF" becomes -1.
            if (StringUtils.isHexString(highDigit + lowDigit)) {
                bytes[i] = (byte) Integer.parseInt(highDigit + lowDigit, 16);
            }
        }
        return bytes;
    }

    /**
     * 将16进制的字符串转换成字符串
     *
     * @param hexStream 16进制的字符串
     * @return 字符串
     */
    public static String hexToString(String hexStream) {
        if (hexStream == null) {
            return "";
        }
        char[] hexChars = hexStream.toCharArray();
        // An odd final character is dropped; "4869" becomes bytes 0x48 and 0x69, then "Hi" once
        // decoded as UTF-8.
        byte[] bytes = new byte[hexStream.length() / 2];
        int byteStreamTmp;
        for (int i = 0; i < bytes.length; i++) {
            byteStreamTmp =
                "0123456789ABCDEF".indexOf(hexChars[i * 2]) * 16 + "0123456789ABCDEF".indexOf(hexChars[i * 2 + 1]);
            bytes[i] = (byte) (byteStreamTmp & 0xff);
        }

        try {
            return new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.warn(TAG, () -> "convertHexToString, UnsupportedEncodingException");
        }
        return "";
    }

    /**
     * 将int数据转换成一个或者两个字节的16进制字符串. 如果16进制字符串长度不为偶数则高位补0
     *
     * @param number int数据
     * @return 由字节字符串组成的字节列表
     */
    public static String intToHex(int number) {
        // Negative input keeps only its low byte, e.g. -1 gives "ffffffff" and then "ff".
        if (number < 0) {
            // 针对负数 直接取最后两位
            String hexNumber = Integer.toHexString(number);
            return hexNumber.substring(hexNumber.length() - 2, hexNumber.length());
        } else if (number >= 16) {
            // Values of 16 and above are padded to an even digit count, e.g. 256 gives "100" then
            // "0100", so one value can span several bytes.
            String hexNumber = Integer.toHexString(number);
            if (hexNumber.length() % 2 == 0) {
                return hexNumber;
            } else {
                return "0" + hexNumber;
            }
        } else {
            // Values 0 to 15 give one digit plus a leading zero, e.g. 10 becomes "0a".
            return "0" + Integer.toHexString(number);
        }
    }

    /**
     * 将数值转化为对应16进制字符串. 该函数只支持int, short 数据类型。
     *
     * @param number 数值
     * @param typeNum 数值类型
     * @return 数值对应的16进制字符串
     */
    public static String longToHex(long number, int typeNum) {
        String result = "";
        int dataLenth = 0;
        // Width 32 writes 4 bytes and width 16 writes 2; any other width returns an empty string.
        if (typeNum == 32) {
            dataLenth = 32 / 8 - 1;
        } else if (typeNum == 16) {
            dataLenth = 16 / 8 - 1;
        } else {
            return result;
        }
        StringBuilder hexStream = new StringBuilder("");
        for (int i = dataLenth; i >= 0; i--) {
            // 以8位为单位从高位开始右移，并取出低8位的数据
            int streamTmp = ((int) (number >> (i * 8))) & 0xff;
            // Each masked byte is 0 to 255, so intToHex always adds two digits; bits above the
            // width are dropped, e.g. longToHex(300, 16) gives "012c".
            hexStream.append(HexUtils.intToHex(streamTmp));
        }
        return hexStream.toString();
    }

    /**
     * 将ASCII码转换为16进制的字符串
     *
     * @param content ASCII码
     * @return 16进制的字符串
     */
    public static String stringToHex(String content) {
        if (content == null) {
            LogUtil.warn(TAG, () -> "convertStringToHex, content is null");
            return "";
        }
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder stringBuilder = new StringBuilder("");

        // 获取一个用utf-8编码的字节数组
        byte[] bytes = new byte[0];
        try {
            bytes = content.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.warn(TAG, () -> "convertStringToHex, UnsupportedEncodingException");
        }
        // Each UTF-8 byte becomes two uppercase digits, e.g. "A" gives "41"; characters outside
        // ASCII take several bytes.
        for (byte b : bytes) {
            // 获取高位和低位直接检索定位得到对应的符号，高位需要右移四位以获得高4位
            stringBuilder.append(chars[(b & 0xF0) >> 4]);
            // 低四位不需要处理，直接取
            stringBuilder.append(chars[b & 0x0F]);
        }
        return stringBuilder.toString().trim();
    }
}
