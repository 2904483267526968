/*
 * Holds one shared cache of a cable version check: server and new-version info, the local version
 * string, a status code and a checked flag, all reached through the single instance from
 * getInstance. The three object setters ignore null and keep the previous value, while setStatus
 * and setCheckedFlag store any value given. reset puts every field back to the same defaults the
 * field initializers give, so a fresh instance and a reset one look alike to callers.
 */
package cable.upgrade.manager;

import ota.version.info.ServerVersionInfo;
import app.util.LogUtil;
import com.huawei.norvovel.otaupgrade.cableupgrade.bean.CableServerVersionInfo;

/**
 * 缓存版本检查信息
 *
 */
public class CableSaveVersionInfoManager {
    /**
     * Null until setServerVersionInfo gets a non-null value, and null again after reset.
     */
    public CableServerVersionInfo  serverVersionInfo;
    public ServerVersionInfo newVersionInfo;
    /**
     * Starts as an empty string rather than null, so getLocalVersion returns "" before any set or
     * after reset.
     */
    public String localVersion = "";
    /**
     * Any int is kept as given; this class attaches no meaning to the values.
     */
    public int status = 0;
    public boolean checkedFlag = false;

    /**
     * 构造函数
     */
    public CableSaveVersionInfoManager() {
    }

    /**
     * 获取缓存版本检查信息实例
     *
     * @return CableSaveVersionInfoManager
     */
    public static CableSaveVersionInfoManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * 获取serverVersionInfo实例
     *
     * @return CableServerVersionInfo 版本信息
     */
    public CableServerVersionInfo getServerVersionInfo() {
        return serverVersionInfo;
    }

    /**
     * 获取本地版本
     *
     * @return localVersion 本地版本
     */
    public String getLocalVersion() {
        return localVersion;
    }

    /**
     * 获取新的版本信息
     *
     * @return VersionInfo 新版本信息
     */
    public ServerVersionInfo getNewVersionInfo() {
        return newVersionInfo;
    }

    /**
     * 获取版本检查状态
     *
     * @return status
     */
    public int getStatus() {
        return status;
    }

    /**
     * 获取是否已检测过版本
     *
     * @return checkedFlag
     */
    public boolean isCheckedFlag() {
        return checkedFlag;
    }

    /**
     * 置缓存为初始值
     */
    public void reset() {
        serverVersionInfo = null;
        newVersionInfo = null;
        localVersion = "";
        status = 0;
        checkedFlag = false;
    }

    /**
     * 设置线缆的服务器版本信息
     *
     * @param newServerVersionInfo CableServerVersionInfo 服务器版本信息
     */
    public void setServerVersionInfo(CableServerVersionInfo newServerVersionInfo) {
        // A null argument leaves the earlier cached value in place; only reset clears it.
        if (newServerVersionInfo == null) {
            LogUtil.warnMessage("CableSaveVersionInfoManager", "setCableServerVersionInfo, cableServerVersionInfo is null");
            return;
        }
        this.serverVersionInfo = newServerVersionInfo;
    }

    /**
     * 初始化是否已检测标志
     *
     * @param flag 是/否
     */
    public void setCheckedFlag(boolean flag) {
        checkedFlag = flag;
    }

    /**
     * 设置本地版本信息
     *
     * @param newLocalVersionInfo 本地版本信息
     */
    public void setLocalVersion(String newLocalVersionInfo) {
        if (newLocalVersionInfo == null) {
            LogUtil.warnMessage("CableSaveVersionInfoManager", "setLocalVersion is null");
            return;
        }
        localVersion = newLocalVersionInfo;
    }

    /**
     * 设置版本信息
     *
     * @param versionInfo 新版本信息
     */
    public void setNewVersionInfo(ServerVersionInfo versionInfo) {
        if (versionInfo == null) {
            LogUtil.warnMessage("CableSaveVersionInfoManager", "setNewVersionInfo is null");
            return;
        }
        this.newVersionInfo = versionInfo;
    }

    /**
     * 置缓存状态
     *
     * @param newStatus int 版本检查状态
     */
    public void setStatus(int newStatus) {
        status = newStatus;
    }

    /**
     * INSTANCE is built once by JVM class initialization, which runs at most once even when
     * several threads call getInstance together.
     */
    public static class SingletonHolder {
        public static final CableSaveVersionInfoManager INSTANCE = new CableSaveVersionInfoManager();

        public static CableSaveVersionInfoManager getInstance() {
            return INSTANCE;
        }
    }
}
