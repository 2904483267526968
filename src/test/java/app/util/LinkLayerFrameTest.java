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
        assertArrayEquals(expected, frames.get(0));
        List<Frame> parsed = codec.parseResponsePacket(expected.length, frames.get(0));
        assertEquals(1, parsed.size());
        assertArrayEquals(command, parsed.get(0).getData());
    }

    @Test
    public void slicedFramesJoinBackIntoTheCommand() throws Exception {
        byte[] command = new byte[30];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) (i + 1);
        }
        LinkLayerPacketCodec codec = new LinkLayerPacketCodec(20);

        List<byte[]> frames = codec.wrapCommandPackets(command.length, command);

        assertEquals(3, frames.size());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            stream.write(frame);
        }
        byte[] joined = stream.toByteArray();
        List<Frame> parsed = codec.parseResponsePacket(joined.length, joined);
        assertEquals(1, parsed.size());
        assertTrue(parsed.get(0).isEnabled());
        assertArrayEquals(command, parsed.get(0).getData());
    }
}
