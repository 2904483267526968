/*
 * Holds a file offset, a file length and a list of integer bitmap indexes, with plain getters and
 * setters.
 */
package com.huawei.norvovel.datatype;

import java.util.List;

/**
 * DataOtaApplyReport
 *
 */
public class DataOtaApplyReport {
    private long mFileOffset;
    private long mFileLength;
    private List<Integer> mBitmapIndex;

    public long getFileOffset() {
        return mFileOffset;
    }

    public void setFileOffset(long fileOffset) {
        this.mFileOffset = fileOffset;
    }

    public long getFileLength() {
        return mFileLength;
    }

    public void setFileLength(long fileLength) {
        this.mFileLength = fileLength;
    }

    public List<Integer> getBitmap() {
        return mBitmapIndex;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show through getBitmap; it is null
     * until set.
     */
    public void setBitmap(List<Integer> bitmapIndex) {
        this.mBitmapIndex = bitmapIndex;
    }
}
