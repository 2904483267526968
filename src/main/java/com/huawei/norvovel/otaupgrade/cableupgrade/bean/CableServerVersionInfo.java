/*
 * Parcelable form of a server's version answer for a cable upgrade. It holds eight inherited
 * string fields (status, package, version name and id, description, download URL, full size and
 * change log) plus a nested CableOtaFileInfo that describes the firmware file. writeToParcel
 * writes the strings and then the nested object, and the private Parcel constructor, reached
 * through CREATOR, reads them back in the same order. getFirmwareInfo narrows the inherited getter
 * to the cable-specific file type, which setFirmwareInfo or unparcelling fills in.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.bean;

import android.os.Parcel;
import android.os.Parcelable;

import ota.version.info.ServerVersionInfo;
import app.cable.util.CableUtils;
import app.util.LogUtil;

public class CableServerVersionInfo extends ServerVersionInfo implements Parcelable {
    /**
     * 日志打印TAG
     */
    private static final String TAG = CableUtils.generateCommonTag("CableServerVersionInfo");

    /**
     * parcelable creator
     */
    public static final Parcelable.Creator<CableServerVersionInfo> CREATOR
            = new Parcelable.Creator<CableServerVersionInfo>() {
        @Override
        public CableServerVersionInfo createFromParcel(Parcel source) {
            return new CableServerVersionInfo(source);
        }

        @Override
        public CableServerVersionInfo[] newArray(int size) {
            return new CableServerVersionInfo[size];
        }
    };

    /**
     * ota文件相关信息
     */
    private CableOtaFileInfo mFirmwareInfo;

    /**
     * 构造方法
     */
    public CableServerVersionInfo() {
    }

    /**
     * Covariant override, so callers get a CableOtaFileInfo without a cast. It is null until
     * setFirmwareInfo is called or a parcel that carried one is read.
     */
    @Override
    public CableOtaFileInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

    /**
     * 设置固件升级文件信息
     *
     * @param firmwareInfo 固件升级文件信息
     */
    public void setFirmwareInfo(CableOtaFileInfo firmwareInfo) {
        mFirmwareInfo = firmwareInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            LogUtil.warnMessage(TAG, "writeToParcel param null, returns");
            return;
        }
        dest.writeString(mStatus);
        dest.writeString(mPkgName);
        dest.writeString(mVersionName);
        dest.writeString(mVersionId);
        dest.writeString(mDescription);
        dest.writeString(mDownloadUrl);
        dest.writeString(mFullSize);
        dest.writeString(mChangeLogFeature);
        // Written last and serialized through the nested object's own writeToParcel.
        // writeParcelable also records the class name so the reader can rebuild it, and a null
        // value is written as a null marker.
        dest.writeParcelable(mFirmwareInfo, flags);
    }

    private CableServerVersionInfo(Parcel source) {
        mStatus = source.readString();
        mPkgName = source.readString();
        mVersionName = source.readString();
        mVersionId = source.readString();
        mDescription = source.readString();
        mDownloadUrl = source.readString();
        mFullSize = source.readString();
        mChangeLogFeature = source.readString();
        // The CableOtaFileInfo class loader lets readParcelable find that class's CREATOR. This
        // read must stay after the eight strings to match the write order.
        mFirmwareInfo = source.readParcelable(CableOtaFileInfo.class.getClassLoader());
    }
}
