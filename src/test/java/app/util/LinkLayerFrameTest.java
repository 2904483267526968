/*
 * Checks LinkLayerPacketCodec in both directions. wrapCommandPackets turns a command into frames
 * no longer than the size given to the constructor. parseResponsePacket turns frames back into
 * Frame objects, whether it is fed raw bytes or the hex text that assembleResponse returns. The
 * tests cover one frame, slices that must be joined, and a frame cut across two notifications,
 * where the codec has to keep the cut-off bytes between calls.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.common.tlv.Frame;
import app.scan.LinkLayerPacketCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Link-layer frames built by LinkLayerPacketCodec with the CrcUtils check bytes, parsed back.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkLayerFrameTest {
    @Test
    public void singleFrameCarriesCrcAndParsesBack() {
        byte[] command = {0x01, 0x07, 0x07, 0x00};
        LinkLayerPacketCodec codec = new LinkLayerPacketCodec(20);

        List<byte[]> frames = codec.wrapCommandPackets(command.length, command);

        assertEquals(1, frames.size());
        // 5A, length 0005, control 00, command, CRC-16/CCITT-FALSE of the 8 bytes before it
        byte[] expected = {0x5A, 0x00, 0x05, 0x00, 0x01, 0x07, 0x07, 0x00, 0x42, (byte) 0x94};
        // The length field 0005 counts the control byte plus the 4 command bytes, and the two
        // check bytes end the 10-byte frame.
        assertArrayEquals(expected, frames.get(0));
        // Parsing the frame just built must give back the command alone, without header or check
        // bytes.
        List<Frame> parsed = codec.parseResponsePacket(expected.length, frames.get(0));
        assertEquals(1, parsed.size());
        assertArrayEquals(command, parsed.get(0).getData());
    }

    @Test
    public void frameCutInItsHeaderIsJoinedAndTheNextFrameStandsAlone() throws Exception {
        LinkLayerPacketCodec codec = new LinkLayerPacketCodec(20);
        byte[] first = codec.wrapCommandPackets(4, new byte[] {0x01, 0x07, 0x07, 0x00}).get(0);
        byte[] second = codec.wrapCommandPackets(4, new byte[] {0x01, 0x0F, 0x01, 0x01}).get(0);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write(first);
        // The chunk holds the whole first frame plus only the 0x5A byte and the high length byte
        // of the second, as one notification might carry them.
        chunk.write(second, 0, 2);

        // as the receiver feeds each notification: joined text first, then parsed
        String text = codec.assembleResponse(chunk.size(), chunk.toByteArray());
        // assembleResponse returns hex text, so half its length is the byte count; only the first
        // frame is complete, and the two trailing bytes stay inside the codec.
        assertEquals(1, codec.parseResponsePacket(text.length() / 2, HexUtils.hexToBytes(text)).size());
        // The rest of the second frame is fed next and joins the kept bytes into one whole frame.
        text = codec.assembleResponse(second.length - 2, Arrays.copyOfRange(second, 2, second.length));
        List<Frame> parsed = codec.parseResponsePacket(text.length() / 2, HexUtils.hexToBytes(text));
        assertEquals(1, parsed.size());
        assertArrayEquals(new byte[] {0x01, 0x0F, 0x01, 0x01}, parsed.get(0).getData());

        // Fed alone, the first frame parses by itself, which shows nothing was left over after the
        // joined frame.
        text = codec.assembleResponse(first.length, first);
        parsed = codec.parseResponsePacket(text.length() / 2, HexUtils.hexToBytes(text));
        assertEquals(1, parsed.size());
        assertArrayEquals(new byte[] {0x01, 0x07, 0x07, 0x00}, parsed.get(0).getData());
    }

    @Test
    public void slicedFramesJoinBackIntoTheCommand() throws Exception {
        byte[] command = new byte[30];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) (i + 1);
        }
        LinkLayerPacketCodec codec = new LinkLayerPacketCodec(20);

        List<byte[]> frames = codec.wrapCommandPackets(command.length, command);

        // A 30-byte command does not fit one 20-byte frame, so it comes out as three.
        assertEquals(3, frames.size());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            stream.write(frame);
        }
        byte[] joined = stream.toByteArray();
        // Parsing the three frames back to back yields one Frame holding all 30 bytes in order.
        List<Frame> parsed = codec.parseResponsePacket(joined.length, joined);
        assertEquals(1, parsed.size());
        assertTrue(parsed.get(0).isEnabled());
        assertArrayEquals(command, parsed.get(0).getData());
    }
}
