/*
 * Mutable holder for one download's state: two long counters for current progress and total size,
 * plus checksum, version code and storage path strings, each stored as given with no checks
 * between them.
 */
package com.huawei.norvovel.versionmanager.versioninfo;

/**
 * Band download information
 */
public class BandDownloadInfo {
    /**
     * Both counters start at 0 and nothing keeps this at or below mTotalSize, so a ratio of the
     * two meets a zero total until setTotalSize is called.
     */
    private long mCurrentProgress;

    private long mTotalSize;

    private String mMd5 = "";

    private String mVersionCode = "";

    private String mStoragePath = "";

    public long getCurrentProgress() {
        return mCurrentProgress;
    }

    public void setCurrentProgress(long currentProgress) {
        mCurrentProgress = currentProgress;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public void setVersionCode(String versionCode) {
        mVersionCode = versionCode;
    }

    public String getStoragePath() {
        return mStoragePath;
    }

    public void setStoragePath(String storagePath) {
        mStoragePath = storagePath;
    }
}
