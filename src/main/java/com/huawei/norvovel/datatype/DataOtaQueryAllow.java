/*
 * Carries an error code and a battery threshold for a query result.
 */
package com.huawei.norvovel.datatype;

/**
 * 调用者是否允许请求升级包数据的信息
 *
 */
public class DataOtaQueryAllow {
    private int mErrorCode;
    /**
     * Stays -1 until setBatteryThreshold is called, while the error code starts at 0.
     */
    private int mBatteryThreshold = -1;
    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public int getBatteryThreshold() {
        return mBatteryThreshold;
    }

    public void setBatteryThreshold(int batteryThreshold) {
        this.mBatteryThreshold = batteryThreshold;
    }
}
