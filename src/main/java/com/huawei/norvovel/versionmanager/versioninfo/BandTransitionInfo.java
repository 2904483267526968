/*
 * Mutable holder for the device and package details of one client, kept in fourteen String fields.
 * They cover the fingerprint, device name and firmware version, two identifiers, language and
 * operating system, customer and distribution versions, package name, code and name, a signature
 * and mHotaVersion. Each field starts as an empty string, and each accessor reads or stores it
 * directly with no parsing, trimming or validation, so values come back exactly as they were set.
 */
package com.huawei.norvovel.versionmanager.versioninfo;

/**
 * Band transition information
 */
public class BandTransitionInfo {
    /**
     * Every String field here starts as "" rather than null, so getters return "" before any set;
     * a setter given null stores null and its getter then returns null.
     */
    private String mFingerPrint = "";

    private String mDeviceName = "";

    private String mFirmwareVersion = "";

    private String mImei = "";

    private String mImsi = "";

    private String mLanguage = "";

    private String mOperateSystem = "";

    private String mCustomerVersion = "";

    private String mDistributionVersion = "";

    private String mPackageName = "";

    /**
     * The package version code is held as a String, not a number, so it is stored and returned as
     * text with no numeric conversion or ordering.
     */
    private String mPackageVersionCode = "";

    private String mPackageVersionName = "";

    private String mSignature = "";

    private String mHotaVersion = "";

    public String getFingerPrint() {
        return mFingerPrint;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public String getImei() {
        return mImei;
    }

    public void setImei(String imei) {
        mImei = imei;
    }

    public String getImsi() {
        return mImsi;
    }

    public void setImsi(String imsi) {
        mImsi = imsi;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getOperateSystem() {
        return mOperateSystem;
    }

    public void setOperateSystem(String operateSystem) {
        mOperateSystem = operateSystem;
    }

    public String getCustomerVersion() {
        return mCustomerVersion;
    }

    public void setCustomerVersion(String customerVersion) {
        mCustomerVersion = customerVersion;
    }

    public String getDistributionVersion() {
        return mDistributionVersion;
    }

    public void setDistributionVersion(String distributionVersion) {
        mDistributionVersion = distributionVersion;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageVersionCode() {
        return mPackageVersionCode;
    }

    public void setPackageVersionCode(String packageVersionCode) {
        mPackageVersionCode = packageVersionCode;
    }

    public String getPackageVersionName() {
        return mPackageVersionName;
    }

    public void setPackageVersionName(String packageVersionName) {
        mPackageVersionName = packageVersionName;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Stores the signature as given, with no format or length check, and returns it unchanged from
     * getSignature.
     */
    public void setSignature(String signature) {
        mSignature = signature;
    }

    public String getHotaVersion() {
        return mHotaVersion;
    }

    /**
     * Like the other setters, replaces the previous value outright; there is no merging or history
     * of earlier values.
     */
    public void setHotaVersion(String hotaVersion) {
        mHotaVersion = hotaVersion;
    }

}
