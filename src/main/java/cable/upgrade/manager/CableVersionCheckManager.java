/*
 * Runs a cable firmware version check against the server and turns its results into handler
 * messages and reports. startCheckServerVersion saves the context and handler, puts the page into
 * the checking state, builds a RequestVersionInfo from CableData and queues an OtaVersionChecker
 * that reports back through callback. Each callback first removes any pending message 6200 from
 * the handler, then hands off to one handle method that clears or keeps checkInProgress, sets
 * VersionCheckUtil.useDeviceManager and sends its own message. newVersionName, stored when
 * firmware info arrives, is read later by the change-log report and by CableUpgradeManager.
 */
package cable.upgrade.manager;

import android.content.Context;
import android.os.Handler;

import app.cable.callback.FirmwareHandler;
import cable.upgrade.state.UpgradeState;
import app.cable.util.CableData;
import app.cable.util.CableUtils;
import ota.handler.UpgradeStateListener;
import ota.handler.VersionCheckHandler;
import ota.OtaVersionChecker;
import ota.version.info.OtaFileInfo;
import ota.version.info.RequestVersionInfo;
import ota.version.info.ServerVersionInfo;
import app.valrovia.ota.VersionCheckUtil;
import report.ReportManager;
import app.util.LogUtil;
import app.util.SharedPrefUtil;
import app.util.VrThreadPoolManager;

/**
 * 线缆版本检查管理类
 */
public class CableVersionCheckManager extends VersionCheckHandler {
    public static final String TAG = CableUtils.generateCommonTag("CableVersionCheckManager");
    public Handler handler;
    public Context context;
    /**
     * True from just before the checker is queued until a handle method or stop clears it;
     * isRunning returns it.
     */
    public boolean checkInProgress = false;
    /**
     * Only handleNewVersion assigns it, so it keeps the last reported name across checks and stays
     * "" until the first one.
     */
    public String newVersionName = "";

    /**
     * Passed to OtaVersionChecker; its methods use the context and handler saved by
     * startCheckServerVersion.
     */
    public UpgradeStateListener callback = new UpgradeStateListener() {
        @Override
        public void onCheckFailed() {
            // onCheckFailed ends the check through handleTimeout, which sends 6200 and reports the
            // check as failed.
            handleRemoveFailMessage();
            // The removal must come first: in the reverse order the 6200 that handleTimeout just
            // sent would be removed again.
            handleTimeout();
        }

        @Override
        public void onServerResponse(ServerVersionInfo versionInfo) {
            // A bare server response only cancels the pending 6200 and keeps the check running;
            // the outcome comes from the later callbacks.
            handleRemoveFailMessage();
        }

        @Override
        public void onChangeLogFailed() {
            handleRemoveFailMessage();
            handleCheckFailed();
        }

        @Override
        public void onFirmwareInfo(OtaFileInfo firmwareInfo) {
            handleRemoveFailMessage();
            handleNewVersion(firmwareInfo);
        }

        @Override
        public void onChangeLog(String changeLog) {
            handleRemoveFailMessage();
            handleChangeLog(changeLog);
        }

        @Override
        public void onUpdateAvailable(ServerVersionInfo versionInfo) {
            handleRemoveFailMessage();
            handleNewFirmware(versionInfo);
        }

        @Override
        public void onAlreadyLatest() {
            handleRemoveFailMessage();
            handleCheckSuccess();
        }

        @Override
        public void onFileListFailed() {
            LogUtil.infoMessage(TAG, "handleRequestFirmwareFail");
            handleRemoveFailMessage();
            handleRequestFirmwareFail();
        }
    };

    /**
     * 构造方法
     */
    public CableVersionCheckManager() {
    }

    public static CableVersionCheckManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Ends a check as failed: clears the flag, sends 6200 and reports result -1. Unlike
     * handleCheckFailed it does not call onCheckStateChanged.
     */
    public final void handleTimeout() {
        setCheckInProgress(false);
        VersionCheckUtil.useDeviceManager = false;
        sendEmpty(handler, 6200);
        ReportManager.getInstance().reportCableCheck(context, -1);
    }

    /**
     * Ends a check when the cable is already on the latest version: sends 220 and reports result
     * 0.
     */
    public final void handleCheckSuccess() {
        setCheckInProgress(false);
        VersionCheckUtil.useDeviceManager = false;
        sendEmpty(handler, 220);
        ReportManager.getInstance().reportCableCheck(context, 0);
    }

    /**
     * Leaves checkInProgress set, so a check that finds an update stays running until another
     * handle method or stop clears it.
     */
    public final void handleNewFirmware(ServerVersionInfo versionInfo) {
        sendObject(handler, 210, versionInfo);
    }

    public final void handleRemoveFailMessage() {
        LogUtil.infoMessage(TAG, "handleRemoveFailMessage");
        // The handler is null until a check has started, for example when startCheckServerVersion
        // rejects its arguments and calls onCheckFailed.
        if (handler != null) {
            handler.removeMessages(6200);
        }
    }

    /**
     * 服务器判断版本失败处理函数
     */
    public final void handleCheckFailed() {
        // Sends 110 with no report; resetCheckState also calls onCheckStateChanged, which is empty
        // here and can be overridden by a subclass.
        resetCheckState();
        VersionCheckUtil.useDeviceManager = false;
        sendEmpty(handler, 110);
    }

    public final void resetCheckState() {
        setCheckInProgress(false);
        onCheckStateChanged(false);
    }

    public final void handleChangeLog(String changeLog) {
        setCheckInProgress(false);
        // A change log counts as a successful check: the flag turns true, check records the
        // current time, message 100 carries the log, and both reports go out.
        VersionCheckUtil.useDeviceManager = true;
        check(context);
        sendObject(handler, 100, changeLog);
        ReportManager.getInstance().reportCableCheck(context, 0);
        // Reports the cable's current version name from CableData against newVersionName, which is
        // "" if no firmware info has arrived yet.
        ReportManager.getInstance().reportCableNewVersion(context,
            CableData.getInstance().getVersionName(), newVersionName);
    }

    public final void handleRequestFirmwareFail() {
        LogUtil.infoMessage(TAG, "handleRequestFirmwareFail");
        setCheckInProgress(false);
        VersionCheckUtil.useDeviceManager = false;
        // Sends 310 and makes no report.
        sendEmpty(handler, 310);
    }

    public final void handleNewVersion(OtaFileInfo otaFileInfo) {
        // A null file info is ignored, leaving newVersionName unchanged and sending no 350.
        if (otaFileInfo != null) {
            // Kept for later reports by handleChangeLog and CableUpgradeManager.
            newVersionName = otaFileInfo.getVersionName();
            LogUtil.infoMessage(TAG, "cable new version = " + newVersionName);
            sendObject(handler, 350, otaFileInfo);
        }
    }

    public void setCheckInProgress(boolean checkInProgress) {
        this.checkInProgress = checkInProgress;
    }

    public String getNewVersionName() {
        return newVersionName;
    }

    /**
     * 执行服务器版本检查
     *
     * @param context Context上下文
     * @param handler Handler处理器
     * @param uiStateListener FirmwareHandler 页面实例
     * @param currentCableType String 线缆类型
     */
    public void startCheckServerVersion(Context context, Handler handler, FirmwareHandler uiStateListener,
        String currentCableType) {
        // A null argument reports failure through onCheckFailed and returns before context or
        // handler is updated.
        if (context == null || handler == null || uiStateListener == null) {
            LogUtil.warn(TAG, () -> "startCheckVersion, param invalid");
            callback.onCheckFailed();
            return;
        }

        this.context = context;
        this.handler = handler;
        // 初始化为查询中状态
        showCheckingState(uiStateListener);

        RequestVersionInfo requestInfo = new RequestVersionInfo();
        if (currentCableType == null) {
            LogUtil.warnMessage(TAG, "startCheckServerVersion, currentCableType : null");
        } else {
            LogUtil.warnMessage(TAG, "startCheckServerVersion, currentCableType : " + currentCableType);
        }
        // Types other than "6", including null, are logged as abnormal; the request gets a package
        // name on both paths.
        if (currentCableType != null && "6".equals(currentCableType)) {
            requestInfo.setPkgName("com.huawei.norvovel.c2c.firmware.6");
        } else {
            LogUtil.warnMessage(TAG, "current cable type abnormal");            
            requestInfo.setPkgName("com.huawei.norvovel.c2c.firmware.6");
        }
        requestInfo.setDeviceName("C-CV10-Cable-C2C01");
        // Version name and version code both take the same value from
        // CableData.getThirdVersionPart.
        requestInfo.setVersionName(CableData.getInstance().getThirdVersionPart());
        requestInfo.setVersionCode(CableData.getInstance().getThirdVersionPart());
        LogUtil.info(TAG, () -> "startCheckVersion, request info = " + requestInfo);
        OtaVersionChecker checker = new OtaVersionChecker(context, requestInfo, callback);
        // Set before the checker is queued, so a callback that finishes quickly on the pool thread
        // clears the flag after it was set, not before.
        setCheckInProgress(true);
        VrThreadPoolManager.getInstance().execute(checker);
    }

    public final void showCheckingState(FirmwareHandler uiStateListener) {
        uiStateListener.setPageType(UpgradeState.PAGE_UPDATE_CHECKING);
        // Status 20 is sent together with the checking page type.
        uiStateListener.onStatus(20);
    }

    /**
     * 版本检查状态改变的回调
     *
     * @param isChecking 是否正在检查版本
     */
    public void onCheckStateChanged(boolean isChecking) {
    }

    @Override
    public void checkWithHandler(Context context, Handler handler) {
    }

    @Override
    public boolean isReady(Context context) {
        return false;
    }

    @Override
    public void check(Context context) {
        // Saves the current time in milliseconds under key previous_time_check_version in
        // preference file shared_pref_name; handleChangeLog calls this when a check returns a
        // change log.
        SharedPrefUtil.putLong(context, "shared_pref_name", "previous_time_check_version",
            System.currentTimeMillis());
    }

    @Override
    public boolean isRunning() {
        // Reflects only the flag, not whether the checker task is still executing.
        return checkInProgress;
    }

    @Override
    public void stop() {
        // Only clears the flag; the queued checker is not cancelled here and its callbacks can
        // still arrive.
        setCheckInProgress(false);
    }

    /**
     * 单例内部类实例
     */
    public static class SingletonHolder {
        public static final CableVersionCheckManager INSTANCE = new CableVersionCheckManager();

        /**
         * 获取单例内部类实例
         *
         * @return 版本检查管理器实例
         */
        public static CableVersionCheckManager getInstance() {
            return INSTANCE;
        }
    }
}
