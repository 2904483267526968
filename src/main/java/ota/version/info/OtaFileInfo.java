/*
 * Mutable holder for one firmware file as reported by the version check: hash, device path, size,
 * package name, version name and version code, all kept as strings with no checks.
 * CableVersionCheckManager.handleNewVersion reads the version name from it, and a
 * ServerVersionInfo can carry one as its firmware info.
 */
package ota.version.info;

/**
 * 固件文件信息
 */
public class OtaFileInfo {
    /**
     * 固件SHA256编码
     */
    public String mSha256;
    /**
     * 固件的设备路径
     */
    public String mSourcePath;
    /**
     * 固件的大小
     */
    public String mSize;
    /**
     * 固件包名
     */
    public String mPkgName;
    /**
     * 固件版本名
     */
    public String mVersionName;
    /**
     * 固件版本号
     */
    public String mVersionCode;

    public String getSha256() {
        return mSha256;
    }

    public String getSourcePath() {
        return mSourcePath;
    }

    /**
     * Returned as stored; no number parsing happens here, so a null or non-numeric size passes
     * through to the caller.
     */
    public String getSize() {
        return mSize;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    public void setSourcePath(String firmwarePath) {
        this.mSourcePath = firmwarePath;
    }

    public void setSha256(String sha256) {
        this.mSha256 = sha256;
    }

    public void setPkgName(String pkgName) {
        this.mPkgName = pkgName;
    }

    public void setSize(String size) {
        this.mSize = size;
    }

    public void setVersionCode(String cableVersionCode) {
        this.mVersionCode = cableVersionCode;
    }

    public void setVersionName(String cableVersionName) {
        this.mVersionName = cableVersionName;
    }

    @Override
    public String toString() {
        // Prints the path before the hash, unlike the field order, and shows unset fields as
        // 'null' inside the quotes.
        return "OtaFileInfo { " +
                "mSourcePath = '" + mSourcePath + '\'' +
                ", mSha256 = '" + mSha256 + '\'' +
                ", mSize = '" + mSize + '\'' +
                ", mPkgName = '" + mPkgName + '\'' +
                ", mVersionName = '" + mVersionName + '\'' +
                ", mVersionCode = '" + mVersionCode + '\'' +
                '}';
    }
}
