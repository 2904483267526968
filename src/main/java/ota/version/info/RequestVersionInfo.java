/*
 * Mutable request for the server version check, filled by
 * CableVersionCheckManager.startCheckServerVersion with package name, device name, version name
 * and version code before it is passed to OtaVersionChecker. sha256 and firmware are not set on
 * that path, so they stay null there.
 */
package ota.version.info;

public class RequestVersionInfo {
    /**
     * 固件SHA256编码
     */
    public String sha256;
    /**
     * 线缆设备名
     */
    public String deviceName;
    public String firmware;
    /**
     * 请求包名
     */
    public String pkgName;
    /**
     * 版本名
     */
    public String versionName;
    /**
     * 版本号
     */
    public String versionCode;

    public String getSha256() {
        return sha256;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // Omits sha256 and labels each field with an m prefix the fields themselves lack;
        // startCheckServerVersion logs this text, so the hash never shows in that log line.
        return "RequestVersionInfo { " +
                "mDeviceName = '" + deviceName + '\'' +
                ", mFirmware = '" + firmware + '\'' +
                ", mPkgName = '" + pkgName + '\'' +
                ", mVersionName = '" + versionName + '\'' +
                ", mVersionCode = '" + versionCode + '\'' +
                '}';
    }
}
