package app.calibration;

/**
 * 校准数据检查工具类
 */
public class CalibrationDataChecks {
    /**
     * 标记位掩码（字节最低位）
     */
    private static final int PLACE_HANDLE_BIT = 0b00000001;

    /**
     * 校验数据长度是否合法
     *
     * @param data 待校验数据
     * @return 数据是否合法
     */
    public static boolean isValidPacket(byte[] data) {
        if (data == null) {
            return false;
        }

        // Only arrays of exactly 20 bytes count. Null or any other length fails every check below.
        return data.length == 20;
    }

    /**
     * 获取次序为12的字节的标记位.
     *
     * @param data 数据.
     * @return int 0或1，数据非法时返回-1
     */
    public static int getFlagAt12(byte[] data) {
        if (isValidPacket(data)) {
            // Keeps only the lowest bit: 0x03 gives 1 and 0x02 gives 0. Invalid data gives -1.
            return data[12] & 0xff & PLACE_HANDLE_BIT;
        }
        return -1;
    }

    /**
     * 获取次序为14的字节的标记位.
     *
     * @param data 数据.
     * @return int 0或1，数据非法时返回-1
     */
    public static int getFlagAt14(byte[] data) {
        if (isValidPacket(data)) {
            return data[14] & 0xff & PLACE_HANDLE_BIT;
        }
        return -1;
    }

    /**
     * 判断次序为14的标记位是否置1
     *
     * @param data 数据.
     * @return this flag is set or not
     */
    public static boolean isFlagAt14Set(byte[] data) {
        return getFlagAt14(data) == 1;
    }

    /**
     * 判断次序为12的标记位是否置1
     *
     * @param data 数据.
     * @return this flag is set or not
     */
    public static boolean isFlagAt12Set(byte[] data) {
        return getFlagAt12(data) == 1;
    }

    /**
     * 判断次序为14的标记位是否复位
     *
     * @param data 数据.
     * @return this flag is reseted or not
     */
    public static boolean isFlagAt14Clear(byte[] data) {
        // Also true for invalid data, since -1 is not 1. Callers therefore treat an unreadable
        // packet as a clear flag.
        return !isFlagAt14Set(data);
    }

    /**
     * 判断次序为12的标记位是否复位
     *
     * @param data 数据.
     * @return this flag is reseted or not
     */
    public static boolean isFlagAt12Clear(byte[] data) {
        return !isFlagAt12Set(data);
    }
}
