package com.huawei.norvovel.newcalibration;

/**
 * 手柄校准回调接口
 */
public interface CalibrationListener {
    /**
     * 开始画8字
     */
    void onDrawEightStart();

    /**
     * 正在画8字
     */
    void onDrawingEight();

    /**
     * 画8字成功
     */
    void onDrawEightSuccess();

    /**
     * 画8字失败
     */
    void onDrawEightFailed();

    /**
     * 开始摆放手柄
     */
    void onPlaceHandleStart();

    /**
     * 正在摆放手柄
     */
    void onPlacingHandle();

    /**
     * 摆放手柄成功
     */
    void onPlaceHandleSuccess();

    /**
     * 摆放手柄失败
     */
    void onPlaceHandleFailed();

    /**
     * 校准结束
     */
    void onCalibrationFinish();
}
