/*
 * Holds two long sizes, a valid package size and a received total, and both are zero until set.
 */
package com.huawei.norvovel.datatype;

/**
 * DataOtaPackageSizeReport
 */
public class DataOtaPackageSizeReport {
    private long mPackageValidSize;
    private long mReceivedFileSize;

    public long getPackageValidSize() {
        return mPackageValidSize;
    }

    public void setPackageValidSize(long packageValidSize) {
        this.mPackageValidSize = packageValidSize;
    }

    /**
     * 设置已接收包总大小
     *
     * @param receivedFileSize 已接收包总大小
     */
    public void setReceivedFileSize(long receivedFileSize) {
        this.mReceivedFileSize = receivedFileSize;
    }
}
