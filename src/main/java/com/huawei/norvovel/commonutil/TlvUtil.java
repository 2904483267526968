/*
 * Parses a hex string of TLV records into a TlvFather tree, two hex digits per byte: a one-byte
 * tag, a base-128 length decoded by getLengthAndPosition, then the value. Tags of 0x80 or above
 * with a non-empty value are parsed recursively into child TlvFather objects, and other records
 * become TlvItem entries. Bad length bytes or an overlong value give an empty result, while input
 * cut off inside a tag or length keeps the records parsed so far.
 */
package com.huawei.norvovel.commonutil;

import app.common.tlv.TlvItem;
import com.huawei.norvovel.datatype.TlvFather;

/**
 * 表示TLV打包的工具类
 */
public class TlvUtil {
    private static final String TAG = LogUtil.generateTag("TlvUtil");

    /**
     * 解析多TLV包
     *
     * @param hexString 待分析的原始数据
     * @return Tlv列表
     */
    public static TlvFather buildTlvList(String hexString) {
        TlvFather tlvFather = new TlvFather();
        if (hexString == null) {
            LogUtil.w(TAG, () -> "buildTlvList, hexString is null");
            return tlvFather;
        }
        try {
            int position = 0;
            // Each pass consumes one whole record, and an empty string returns an empty result.
            while (position != hexString.length()) {
                String hexTag = hexString.substring(position, (position + 2));
                position += hexTag.length();

                LengthAndPositon lengthAndPositon = getLengthAndPosition(hexString, position);
                if (lengthAndPositon == null) {
                    return new TlvFather();
                }
                int length = lengthAndPositon.getLength();
                position = lengthAndPositon.getPosition();
                String hexValue = "";
                // 获取Value
                if (length == 0) {
                    // A zero-length record stays a TlvItem with an empty value, even when its tag
                    // is a nested-type tag.
                    tlvFather.getTlvList().add(new TlvItem(hexTag, length, hexValue));
                } else {
                    // Length counts bytes, and each byte takes two hex digits.
                    if ((length * 2 + position) > hexString.length()) {
                        return new TlvFather();
                    }
                    hexValue = hexString.substring(position, (length * 2 + position));
                    position = position + hexValue.length();
                    // Example: "A0030101FF" has tag A0 (160 >>> 7 is 1), length 3 and value
                    // "0101FF", which is parsed into one item with tag 01, length 1 and value FF.
                    if (CommonUtil.tryParseStringToHexInteger(hexTag)
                            && (Integer.parseInt(hexTag, 16) >>> 7) == 1) {
                        tlvFather.getTlvFatherList().add(buildTlvList(hexValue));
                    } else {
                        tlvFather.getTlvList().add(new TlvItem(hexTag, length, hexValue));
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            LogUtil.w(TAG, () -> "buildTlvList exception, message = " + e.getMessage());
        }
        return tlvFather;
    }

    /**
     * Returns the length in bytes and the index after it, or null when a length byte is not hex or
     * a fifth length byte would carry bit 7. Each byte with bit 7 set adds a higher base-128
     * digit: "8105" gives 1 * 128 + 5 = 133, and "818203" gives 16384 + 256 + 3 = 16643.
     */
    private static LengthAndPositon getLengthAndPosition(String hexString, int position)
            throws StringIndexOutOfBoundsException {
        int length = 0;
        int temp;
        // 最后一个扩展字节之前各扩展字节累积的值
        int temp1 = 0;
        // 最后一个扩展字节的值
        int temp2 = 0;
        int index = position;
        // 获取Length
        String lengthString;
        lengthString = hexString.substring(index, (index + 2));
        LengthAndPositon lengthAndPositon = null;
        if (!CommonUtil.tryParseStringToHexInteger(lengthString)) {
            return lengthAndPositon;
        }
        temp = Integer.parseInt(lengthString, 16);
        // 检测length扩展最高位，循环获取Lenght字段
        int num = 0;
        while (((temp >>> 7) & 1) == 1) {
            if (num >= 4) {
                return lengthAndPositon;
            }
            index = index + 2;

            // 将最高位置0
            temp = temp & ~(1 << 7);
            switch (num) {
                case 0:
                    temp1 = temp;
                    break;
                case 1:
                    temp2 = temp;
                    break;
                default:
                    // From the third continuation byte on, older digits fold into temp1:
                    // "81828304" ends with temp1 = 130 and temp2 = 3, giving length 130 * 16384 +
                    // 3 * 128 + 4.
                    temp1 = temp1 * 128 + temp2;
                    temp2 = temp;
                    break;
            }
            lengthString = hexString.substring(index, (index + 2));
            // 无法解析时返回null
            if (!CommonUtil.tryParseStringToHexInteger(lengthString)) {
                return lengthAndPositon;
            }
            temp = Integer.parseInt(lengthString, 16);
            num++;
        }
        // 如果有两个及以上扩展字节
        if (num >= 2) {
            length = temp1 * 128 * 128 + temp2 * 128 + temp;
        } else if (num == 1) {
            length = temp1 * 128 + temp;
        } else {
            length += temp;
        }
        index = index + 2;
        lengthAndPositon = new LengthAndPositon(length, index);
        return lengthAndPositon;
    }

    private static class LengthAndPositon {
        private int mLength;
        private int mPosition;

        LengthAndPositon(int length, int position) {
            this.mLength = length;
            this.mPosition = position;
        }

        public int getLength() {
            return mLength;
        }

        public int getPosition() {
            return mPosition;
        }
    }
}
