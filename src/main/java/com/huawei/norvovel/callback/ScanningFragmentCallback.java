package com.huawei.norvovel.callback;

/**
 * 扫描设备Fragment
 *
 */
public interface ScanningFragmentCallback {
    /**
     * 扫描超时
     */
    void onScanTimeout();

    /**
     * 取消扫描
     */
    void onScanCancelled();
}
