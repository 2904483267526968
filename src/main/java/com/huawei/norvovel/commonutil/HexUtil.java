/*
 * Converts between ints, byte arrays, hex strings and UTF-8 text for building and parsing command
 * payloads. The int encoders emit lower-case digits, while the byte-array and string encoders emit
 * upper case. convertHexToString looks digits up in an upper-case table.
 */
package com.huawei.norvovel.commonutil;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Hex utility
 *
 */
public class HexUtil {
    private static final String TAG = LogUtil.generateTag(HexUtil.class.getSimpleName());

    /**
     * Convert an int data to hex string
     *
     * @param data int data
     * @return an hex string
     */
    public static String convertIntToHex(int data) {
        // Negative input keeps the last two digits of the two's complement, so -1 becomes "ff" and
        // -200 becomes "38". Values of 16 and up are padded to an even length, so 255 becomes "ff"
        // and 256 becomes "0100". Values from 0 to 15 become "0" plus one digit, so 10 becomes
        // "0a".
        String result;
        if (data < 0) {
            result = Integer.toHexString(data);
            int len = result.length();
            result = result.substring(len - 2, len);
        } else if (data >= 16) {
            result = Integer.toHexString(data);
            if (result.length() % 2 != 0) {
                result = "0" + result;
            }
        } else {
            result = "0" + Integer.toHexString(data);
        }
        return result;
    }

    /**
     * Convert an int data to hex string
     *
     * @param data     int data
     * @param uintType uint type 16 bit or 32 bit
     * @return an hex string
     */
    public static String convertIntToUintHex(long data, int uintType) {
        // Only 32 (four bytes) and 16 (two bytes) are supported; any other width returns an empty
        // string.
        int number;
        switch (uintType) {
            case 32:
                number = 4;
                break;
            case 16:
                number = 2;
                break;
            default:
                return "";
        }
        StringBuilder hexStr = new StringBuilder("");
        for (int index = number - 1; index >= 0; index--) {
            // Emits bytes from most to least significant, so 0x1234 with width 16 gives "12" then
            // "34".
            int intHex = (int) (data >> (index * 8)) & 0xff;
            hexStr.append(convertIntToHex(intHex));
        }
        return hexStr.toString();
    }

    /**
     * Convert an hex string to byte array
     *
     * @param hexString hex string
     * @return byte array
     */
    public static byte[] convertHexToByteArray(String hexString) {
        byte[] resultByte;
        if (TextUtils.isEmpty(hexString)) {
            resultByte = new byte[]{};
            return resultByte;
        }
        // Spaces are removed first. An odd trailing character is dropped because the length is
        // floored by division, and a pair that fails to parse leaves a 0 byte.
        String newString = hexString.replace(" ", "");
        int lengthNew = newString.length() / 2;
        resultByte = new byte[lengthNew];
        for (int index = 0; index < lengthNew; index++) {
            String firstString = newString.substring(index * 2, index * 2 + 1);
            String secondString = newString.substring(index * 2 + 1, index * 2 + 2);
            String hexString1 = firstString + secondString;
            if (CommonUtil.tryParseStringToHexInteger(hexString1)) {
                int indexByte = Integer.parseInt(hexString1, 16);
                resultByte[index] = (byte) indexByte;
            }
        }
        return resultByte;
    }

    /**
     * Convert a byte array to an hex string
     *
     * @param srcByte byte array
     * @return an hex string
     */
    public static String convertByteArrayToHex(byte[] srcByte) {
        String content;
        if (srcByte == null || srcByte.length == 0) {
            content = "";
            return content;
        }
        StringBuilder hexStr = new StringBuilder();
        for (byte item : srcByte) {
            // Masking with 0xFF stops sign extension, so (byte) -1 gives "ff", which is
            // upper-cased at the end.
            String temp = Integer.toHexString(item & 0xFF);
            if (temp.length() == 1) {
                hexStr.append(0).append(temp);
            } else {
                hexStr.append(temp);
            }
        }
        content = hexStr.toString().toUpperCase(Locale.getDefault()).trim();
        return content;
    }

    /**
     * Convert an hex string to String
     *
     * @param hex hex string
     * @return String content
     */
    public static String convertHexToString(String hex) {
        String string;
        if (hex == null) {
            string = "";
            return string;
        }
        char[] chars = hex.toCharArray();
        byte[] bytes = new byte[hex.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            // Each pair is the index of its first digit times 16 plus the index of its second
            // digit; "4A" gives 4 * 16 + 10 = 74.
            bytes[index] = (byte)
                    ("0123456789ABCDEF".indexOf(chars[index * 2]) * 16 + "0123456789ABCDEF".indexOf(chars[index * 2
                            + 1]));
        }
        try {
            string = new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.w(TAG, () -> "convertHexToString, UnsupportedEncodingException");
            string = "";
        }
        return string;
    }

    /**
     * Convert String to hex string
     *
     * @param string String content
     * @return an hex string
     */
    public static String convertStringToHex(String string) {
        String hexString;
        if (string == null) {
            hexString = "";
            LogUtil.w(TAG, () -> "convertStringToHex, content is null");
        } else {
            char[] baseArray = "0123456789ABCDEF".toCharArray();
            StringBuilder sb = new StringBuilder("");
            byte[] bytes = new byte[0];
            try {
                // If encoding fails, bytes stays empty and the result is "".
                bytes = string.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.w(TAG, () -> "convertStringToHex, UnsupportedEncodingException");
            }
            for (byte byteItem : bytes) {
                // High nibble first, then low nibble; ':' (0x3A) yields "3A".
                int hexItem = (byteItem & 0xF0) >> 4;
                sb.append(baseArray[hexItem]);
                hexItem = byteItem & 0x0F;
                sb.append(baseArray[hexItem]);
            }
            hexString = sb.toString().trim();
        }
        return hexString;
    }
}
