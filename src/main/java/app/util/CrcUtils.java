package app.util;

/**
 * Check code of a link-layer frame: CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF,
 * no reflection, no final XOR) over every frame byte ahead of the check bytes.
 */
public class CrcUtils {
    public static final String TAG = LogUtil.buildTag("CrcUtils");

    private static final int POLYNOMIAL = 0x1021;

    private static final int INITIAL_VALUE = 0xFFFF;

    private CrcUtils() {
    }

    /**
     * Computes the two check bytes of a frame, high byte first. For the bytes of the ASCII text
     * "123456789" the result is {0x29, 0xB1}.
     *
     * @param data the frame from the start byte up to the last payload byte
     * @return the CRC as two bytes, big-endian
     */
    public static byte[] calculateCrc(byte[] data) {
        int crc = INITIAL_VALUE;
        for (byte value : data) {
            crc ^= (value & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return new byte[] {(byte) (crc >>> 8), (byte) crc};
    }
}
