package com.huawei.norvovel.newcalibration;

/**
 * 校准工具类
 */
public class CalibrationUtil {

    /**
     * 是否需要画8
     *
     * @param dataContent 手柄数据
     * @return true表示需要画8，false表示不需要
     */
    public static boolean needDrawEight(byte[] dataContent) {
        return !isDrawEightSuccess(dataContent);
    }

    /**
     * 是否需要摆放手柄
     *
     * @param dataContent 手柄数据
     * @return true表示需要摆放手柄，false表示不需要
     */
    public static boolean needPlaceHandle(byte[] dataContent) {
        return !isPlaceHandleSuccess(dataContent);
    }

    /**
     * 查看画8是否成功过
     *
     * @param dataContent 手柄数据
     * @return true表示画8成功过，false表示没有
     */
    public static boolean isDrawEightSuccess(byte[] dataContent) {
        // Magnetometer flag. Invalid data gives -1, so this returns false and needDrawEight
        // returns true.
        final int magnitudeLevel = computeMagnitudeLevel(dataContent);
        return (magnitudeLevel == 1);
    }

    /**
     * 查看摆放手柄是否成功过
     *
     * @param dataContent 手柄数据
     * @return true表示摆放手柄成功过，false表示没有
     */
    public static boolean isPlaceHandleSuccess(byte[] dataContent) {
        // Gyroscope flag. Invalid data is treated as not yet placed, so needPlaceHandle returns
        // true.
        final int gyroscopeLevel = computeGyroscopeLevel(dataContent);
        return (gyroscopeLevel == 1);
    }

    /**
     * 计算陀螺仪等级
     *
     * @param dataContent 手柄数据
     * @return 0或1，表示未达到和达到条件；其它值为错误
     */
    public static int computeGyroscopeLevel(byte[] dataContent) {
        if (!checkHandlerDataVaild(dataContent)) {
            return -1;
        }
        // Only bit 0 of byte 12 counts; for example, 0x03 gives 1 and 0xFE gives 0.
        return (dataContent[12] & 0x01);
    }

    /**
     * 计算磁力计等级
     *
     * @param dataContent 手柄数据
     * @return 0或1，表示未达到和达到条件；其它值为错误
     */
    public static int computeMagnitudeLevel(byte[] dataContent) {
        if (!checkHandlerDataVaild(dataContent)) {
            return -1;
        }
        // Only bit 0 of byte 14 counts, masked the same way as the gyroscope level.
        return (dataContent[14] & 0x01);
    }

    private static boolean checkHandlerDataVaild(byte[] dataContent) {
        // Only packets of exactly 20 bytes are read. Null, shorter or longer arrays give a level
        // of -1.
        return dataContent != null && dataContent.length == 20;
    }
}
