package com.huawei.norvovel.callback;

/**
 * 文件传输以及升级结果回调
 *
 */

public interface OtaResultCallback {
    /**
     * 文件传输回复
     */
    void onFileRespond(int result);

    /**
     * 文件传输进度
     */
    void onFileTransferState(int progress);

    /**
     * 升级失败
     */
    void onUpgradeFailed(int errorCode, String reason);
}
