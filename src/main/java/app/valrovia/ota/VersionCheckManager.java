/*
 * Runs the server version check and turns its results into UI messages and stored preferences.
 * checkWithHandler stores the context and handler, treats unsupported device versions as already
 * latest, builds a request from the device version and address, sets the checking flag and runs an
 * OtaVersionChecker on the thread pool. Results return through callback; the paths that end a
 * check clear the flags, update the new-version tip, and for change-log and no-new-version results
 * record the check time that isReady compares against a 72-hour window. stop only sets the
 * cancelled flag, which onCheckNewVersion reads.
 */
package app.valrovia.ota;

import android.content.Context;
import android.os.Handler;

import app.util.LogUtil;
import app.util.SharedPrefUtil;
import app.util.VrThreadPoolManager;
import app.vr.VrDeviceManager;
import ota.OtaVersionChecker;
import ota.handler.UpgradeStateListener;
import ota.handler.VersionCheckHandler;
import ota.version.info.OtaFileInfo;
import ota.version.info.RequestVersionInfo;
import ota.version.info.ServerVersionInfo;

/**
 * 版本检测管理类
 *
 */
public class VersionCheckManager extends VersionCheckHandler {
    private static final String TAG = "ota_ValroViaVersionCheckManager";

    /**
     * 版本检测标志
     */
    public boolean checking = false;

    /**
     * 用户取消升级标志
     */
    public boolean cancelled = false;

    public Context context;

    public Handler handler;

    /**
     * Routes checker events to handlers: onCheckFailed sends 11,
     * onChangeLogFailed 16, onChangeLog 17, onFirmwareInfo 15, onAlreadyLatest 12, onUpdateAvailable
     * 13, onFileListFailed 14. onServerResponse is ignored.
     */
    public UpgradeStateListener callback = new UpgradeStateListener() {
        @Override
        public void onCheckFailed() {
            onVersionCheckFailed();
        }

        @Override
        public void onChangeLogFailed() {
            onChangeLogError();
        }

        @Override
        public void onChangeLog(String targetVersion) {
            onCheckNewVersion(targetVersion);
        }

        @Override
        public void onFirmwareInfo(OtaFileInfo otaFileInfo) {
            onFileInfoReceived(otaFileInfo);
        }

        @Override
        public void onAlreadyLatest() {
            onNoNewVersion();
        }

        @Override
        public void onUpdateAvailable(ServerVersionInfo serverVersionInfo) {
            onFirmwareInfoReceived(serverVersionInfo);
        }

        @Override
        public void onFileListFailed() {
            onFileListError();
        }

        @Override
        public void onServerResponse(ServerVersionInfo serverVersionInfo) {
        }
    };


    /**
     * 获取单例
     *
     * @return VersionCheckManager 单例对象
     */
    public static VersionCheckManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * 检测是否需要开启版本检测
     *
     * @param currContext Context
     * @return boolean 需要返回true，否则返回false
     */
    @Override
    public boolean isReady(Context currContext) {
        if (currContext == null) {
            return false;
        }
        boolean needCheck = true;
        long previousTime = SharedPrefUtil.getLong(currContext, "shared_pref_name",
                "previous_time_check_version", -1L);
        // -1 is the default when no check time was ever stored, so the first call always returns
        // true.
        if (previousTime == -1L) {
            LogUtil.info(TAG, () -> "key not exist in shared pref");
            return true;
        }
        // Example: a check stored 10 hours ago gives 36,000,000 ms, below 259,200,000, so false;
        // after 80 hours it is 288,000,000 and true. A clock set backwards gives a negative
        // interval and also false.
        long timeInterval = System.currentTimeMillis() - previousTime;
        LogUtil.info(TAG, () -> "needAutoCheckVersion, timeInterval = " + timeInterval);
        // 72 hours
        if (timeInterval < 259200000L) {
            needCheck = false;
        }
        return needCheck;
    }

    /**
     * 保存版本检测的时间
     *
     * @param currContext Context
     */
    @Override
    public void check(Context currContext) {
        // Only stores the current time under the key isReady reads; no request is made here.
        if (currContext != null) {
            SharedPrefUtil.putLong(currContext, "shared_pref_name",
                    "previous_time_check_version", System.currentTimeMillis());
        }
    }

    /**
     * 版本检测
     *
     * @param currContext Context
     * @param uiHandler 用于发消息通知UI的handler
     */
    @Override
    public void checkWithHandler(Context currContext, Handler uiHandler) {
        if (currContext == null || uiHandler == null) {
            LogUtil.warn(TAG, () -> "startCheckVersion, param invalid");
            callback.onCheckFailed();
            return;
        }

        context = currContext;
        handler = uiHandler;

        String version = VrDeviceManager.getInstance().getBandVersion();
        boolean isVersionSupport = VersionCheckUtil.isVersionSupported(version);
        // An unsupported device goes down the already-latest path, which stores the check time, so
        // isReady returns false for the next 72 hours.
        if (!isVersionSupport) {
            LogUtil.info(TAG, () -> "device version \"" + version + "\" not support ota, skip");
            callback.onAlreadyLatest();
            return;
        }

        RequestVersionInfo requestInfo = buildRequestInfo(context, version);
        LogUtil.info(TAG, () -> "startCheckVersion, request info = " + requestInfo);

        OtaVersionChecker versionCheckTask = new OtaVersionChecker(currContext, requestInfo, callback);
        // Set before the task is submitted. Any callback path except onFileInfoReceived and
        // onFirmwareInfoReceived clears it again.
        setChecking(true);
        VrThreadPoolManager.getInstance().execute(versionCheckTask);
    }

    /**
     * The device version string fills the firmware, version name and version code fields; the
     * device address from VersionCheckUtil goes into the sha256 field.
     */
    public final RequestVersionInfo buildRequestInfo(Context currContext, String version) {
        RequestVersionInfo requestInfo = new RequestVersionInfo();
        requestInfo.setDeviceName("EXAMPLECO CF20");
        requestInfo.setFirmware("CF20_3DOF " + version);
        requestInfo.setPkgName("com.huawei.norvovel.cf20.firmware");
        requestInfo.setVersionName(version);
        requestInfo.setVersionCode(version);
        requestInfo.setSha256(VersionCheckUtil.getDeviceAddress(currContext));
        return requestInfo;
    }

    /**
     * Does not record the check time, so isReady stays true and the next automatic check can run
     * at once. The same holds for onFileListError and onChangeLogError.
     */
    public final void onVersionCheckFailed() {
        resetCheckState();
        VersionCheckUtil.setShowNewVersionTip(context, false);
        sendEmpty(handler, 11);
    }

    public final void onCheckNewVersion(String targetVersion) {
        setChecking(false);
        VersionCheckUtil.setShowNewVersionTip(context, true);
        check(context);
        // The check time and the tip are stored even when the user cancelled; only message 17 is
        // held back. Both branches clear the cancelled flag, so the next check starts fresh.
        if (isCancelled()) {
            LogUtil.info(TAG, () -> "check cancelled halfway by user, skip");
            setCancelled(false);
            return;
        }
        /* 发成功消息 */
        setCancelled(false);
        sendObject(handler, 17, targetVersion);
    }

    public final void onFileInfoReceived(OtaFileInfo otaFileInfo) {
        sendObject(handler, 15, otaFileInfo);
    }

    public final void onFirmwareInfoReceived(ServerVersionInfo serverVersionInfo) {
        sendObject(handler, 13, serverVersionInfo);
    }

    public final void onNoNewVersion() {
        // This path also stores the check time, so isReady returns false for the next 72 hours.
        resetCheckState();
        VersionCheckUtil.setShowNewVersionTip(context, false);
        check(context);
        sendEmpty(handler, 12);
    }

    public final void onFileListError() {
        resetCheckState();
        VersionCheckUtil.setShowNewVersionTip(context, false);
        sendEmpty(handler, 14);
    }

    public final void onChangeLogError() {
        resetCheckState();
        VersionCheckUtil.setShowNewVersionTip(context, false);
        sendEmpty(handler, 16);
    }

    public final void resetCheckState() {
        setChecking(false);
        setCancelled(false);
    }

    /**
     * 取消版本检测
     */
    @Override
    public void stop() {
        // The running task is not interrupted and isRunning stays true until a result arrives;
        // only onCheckNewVersion reads this flag, while the other result paths clear it and still
        // send their message.
        setCancelled(true);
    }

    /**
     * 判断是否在检测中
     *
     * @return 检测中返回true，否则返回false
     */
    @Override
    public boolean isRunning() {
        return checking;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean newValue) {
        cancelled = newValue;
    }

    public void setChecking(boolean status) {
        checking = status;
    }

    public VersionCheckManager() {
    }

    public static class SingletonHolder {
        /**
         * INSTANCE is created when the holder class is first loaded, on the first getInstance
         * call.
         */
        public static final VersionCheckManager INSTANCE = new VersionCheckManager();

        public static VersionCheckManager getInstance() {
            return INSTANCE;
        }
    }
}
