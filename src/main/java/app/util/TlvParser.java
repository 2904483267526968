package app.util;

import app.common.tlv.TlvItem;
import app.common.tlv.TreeNode;

/**
 * Parses a hex string of one-byte tags, variable-length lengths and values into a TreeNode. Tags
 * with the high bit set hold nested TLVs.
 */
public class TlvParser {
    public static final String logTag = LogUtil.buildTag("TlvUtil");

    /**
     * build the Tlv list.
     *
     * @param hexString input hex string
     * @return the Tlv list from the hexString
     */
    public static TreeNode buildTlvList(String hexString) {
        TreeNode list = new TreeNode();
        if (hexString == null) {
            LogUtil.warn(logTag, () -> "buildTlvList, hexString is null");
            return list;
        }

        TlvLength lenResult;
        int lenValue;
        int nextIndex;
        int currentIndex = 0;
        try {
            // if currentIndex goes to the end of hexString, will out of bound, so need to be stopped
            while (currentIndex != hexString.length()) {
                // A tag is always one byte, two hex characters.
                String tagValue = hexString.substring(currentIndex, currentIndex + 2);
                currentIndex += tagValue.length();

                // get length
                lenResult = readTlvLength(hexString, currentIndex);
                if (lenResult == null) {
                    // An invalid length discards everything parsed so far. An exception instead
                    // keeps the items read before it.
                    return new TreeNode();
                }
                lenValue = lenResult.getLength();
                currentIndex = lenResult.getNextIndex();

                // get value
                String value = "";
                if (lenValue == 0) {
                    list.getItems().add(new TlvItem(tagValue, lenValue, value));
                    continue;
                }
                // The length counts bytes at two hex characters each, so length 3 spans six
                // characters.
                nextIndex = currentIndex + lenValue * 2;
                if (nextIndex > hexString.length()) {
                    return new TreeNode();
                }
                value = hexString.substring(currentIndex, nextIndex);

                // iterator move to next
                currentIndex += value.length();

                // if value contains child item, value is replaced the children items
                if (StringUtils.isHexString(tagValue) && 1 == Integer.parseInt(tagValue, 16) >>> 7) {
                    // For tags 0x80 to 0xFF the value is parsed recursively and added as a child
                    // node instead of an item.
                    TreeNode subList = buildTlvList(value);
                    list.getChildren().add(subList);
                } else {
                    list.getItems().add(new TlvItem(tagValue, lenValue, value));
                }
            }
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            // An odd-length or truncated string ends up here through substring, and the partial
            // list is returned.
            LogUtil.warn(logTag, () -> "buildTlvList exception, message = " + e.getMessage());
        }
        return list;
    }

    /**
     * read a tlv length starting at currentIndex; while a length byte has its high bit set,
     * its lower 7 bits are kept and the next byte is read.
     *
     * @param tlvString input hex string
     * @param currentIndex index of the first length byte
     * @return the length and the index after it, or null if the length is invalid
     */
    public static TlvLength readTlvLength(String tlvString, int currentIndex) {
        String tagLen = tlvString.substring(currentIndex, currentIndex + 2);
        if (!StringUtils.isHexString(tagLen)) {
            return null;
        }
        int length = Integer.parseInt(tagLen, 16);
        int len = 0;
        int backCount = 0;
        int firstBack = 0;
        int secondBack = 0;
        // Each set high bit adds a 7-bit group. "8105" gives 1 * 128 + 5 = 133 with the next index
        // two bytes on, while "05" alone gives 5.
        while (0x01 == ((length >>> 7) & 1)) {
            // More than four continuation bytes are rejected.
            if (backCount >= 4) {
                return null;
            }
            currentIndex += 2;
            length = length & 0x7F;
            len = len * 128 + length;
            if (backCount == 0) {
                firstBack = length;
            } else if (backCount == 1) {
                secondBack = length;
            }
            String lengthTag = tlvString.substring(currentIndex, currentIndex + 2);
            if (!StringUtils.isHexString(lengthTag)) {
                return null;
            }
            length = Integer.parseInt(lengthTag, 16);
            backCount++;
        }
        if (backCount == 2) {
            // For example, "818203" gives 1 * 16384 + 2 * 128 + 3 = 16643.
            len = firstBack * 128 * 128
                + secondBack * 128
                + length;
        } else if (backCount == 1) {
            len = firstBack * 128 + length;
        } else {
            len = len * 128 + length;
        }
        currentIndex += 2;
        return new TlvLength(len, currentIndex);
    }

    /**
     * a parsed tlv length and the index that follows it
     */
    public static class TlvLength {
        public int length;
        public int nextIndex;

        public TlvLength(int length, int nextIndex) {
            this.length = length;
            this.nextIndex = nextIndex;
        }

        public int getLength() {
            return length;
        }

        public int getNextIndex() {
            return nextIndex;
        }
    }
}
