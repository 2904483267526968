/*
 * Carries the metadata of one firmware file (source path, SHA-256 string, size, package name,
 * version name and version code) across Android Parcel boundaries, reusing the fields inherited
 * from OtaFileInfo. writeToParcel writes these six strings in a fixed order, and the private
 * Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.bean;

import android.os.Parcel;
import android.os.Parcelable;

import ota.version.info.OtaFileInfo;
import app.cable.util.CableUtils;
import app.util.LogUtil;

public class CableOtaFileInfo extends OtaFileInfo implements Parcelable {
    /**
     * 日志TAG
     */
    private static final String TAG = CableUtils.generateCommonTag("CableOtaFileInfo");

    /**
     * parcelable的creator
     */
    public static final Parcelable.Creator<CableOtaFileInfo> CREATOR = new Parcelable.Creator<CableOtaFileInfo>() {
        @Override
        public CableOtaFileInfo createFromParcel(Parcel source) {
            return new CableOtaFileInfo(source);
        }

        @Override
        public CableOtaFileInfo[] newArray(int size) {
            return new CableOtaFileInfo[size];
        }
    };

    /**
     * 构造方法
     */
    public CableOtaFileInfo() {
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them. A Parcel carries no
     * field names, so reordering either side would shift every later value into the wrong field.
     */
    private CableOtaFileInfo(Parcel source) {
        mSourcePath = source.readString();
        mSha256 = source.readString();
        mSize = source.readString();
        mPkgName = source.readString();
        mVersionName = source.readString();
        mVersionCode = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null target only logs a warning and writes nothing; no field is written in that case.
        if (dest == null) {
            LogUtil.warnMessage(TAG, "writeToParcel param null, returns");
            return;
        }
        dest.writeString(mSourcePath);
        dest.writeString(mSha256);
        dest.writeString(mSize);
        dest.writeString(mPkgName);
        dest.writeString(mVersionName);
        dest.writeString(mVersionCode);
    }
}
