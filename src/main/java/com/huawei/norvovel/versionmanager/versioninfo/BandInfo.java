/*
 * Mutable bean describing one available version: names and text, download and storage paths, two
 * checksums, two sizes, update-policy flags and a minimum app code. Each accessor reads or stores
 * its field directly, with no validation, conversion or cross-field checks. String fields start
 * empty, the long sizes start at 0, and three of the five int fields start at -1. Some values come
 * in two forms, such as the text mFileSize beside the long sizes and the string forced-update
 * flags beside the int mForceRemind, and setting one form never changes the other.
 */
package com.huawei.norvovel.versionmanager.versioninfo;

/**
 * BandInfo
 */
public class BandInfo {
    /**
     * name
     */
    private String mName = "";

    /**
     * version
     */
    private String mVersion = "";

    /**
     * versionId
     */
    private String mVersionId = "";

    /**
     * description
     */
    private String mDescription = "";

    /**
     * url
     */
    private String mUrl = "";

    /**
     * createTime
     */
    private String mCreateTime = "";

    /**
     * fileSize
     */
    private String mFileSize = "";

    /**
     * destination path
     */
    private String mDestinationPath = "";

    /**
     * source path
     */
    private String mSourcePath = "";

    /**
     * package name
     */
    private String mPackageName = "";

    /**
     * file name
     */
    private String mFileName = "";

    /**
     * version name
     */
    private String mVersionName = "";

    /**
     * version code
     */
    private String mVersionCode = "";

    /**
     * md5
     */
    private String mMd5 = "";

    /**
     * new md5
     */
    private String mNewMd5 = "";

    /**
     * download URL
     */
    private String mDownloadUrl = "";

    /**
     * forced update
     */
    private String mForcedUpdate = "";

    /**
     * app forced update
     */
    private String mAppForcedUpdate = "";

    /**
     * storage path
     */
    private String mStoragePath = "";

    /**
     * byteSize
     */
    private long mByteSize = 0;

    /**
     * newByteSize
     */
    private long mNewByteSize = 0;

    /**
     * The component ID
     */
    private int mComponentId;

    /**
     * Force prompt to upgrade
     */
    private int mForceRemind = -1;

    /**
     * Status
     */
    private int mStatus = -1;

    /**
     * Cycle query flag bit
     */
    private int mAutoPollyInCycle = -1;

    /**
     * Minimum app code
     */
    private int mMinAppCode = 0;

    /**
     * Returns "" rather than null until setName runs, as every String getter here does; a setter
     * passed null makes its getter return null.
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getVersionId() {
        return mVersionId;
    }

    public void setVersionId(String versionId) {
        mVersionId = versionId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(String createTime) {
        mCreateTime = createTime;
    }

    /**
     * Stores the size as text without parsing it, so mByteSize keeps its own value and the two can
     * disagree until each is set.
     */
    public void setFileSize(String fileSize) {
        mFileSize = fileSize;
    }

    public String getDestinationPath() {
        return mDestinationPath;
    }

    public void setDestinationPath(String destinationPath) {
        mDestinationPath = destinationPath;
    }

    public String getSourcePath() {
        return mSourcePath;
    }

    public void setSourcePath(String sourcePath) {
        mSourcePath = sourcePath;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(String versionCode) {
        mVersionCode = versionCode;
    }

    public String getMd5() {
        return mMd5;
    }

    /**
     * Only mMd5 changes here; mNewMd5 keeps whatever setNewMd5 last stored, so the two checksums
     * are updated independently.
     */
    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public String getNewMd5() {
        return mNewMd5;
    }

    public void setNewMd5(String newMd5) {
        mNewMd5 = newMd5;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public String getForcedUpdate() {
        return mForcedUpdate;
    }

    public void setForcedUpdate(String forcedUpdate) {
        mForcedUpdate = forcedUpdate;
    }

    public String getAppForcedUpdate() {
        return mAppForcedUpdate;
    }

    public void setAppForcedUpdate(String appForcedUpdate) {
        mAppForcedUpdate = appForcedUpdate;
    }

    public String getStoragePath() {
        return mStoragePath;
    }

    public void setStoragePath(String storagePath) {
        mStoragePath = storagePath;
    }

    public long getByteSize() {
        return mByteSize;
    }

    /**
     * Accepts any long, negatives included; since the field starts at 0, a reader cannot tell an
     * explicit 0 from a size that was never set.
     */
    public void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }

    public long getNewByteSize() {
        return mNewByteSize;
    }

    /**
     * Independent of mByteSize, just as mNewMd5 is of mMd5, so a caller updating both sizes must
     * call both setters.
     */
    public void setNewByteSize(long newByteSize) {
        mNewByteSize = newByteSize;
    }

    /**
     * mComponentId has no initializer and so starts at 0, unlike mForceRemind, mStatus and
     * mAutoPollyInCycle, which start at -1.
     */
    public void setComponentId(int componentId) {
        mComponentId = componentId;
    }

    /**
     * Returns -1 until setForceRemind is called, because the field is initialised to -1; unlike
     * the String forced-update fields, this flag is an int.
     */
    public int getForceRemind() {
        return mForceRemind;
    }

    public void setForceRemind(int forceRemind) {
        mForceRemind = forceRemind;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Stores any int with no range check; because -1 is also the initial value, setting -1 leaves
     * the object reading as if the status were never set.
     */
    public void setStatus(int status) {
        mStatus = status;
    }

    public int getAutoPollyInCycle() {
        return mAutoPollyInCycle;
    }

    public void setAutoPollyInCycle(int autoPollyInCycle) {
        mAutoPollyInCycle = autoPollyInCycle;
    }

    public int getMinAppCode() {
        return mMinAppCode;
    }

    /**
     * This field starts at 0 rather than -1, so getMinAppCode returns 0 before any set call, the
     * same value a caller could set on purpose.
     */
    public void setMinAppCode(int minAppCode) {
        mMinAppCode = minAppCode;
    }
}
