/*
 * Describes one device by a name, an identifier and two integer states, and parcels them as two
 * strings followed by two ints. CREATOR reads the four values into locals in the write order
 * before building the object, and a null parcel is logged and yields null.
 */
package com.huawei.norvovel.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.LogUtil;

/**
 * device info
 */
public class DeviceInfo implements Parcelable {
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            if (source == null) {
                LogUtil.warn(TAG, () -> "createFromParcel, source is null");
                return null;
            }

            // Parcel.readString returns null when null was written, so a restored name or
            // identifier can be null even though fresh instances start with empty strings.
            String name = source.readString();
            String identify = source.readString();
            int activeState = source.readInt();
            int connectState = source.readInt();

            DeviceInfo info = new DeviceInfo();
            info.setDeviceName(name);
            info.setDeviceIdentify(identify);
            info.setDeviceActiveState(activeState);
            info.setDeviceConnectState(connectState);

            return info;
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            // The requested size goes straight into array creation with no range check.
            return new DeviceInfo[size];
        }
    };

    private static final String TAG = LogUtil.buildTag("DeviceInfo");

    /**
     * Fresh instances return empty strings and zero states rather than null. The setters still
     * accept null, so callers cannot rely on non-null values.
     */
    private String mDeviceName = "";
    private String mDeviceIdentify = "";
    private int mDeviceActiveState = 0;
    private int mDeviceConnectState = 0;

    public int getDeviceActiveState() {
        return mDeviceActiveState;
    }

    public int getDeviceConnectState() {
        return mDeviceConnectState;
    }

    public String getDeviceIdentify() {
        return mDeviceIdentify;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceActiveState(int deviceActiveState) {
        mDeviceActiveState = deviceActiveState;
    }

    public void setDeviceConnectState(int deviceConnectState) {
        mDeviceConnectState = deviceConnectState;
    }

    public void setDeviceIdentify(String deviceIdentify) {
        mDeviceIdentify = deviceIdentify;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            LogUtil.warn(TAG, () -> "writeToParcel, parcel is null");
            return;
        }

        // The two strings come first and then the active and connect states, matching the reads in
        // createFromParcel.
        dest.writeString(mDeviceName);
        dest.writeString(mDeviceIdentify);
        dest.writeInt(mDeviceActiveState);
        dest.writeInt(mDeviceConnectState);
    }
}
