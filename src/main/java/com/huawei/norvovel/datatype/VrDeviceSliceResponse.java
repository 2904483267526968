/*
 * Describes a slice response with flags for sliced, slice success and all data received, a total
 * length, and the data bytes, which are copied on both set and get.
 */
package com.huawei.norvovel.datatype;

/**
 * 表示是否分片的响应
 *
 */
public class VrDeviceSliceResponse {
    /**
     * Until setters change them, the defaults describe an unsliced, successful, complete response.
     */
    private boolean mIsSliced = false;
    private boolean mIsSliceSuccess = true;
    private boolean mIsAllDataReceived = true;
    private int mTotalLength;
    private byte[] mDataBytes;

    public int getTotalLength() {
        return mTotalLength;
    }

    public void setTotalLength(int totalLength) {
        this.mTotalLength = totalLength;
    }

    public boolean isSliced() {
        return mIsSliced;
    }

    public void setSliced(boolean isSliced) {
        this.mIsSliced = isSliced;
    }

    public boolean isSliceSuccess() {
        return mIsSliceSuccess;
    }

    public void setSliceSuccess(boolean isSliceSuccess) {
        this.mIsSliceSuccess = isSliceSuccess;
    }

    public boolean isAllDataReceived() {
        return mIsAllDataReceived;
    }

    public void setAllDataReceived(boolean isAllDataReceived) {
        this.mIsAllDataReceived = isAllDataReceived;
    }

    public byte[] getDataBytes() {
        // Never returns null: it returns an empty array when nothing was set.
        return mDataBytes != null ? mDataBytes.clone() : new byte[0];
    }

    public void setDataBytes(byte[] dataBytes) {
        // A null argument is ignored, so earlier bytes remain.
        if (dataBytes != null) {
            this.mDataBytes = dataBytes.clone();
        }
    }
}
