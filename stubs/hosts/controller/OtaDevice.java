/*
 * Stand-in part: the VR controller's firmware-transfer side (OTA, service 9). Controller makes one for itself; it
 * hooks the OTA commands through Controller's answer(...) API and plays the controller's end of what the app's
 * device.ota.OtaManager and device.ota.OtaFileTransfer send, computing each answer from the request and its own
 * state. TLVs are one tag byte, a length (7-bit groups, high bit set on all but the last) and a big-endian value.
 *
 *   9/1 allow query  (1 package version, 2 package size, 3 mode)
 *                    -> 0x7F result: 100000, 109002 when the battery is under the threshold, 100006 for a size
 *                       not larger than the image header; 4 threshold (%)
 *   9/2 parameters   -> 1 wait timeout (s), 2 restart timeout (s), 3 unit size (bytes of one 9/4 frame, 9 of
 *                       them framing), 4 interval (ms), 5 ack (1: the app echoes each apply request as 9/3)
 *   9/9 start        -> ack, then 1/17 interval, 9/5 size (1 package size, 2 bytes held) and the first 9/3
 *                       apply request (1 offset, 2 length; 3 bitmap on a repeat only: bit i, least significant
 *                       first, is packet i of the window, 1 held, 0 to send again)
 *   9/3 (from app)   the ack: must equal the last apply request's TLVs and come before its data
 *   9/4 [sn][chunk]  packet sn of the window: its place and length are checked (a missing or wrong one is asked
 *                    again, at most 3 times a transfer); after the window's last packet comes the next apply
 *                    request or, at the end, 9/7 status (100000, or 100001 when a window stayed incomplete) and
 *                    9/6 validity
 *   9/6 (from app)   end of transfer: a valid image is installed, and the controller reports the package version
 *                    of the allow query as its firmware version on 1/7.
 * An image is valid (9/6 value 1, else 0) when its header is whole: bytes 4 to 7 hold, little-endian, the size
 * that follows the 256-byte header; and, when a test named the image the controller expects, the bytes held are
 * that image. Every fault of the app's side (a wrong ack, data before its ack, a packet out of place) is counted.
 */
package controller;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;

/** The controller's firmware update: allow query, parameters, apply requests, data check and install. */
public final class OtaDevice {
    /** Battery level (%) under which the controller refuses an update. */
    public static final int BATTERY_THRESHOLD = 20;

    private static final int OK = 100000;

    private static final int LOW_BATTERY = 109002;

    private static final int INCOMPLETE = 100001;

    private static final int PARAMETER_ERROR = 100006;

    private static final int WAIT_SECONDS = 30;

    private static final int RESTART_SECONDS = 60;

    private static final int UNIT_SIZE = 100;

    /** Bytes of a 9/4 frame that are not image data: the app counts 9. */
    private static final int UNIT_OVERHEAD = 9;

    private static final int INTERVAL_MILLIS = 10;

    private static final int WINDOW_PACKETS = 16;

    /** Bytes of the image header; the size in it counts what follows. */
    private static final int HEADER = 256;

    private static final int MAX_REPEATS = 3;

    private final Controller controller;

    private byte[] image;

    private int battery = 80;

    private String packageVersion;

    private byte[] held;

    private BitSet windowHeld = new BitSet();

    private int windowOffset;

    private int windowLength;

    private int lastAsked;

    private int repeats;

    private byte[] lastRequest;

    private boolean acked;

    private boolean valid;

    private int faults;

    private String installed;

    /** Hooks the OTA commands of {@code controller}. */
    OtaDevice(Controller controller) {
        this.controller = controller;
        controller.answer(9, 1, this::allowQuery);
        controller.answer(9, 2, request -> parameters());
        controller.answer(9, 9, this::start);
        controller.answer(9, 3, this::ack);
        controller.answer(9, 4, this::data);
        controller.answer(9, 6, request -> end());
    }

    /** Names the image the controller must receive for the transfer to be valid. */
    public synchronized OtaDevice expect(byte[] expected) {
        image = expected.clone();
        return this;
    }

    /** Sets the battery level in percent (default 80). */
    public synchronized OtaDevice battery(int percent) {
        battery = percent;
        return this;
    }

    /** Faults seen in what the app sent (wrong ack, data before its ack, packets out of place). */
    public synchronized int faults() {
        return faults;
    }

    /** Windows asked again because packets were missing or out of place. */
    public synchronized int repeats() {
        return repeats;
    }

    /** The version installed by the last valid transfer, or null. */
    public synchronized String installed() {
        return installed;
    }

    private synchronized byte[] allowQuery(byte[] request) {
        packageVersion = new String(value(request, 1), StandardCharsets.UTF_8);
        int size = (int) number(value(request, 2));
        int result = size <= HEADER ? PARAMETER_ERROR : battery < BATTERY_THRESHOLD ? LOW_BATTERY : OK;
        if (result == OK) {
            held = new byte[size];
        }
        return message(9, 1, tlv(0x7F, bytes(result, 4)), tlv(4, bytes(BATTERY_THRESHOLD, 1)));
    }

    private byte[] parameters() {
        return message(9, 2, tlv(1, bytes(WAIT_SECONDS, 1)), tlv(2, bytes(RESTART_SECONDS, 1)),
            tlv(3, bytes(UNIT_SIZE, 1)), tlv(4, bytes(INTERVAL_MILLIS, 1)), tlv(5, bytes(1, 1)));
    }

    private synchronized byte[] start(byte[] request) {
        if (held == null || number(value(request, 1)) != 1) {
            faults++;
            return null;
        }
        controller.send(message(9, 9, tlv(0x7F, bytes(OK, 4))));
        controller.send(message(1, 17, tlv(1, bytes(INTERVAL_MILLIS, 1))));
        controller.send(message(9, 5, tlv(1, bytes(held.length, 4)), tlv(2, bytes(0, 4))));
        repeats = 0;
        askWindow(0, new BitSet());
        return null;
    }

    /** Asks for the window at {@code offset}; a repeat names the packets already held. */
    private void askWindow(int offset, BitSet alreadyHeld) {
        int unit = UNIT_SIZE - UNIT_OVERHEAD;
        windowOffset = offset;
        windowLength = Math.min(WINDOW_PACKETS * unit, held.length - offset);
        windowHeld = alreadyHeld;
        lastAsked = packets() - 1;
        while (lastAsked > 0 && alreadyHeld.get(lastAsked)) {
            lastAsked--;
        }
        byte[] tlvs = join(tlv(1, bytes(offset, 4)), tlv(2, bytes(windowLength, 4)));
        if (!alreadyHeld.isEmpty()) {
            tlvs = join(tlvs, tlv(3, Arrays.copyOf(alreadyHeld.toByteArray(), (packets() + 7) / 8)));
        }
        lastRequest = tlvs;
        acked = false;
        controller.send(join(new byte[] {9, 3}, tlvs));
    }

    private synchronized byte[] ack(byte[] request) {
        byte[] echoed = Arrays.copyOfRange(request, 2, request.length);
        if (lastRequest == null || acked || !Arrays.equals(lastRequest, echoed)) {
            faults++;
        }
        acked = true;
        return null;
    }

    private synchronized byte[] data(byte[] request) {
        if (held == null || lastRequest == null || request.length < 3) {
            faults++;
            return null;
        }
        if (!acked) {
            faults++;
        }
        int unit = UNIT_SIZE - UNIT_OVERHEAD;
        int sn = request[2] & 0xFF;
        int from = windowOffset + sn * unit;
        int length = Math.min(unit, windowOffset + windowLength - from);
        if (sn >= packets() || windowHeld.get(sn) || request.length - 3 != length) {
            faults++;
        } else {
            System.arraycopy(request, 3, held, from, length);
            windowHeld.set(sn);
        }
        if (sn >= lastAsked) {
            windowDone();
        }
        return null;
    }

    /** The packets of the current window. */
    private int packets() {
        int unit = UNIT_SIZE - UNIT_OVERHEAD;
        return (windowLength + unit - 1) / unit;
    }

    private void windowDone() {
        if (windowHeld.cardinality() < packets()) {
            if (++repeats > MAX_REPEATS) {
                lastRequest = null;
                controller.send(message(9, 7, tlv(1, bytes(INCOMPLETE, 4))));
                return;
            }
            askWindow(windowOffset, (BitSet) windowHeld.clone());
            return;
        }
        int next = windowOffset + windowLength;
        if (next < held.length) {
            askWindow(next, new BitSet());
            return;
        }
        lastRequest = null;
        long declared = number(new byte[] {held[7], held[6], held[5], held[4]}) + HEADER;
        valid = declared == held.length && (image == null || Arrays.equals(held, image));
        controller.send(message(9, 7, tlv(1, bytes(OK, 4))));
        controller.send(message(9, 6, tlv(1, bytes(valid ? 1 : 0, 1))));
    }

    private synchronized byte[] end() {
        if (valid) {
            valid = false;
            held = null;
            installed = packageVersion;
            controller.version(packageVersion);
            byte[] text = packageVersion.getBytes(StandardCharsets.US_ASCII);
            controller.send(message(1, 7, tlv(7, text)));
        }
        return null;
    }

    /** The value of the first TLV with this tag after the two header bytes, or an empty array. */
    private static byte[] value(byte[] message, int tag) {
        int at = 2;
        while (at + 1 < message.length) {
            int type = message[at] & 0xFF;
            int length = 0;
            int next = at + 1;
            int part;
            do {
                part = message[next++] & 0xFF;
                length = (length << 7) | (part & 0x7F);
            } while ((part & 0x80) != 0 && next < message.length);
            if (next + length > message.length) {
                break;
            }
            if (type == tag) {
                return Arrays.copyOfRange(message, next, next + length);
            }
            at = next + length;
        }
        return new byte[0];
    }

    private static long number(byte[] value) {
        long number = 0;
        for (byte b : value) {
            number = (number << 8) | (b & 0xFF);
        }
        return number;
    }

    private static byte[] bytes(long value, int count) {
        byte[] bytes = new byte[count];
        for (int i = count - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    /** A TLV with a one-byte length (values here are under 128 bytes). */
    private static byte[] tlv(int tag, byte[] value) {
        return join(new byte[] {(byte) tag, (byte) value.length}, value);
    }

    private static byte[] message(int service, int command, byte[]... tlvs) {
        return join(new byte[] {(byte) service, (byte) command}, join(tlvs));
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
