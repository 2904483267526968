/*
 * Holds the fields of one upgrade status report as plain values. The OtaReportUtil factory methods
 * and the caller fill them, and OtaReportUtil.createReportBody turns them into a JSON body. Every
 * field except operateType and downloadInterrupted is a string, and null strings are left out of
 * that body.
 */
package ota.report;

/**
 * 上报升级信息封装类
 *
 */
public class OtaReportInfo {

    /**
     * Any string field may stay null; createReportBody then omits that key from the JSON.
     */
    public String clientVersion;
    public String deviceId;
    public String appId;
    public String versionId;
    public String deviceName;

    public String downloadStartTime;
    public String downloadEndTime;
    public String downloadSize;
    public String descriptionInfo;

    /**
     * Sent as "1" when true and "0" when false.
     */
    public boolean downloadInterrupted;

    // 上报类型
    public int operateType;

    public String getAppId() {
        return appId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getDescriptionInfo() {
        return descriptionInfo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDownloadEndTime() {
        return downloadEndTime;
    }

    public String getDownloadSize() {
        return downloadSize;
    }

    public String getDownloadStartTime() {
        return downloadStartTime;
    }

    public int getOperateType() {
        return operateType;
    }

    public String getVersionId() {
        return versionId;
    }

    public boolean isDownloadInterrupted() {
        return downloadInterrupted;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setDescriptionInfo(String descriptionInfo) {
        this.descriptionInfo = descriptionInfo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDownloadEndTime(String downloadEndTime) {
        this.downloadEndTime = downloadEndTime;
    }

    public void setDownloadInterrupted(boolean downloadInterrupted) {
        this.downloadInterrupted = downloadInterrupted;
    }

    public void setDownloadSize(String downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setDownloadStartTime(String downloadStartTime) {
        this.downloadStartTime = downloadStartTime;
    }

    @Override
    public String toString() {
        // Omits deviceId, so the report that reportOtaStatus logs does not contain the device
        // identifier.
        return "OtaReportInfo { "
            + "mOperateType = " + operateType
            + ", mClientVersion = '" + clientVersion + '\''
            + ", mVersionId = '" + versionId + '\''
            + ", mAppId = '" + appId + '\''
            + ", mDeviceName = '" + deviceName + '\''
            + ", mDownloadStartTime = '" + downloadStartTime + '\''
            + ", mDownloadEndTime = '" + downloadEndTime + '\''
            + ", mDownloadSize = '" + downloadSize + '\''
            + ", mDescriptionInfo = '" + descriptionInfo + '\''
            + ", mDownloadInterrupted = " + downloadInterrupted
            + '}';
    }

    /**
     * Sent as its decimal string under operateType; for example 2 becomes "2".
     */
    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }
}
