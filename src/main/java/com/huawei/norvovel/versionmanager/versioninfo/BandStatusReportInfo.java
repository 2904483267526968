/*
 * Mutable holder for one status report: an int operation type plus identifier, version and
 * destination strings, each stored and returned directly without checks.
 */
package com.huawei.norvovel.versionmanager.versioninfo;

/**
 * Status report information
 */
public class BandStatusReportInfo {
    /**
     * Starts at -1, so getOperateType returns -1 until setOperateType is called; that setter
     * accepts any int, -1 included.
     */
    private int mOperateType = -1;

    /**
     * String fields start as "" rather than null, so a report built without setters holds "" in
     * each; passing null to a setter stores null.
     */
    private String mImei = "";

    private String mVersionId = "";

    private String mClientVersion = "";

    private String mDestinationInfo = "";

    public int getOperateType() {
        return mOperateType;
    }

    public void setOperateType(int operateType) {
        mOperateType = operateType;
    }

    public String getImei() {
        return mImei;
    }

    public void setImei(String imei) {
        mImei = imei;
    }

    public String getVersionId() {
        return mVersionId;
    }

    public void setVersionId(String versionId) {
        mVersionId = versionId;
    }

    public String getClientVersion() {
        return mClientVersion;
    }

    public void setClientVersion(String clientVersion) {
        mClientVersion = clientVersion;
    }

    public String getDestinationInfo() {
        return mDestinationInfo;
    }

    public void setDestinationInfo(String destinationInfo) {
        mDestinationInfo = destinationInfo;
    }
}
