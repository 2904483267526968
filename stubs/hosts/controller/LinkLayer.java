/*
 * Stand-in part: the VR controller's own end of the link layer, written from the frame format and not from the
 * app's codec, so that a fault in the app's codec shows. A frame is 0x5A, a two-byte big-endian length (control
 * byte + [FSN] + payload), a control byte whose low two bits say 0 whole, 1 first, 2 middle, 3 last slice, an FSN
 * byte (slice index from 0) on slices only, the payload, and a CRC-16/CCITT-FALSE (polynomial 0x1021, start
 * 0xFFFF) of every byte before it, high byte first.
 */
package controller;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds and reads link-layer frames on the controller's side. */
final class LinkLayer {
    private LinkLayer() {
    }

    /** CRC-16/CCITT-FALSE of data[from, to). */
    static int crc(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /** The frames of one message: one whole frame if it fits in maxFrame bytes, else slices of maxFrame - 7. */
    static List<byte[]> frames(byte[] message, int maxFrame) {
        List<byte[]> frames = new ArrayList<>();
        if (message.length + 6 <= maxFrame) {
            frames.add(frame(0, -1, message, 0, message.length));
            return frames;
        }
        int sliceSize = maxFrame - 7;
        int count = (message.length + sliceSize - 1) / sliceSize;
        for (int i = 0; i < count; i++) {
            int from = i * sliceSize;
            int control = i == 0 ? 1 : i == count - 1 ? 3 : 2;
            frames.add(frame(control, i, message, from, Math.min(message.length, from + sliceSize)));
        }
        return frames;
    }

    private static byte[] frame(int control, int fsn, byte[] message, int from, int to) {
        int head = fsn < 0 ? 4 : 5;
        byte[] frame = new byte[head + (to - from) + 2];
        int length = frame.length - 5;
        frame[0] = 0x5A;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[3] = (byte) control;
        if (fsn >= 0) {
            frame[4] = (byte) fsn;
        }
        System.arraycopy(message, from, frame, head, to - from);
        int crc = crc(frame, 0, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /** Joins written chunks into frames and slices into messages; drops bytes outside frames and bad frames. */
    static final class Reader {
        private byte[] pending = new byte[0];

        private final ByteArrayOutputStream slices = new ByteArrayOutputStream();

        private int nextFsn;

        /** Frames dropped for a wrong CRC, a wrong slice order or a bad length, and bytes outside any frame. */
        int faults;

        /** Takes one written chunk; returns the messages it completes. */
        synchronized List<byte[]> read(byte[] chunk) {
            byte[] data = Arrays.copyOf(pending, pending.length + chunk.length);
            System.arraycopy(chunk, 0, data, pending.length, chunk.length);
            List<byte[]> messages = new ArrayList<>();
            int at = 0;
            while (at < data.length) {
                if (data[at] != 0x5A) {
                    faults++;
                    at++;
                    continue;
                }
                if (data.length - at < 3) {
                    break;
                }
                int total = (((data[at + 1] & 0xFF) << 8) | (data[at + 2] & 0xFF)) + 5;
                if (data.length - at < total) {
                    break;
                }
                int end = at + total;
                int crc = ((data[end - 2] & 0xFF) << 8) | (data[end - 1] & 0xFF);
                if (total < 6 || crc != crc(data, at, end - 2)) {
                    faults++;
                } else {
                    readFrame(data, at, end, messages);
                }
                at = end;
            }
            pending = Arrays.copyOfRange(data, at, data.length);
            return messages;
        }

        private void readFrame(byte[] data, int at, int end, List<byte[]> messages) {
            int control = data[at + 3] & 3;
            if (control == 0) {
                messages.add(Arrays.copyOfRange(data, at + 4, end - 2));
                return;
            }
            int fsn = data[at + 4] & 0xFF;
            if (control == 1) {
                slices.reset();
                nextFsn = 0;
            }
            if (fsn != nextFsn || end - 2 < at + 5) {
                faults++;
                return;
            }
            nextFsn++;
            slices.write(data, at + 5, end - 2 - (at + 5));
            if (control == 3) {
                messages.add(slices.toByteArray());
                slices.reset();
            }
        }
    }
}
