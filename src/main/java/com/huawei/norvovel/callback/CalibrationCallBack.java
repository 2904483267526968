/*
 * Reports a calibration outcome as a single integer result.
 */
package com.huawei.norvovel.callback;

public interface CalibrationCallBack {
    void onResponse(int result);
}
