/*
 * Mutable holder for the server's answer on one version: status, package and version names,
 * version id, description, download address, full package size and change-log feature text, all as
 * strings, plus an optional OtaFileInfo. CableVersionCheckManager sends it with message 210 when
 * an update is available, and CableUpgradeManager keeps the one passed to start and reads
 * getVersionId for its upgrade reports. No field is checked or given a default, so every getter
 * can return null.
 */
package ota.version.info;

public class ServerVersionInfo {
    /**
     * 升级状态
     */
    public String mStatus;
    /**
     * 包名
     */
    public String mPkgName;
    /**
     * 版本名
     */
    public String mVersionName;
    /**
     * 版本ID
     */
    public String mVersionId;
    /**
     * 版本描述信息
     */
    public String mDescription;
    /**
     * 下载地址
     */
    public String mDownloadUrl;
    /**
     * 全量包大小
     */
    public String mFullSize;
    /**
     * 更新日志特性
     */
    public String mChangeLogFeature;
    /**
     * 固件文件信息
     */
    private OtaFileInfo mFirmwareInfo;

    public String getStatus() {
        return mStatus;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getVersionId() {
        return mVersionId;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getFullSize() {
        return mFullSize;
    }

    public String getChangeLogFeature() {
        return mChangeLogFeature;
    }

    /**
     * Backed by the only private field; it is null until setFirmwareInfo is called, and the stored
     * reference itself is returned.
     */
    public OtaFileInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public void setPkgName(String pkgName) {
        this.mPkgName = pkgName;
    }

    public void setVersionName(String versionName) {
        this.mVersionName = versionName;
    }

    public void setVersionId(String versionId) {
        this.mVersionId = versionId;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }

    public void setFullSize(String fullSize) {
        this.mFullSize = fullSize;
    }

    public void setChangeLogFeature(String changeLogFeature) {
        this.mChangeLogFeature = changeLogFeature;
    }

    public void setFirmwareInfo(OtaFileInfo firmwareInfo) {
        this.mFirmwareInfo = firmwareInfo;
    }

    @Override
    public String toString() {
        // Nests the firmware info's own toString inside quotes, or prints 'null' when none is set.
        return "ServerVersionInfo { " +
                "mStatus = '" + mStatus + '\'' +
                ", mPkgName = '" + mPkgName + '\'' +
                ", mVersionName = '" + mVersionName + '\'' +
                ", mVersionId = '" + mVersionId + '\'' +
                ", mDescription = '" + mDescription + '\'' +
                ", mDownloadUrl = '" + mDownloadUrl + '\'' +
                ", mFullSize = '" + mFullSize + '\'' +
                ", mChangeLogFeature = '" + mChangeLogFeature + '\'' +
                ", mFirmwareInfo = '" + mFirmwareInfo + '\'' +
                '}';
    }
}
