package com.huawei.norvovel.callback;

/**
 * 启动扫描对话框
 *
 */

public interface LauncherFragmentCallback {
    /**
     * 开始扫描
     */
    void onStartScan();
}
