/*
 * Starts a firmware install on the device and relays its progress and outcome to the UI handler
 * and the OTA status report. start stores the context, handler and firmware info, then runs a
 * FirmwareUpgrader on the shared thread pool. The upgrader's StatusListener events land in
 * callback, which forwards each one to the matching on-method without filtering. There is no
 * running flag, so every valid start launches a new upgrader.
 */
package app.valrovia.ota;

import android.content.Context;
import android.os.Handler;

import app.util.LogUtil;
import app.util.VrThreadPoolManager;
import ota.handler.StatusListener;
import ota.handler.UpgradeHandler;
import ota.report.OtaReportInfo;
import ota.report.OtaReportUtil;
import ota.version.info.ServerVersionInfo;

/**
 * 固件升级管理类
 *
 */
public class FirmwareUpgradeManager extends UpgradeHandler {
    private static final String TAG = "ota_ValroViaUpgradeManager";

    public FirmwareUpgrader upgrader;

    public Handler handler;

    public Context context;

    public ServerVersionInfo firmwareInfo;
    /**
     * Events are forwarded as they arrive; nothing checks which upgrader sent them, so events from
     * an earlier upgrader also reach the most recently stored handler.
     */
    public StatusListener callback = new StatusListener() {
        @Override
        public void onSuccess() {
            onUpgradeSuccess();
        }

        @Override
        public void onError(int errorCode) {
            onUpgradeFailed(errorCode);
        }

        @Override
        public void onProgress(int progress) {
            onUpgradeProgress(progress);
        }
    };

    /**
     * 获取单例
     *
     * @return FirmwareUpgradeManager
     */
    public static FirmwareUpgradeManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * 开启固件升级
     *
     * @param currContext Context
     * @param uiHandler 用于发消息通知UI的handler
     * @param serverVersionInfo 固件信息
     */
    @Override
    public void start(Context currContext, Handler uiHandler, ServerVersionInfo serverVersionInfo) {
        if (currContext == null || uiHandler == null || serverVersionInfo == null) {
            LogUtil.warn(TAG, () -> "startUpgradeFirmware, param invalid");
            return;
        }
        context = currContext;
        handler = uiHandler;

        firmwareInfo = serverVersionInfo;

        upgrader = new FirmwareUpgrader(currContext, callback, serverVersionInfo);
        VrThreadPoolManager.getInstance().execute(upgrader);
    }

    public final void onUpgradeSuccess() {
        // Clears the persisted new-version tip before notifying the UI with message 33.
        VersionCheckUtil.setShowNewVersionTip(context, false);
        sendEmpty(handler, 33);
        reportUpgradeResult(100000);
    }

    public final void onUpgradeFailed(int errorCode) {
        // Message 31 carries the device error code in arg1; the same code goes into the failure
        // report.
        sendIntArgs(handler, 31, errorCode, -1);
        reportUpgradeResult(errorCode);
    }

    public final void onUpgradeProgress(int progress) {
        sendIntArgs(handler, 32, progress, -1);
    }

    public final void reportUpgradeResult(int errorCode) {
        // 100000 marks a successful upgrade
        final boolean isSuccess = errorCode == 100000;
        LogUtil.info(TAG, () -> "report upgrade " + (isSuccess ? "success" : "fail"));
        OtaReportInfo reportInfo = OtaReportUtil.createBandReportInfo(context);
        // Operate type 3 on success, 4 on failure; a failure also records its code, so code 5
        // gives "upgrade fail type : 5".
        reportInfo.setOperateType(isSuccess
                ? 3
                : 4);
        reportInfo.setVersionId(firmwareInfo != null ? firmwareInfo.getVersionId() : "");
        if (!isSuccess) {
            reportInfo.setDescriptionInfo("upgrade fail type : " + errorCode);
        }
        OtaReportUtil.reportOtaStatus(context, reportInfo);
    }

    public FirmwareUpgradeManager() {
    }

    public static class SingletonHolder {
        public static final FirmwareUpgradeManager INSTANCE = new FirmwareUpgradeManager();

        public static FirmwareUpgradeManager getInstance() {
            return INSTANCE;
        }
    }
}
