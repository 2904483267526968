/*
 * Holds five numeric OTA settings and carries them across an Android Parcel. writeToParcel writes
 * three ints and then two longs, and CREATOR reads them back in that same order through the
 * setters, so the two sides must change together. A null parcel is logged on either side: reading
 * then returns null, and writing stores nothing.
 */
package com.huawei.norvovel.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.LogUtil;

/**
 * ota parameters data type
 */
public class DataOtaParameters implements Parcelable {
    /**
     * Each read fills the field written at the same position by writeToParcel. Swapping two reads
     * of the same type would silently exchange values, and swapping an int read with a long read
     * would shift every later field.
     */
    public static final Creator<DataOtaParameters> CREATOR = new Creator<DataOtaParameters>() {
        @Override
        public DataOtaParameters createFromParcel(Parcel source) {
            if (source == null) {
                LogUtil.warn(TAG, () -> "createFromParcel, source is null");
                return null;
            }

            DataOtaParameters parameters = new DataOtaParameters();
            parameters.setWaitTimeout(source.readInt());
            parameters.setDeviceRestartTimeout(source.readInt());
            parameters.setOtaUnitSize(source.readInt());
            parameters.setAckEnable(source.readLong());
            parameters.setOtaInterval(source.readLong());

            return parameters;
        }

        @Override
        public DataOtaParameters[] newArray(int size) {
            // Positive sizes get an array of the requested length. Zero or negative sizes get an
            // empty array.
            if (size <= 0) {
                return new DataOtaParameters[0];
            }
            return new DataOtaParameters[size];
        }
    };

    private static final int PARAMS_MAX_NUM = 10;
    private static final String TAG = LogUtil.buildTag("DataOtaParameters");

    private int mWaitTimeout;
    private int mDeviceRestartTimeout;
    private int mOtaUnitSize;
    /**
     * Kept as a long and parceled with writeLong/readLong, so any change to its type must be made
     * on both parcel sides.
     */
    private long mAckEnableState;
    /**
     * Explicitly zero, which matches Java's default for a long field.
     */
    private long mOtaInterval = 0;

    public long getAckEnable() {
        return mAckEnableState;
    }

    public int getDeviceRestartTimeout() {
        return mDeviceRestartTimeout;
    }

    public long getOtaInterval() {
        return mOtaInterval;
    }

    public int getOtaUnitSize() {
        return mOtaUnitSize;
    }

    public int getWaitTimeout() {
        return mWaitTimeout;
    }

    public void setAckEnable(long ackEnable) {
        mAckEnableState = ackEnable;
    }

    public void setDeviceRestartTimeout(int deviceRestartTimeout) {
        mDeviceRestartTimeout = deviceRestartTimeout;
    }

    public void setOtaInterval(long otaInterval) {
        mOtaInterval = otaInterval;
    }

    public void setOtaUnitSize(int otaUnitSize) {
        mOtaUnitSize = otaUnitSize;
    }

    public void setWaitTimeout(int waitTimeout) {
        mWaitTimeout = waitTimeout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // With a null destination nothing is written, so no partial record is ever produced.
        if (dest == null) {
            LogUtil.warn(TAG, () -> "writeToParcel, parcel is null");
            return;
        }

        // Order is waitTimeout, deviceRestartTimeout, otaUnitSize, ackEnable, otaInterval, which
        // mirrors createFromParcel line for line.
        dest.writeInt(mWaitTimeout);
        dest.writeInt(mDeviceRestartTimeout);
        dest.writeInt(mOtaUnitSize);
        dest.writeLong(mAckEnableState);
        dest.writeLong(mOtaInterval);
    }
}
