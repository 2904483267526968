/*
 * Feeds TlvParser hex strings and checks the tree it builds. Each level holds items with tag and
 * value text, and each tag that carries nested items becomes a child node. A further test checks
 * the error codes that OtaCommandPackageManager reads out of an OTA error frame.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.common.tlv.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TlvParser on hex TLV text: nested tags and multi-byte lengths.
 */
@RunWith(RobolectricTestRunner.class)
public class TlvParserTest {
    @Test
    public void tagWithHighBitHoldsNestedItems() {
        // 01 02 ABCD | 81 06 (07 01 41, 02 01 05) | 03 00
        TreeNode root = TlvParser.buildTlvList("0102ABCD8106070141020105" + "0300");

        // Tag 81 has the 0x80 bit set, so its 6 value bytes become two items of a child node
        // rather than one value of the root.
        assertEquals(2, root.getItems().size());
        assertEquals("01", root.getItems().get(0).getTag());
        assertEquals("ABCD", root.getItems().get(0).getValue());
        assertEquals("03", root.getItems().get(1).getTag());
        // A zero length gives an item with an empty value, not a missing item.
        assertEquals("", root.getItems().get(1).getValue());
        assertEquals(1, root.getChildren().size());
        TreeNode child = root.getChildren().get(0);
        assertEquals(2, child.getItems().size());
        assertEquals("07", child.getItems().get(0).getTag());
        assertEquals("41", child.getItems().get(0).getValue());
        assertEquals("05", child.getItems().get(1).getValue());
    }

    @Test
    public void otaErrorFrameGivesItsTwoCodesAndAnEmptyFrameNone() {
        // The result always has two slots, and the slot whose code the frame lacks keeps 0; a
        // frame with no items gives an empty array.
        OtaCommandPackageManager codes = OtaCommandPackageManager.getInstance();

        // 09 xx | 13 01 05: only the 0x13 code
        assertArrayEquals(new int[] {0, 5}, codes.parseErrorCodes(HexUtils.hexToBytes("090400130105")));
        assertArrayEquals(new int[0], codes.parseErrorCodes(HexUtils.hexToBytes("090400")));
    }

    @Test
    public void twoByteLengthCoversTheWholeValue() {
        // 0x81 0x02 is 1 * 128 + 2 = 130 bytes
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 130; i++) {
            value.append("AB");
        }
        // The value spans 260 hex characters, and the 06 item after it is found only if the parser
        // skips exactly that many.
        TreeNode root = TlvParser.buildTlvList("058102" + value + "0601FF");

        assertEquals(2, root.getItems().size());
        assertEquals(value.toString(), root.getItems().get(0).getValue());
        assertEquals("06", root.getItems().get(1).getTag());
    }
}
