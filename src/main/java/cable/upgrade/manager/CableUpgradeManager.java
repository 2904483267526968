/*
 * Runs one cable firmware upgrade at a time and turns its callbacks into handler messages and
 * reports. start saves the context, handler and version info, then queues a FirmwareUpgrader on
 * the single-thread pool; the upgrader reports back through upgradeCallback, which leads to
 * notifyProgress, handleUpgradeSuccess or handleUpgradeFailed. Those read the saved fields and
 * startTime, and take the version name from CableVersionCheckManager for the upgrade report.
 * resumeHandler can swap the handler during an upgrade so later messages reach a new receiver.
 */
package cable.upgrade.manager;

import android.content.Context;
import android.os.Handler;

import app.cable.upgrade.FirmwareUpgrader;
import app.cable.util.CableUtils;
import ota.handler.StatusListener;
import ota.handler.UpgradeHandler;
import ota.version.info.ServerVersionInfo;
import ota.report.OtaReportInfo;
import ota.report.OtaReportUtil;
import app.valrovia.ota.VersionCheckUtil;
import report.ReportManager;
import app.util.LogUtil;

/**
 * 固件升级管理器
 */
public class CableUpgradeManager extends UpgradeHandler {
    public static final String TAG = CableUtils.generateCommonTag("CableUpgradeManager");
    public Context context;
    public Handler handler;
    public ServerVersionInfo otaVersionInfo;
    public long startTime;
    public FirmwareUpgrader firmwareUpgrader = null;

    /**
     * Uses the handler, context and startTime that start saved, so these methods depend on start
     * having run first.
     */
    public StatusListener upgradeCallback = new StatusListener() {
        @Override
        public void onSuccess() {
            handleUpgradeSuccess();
        }

        @Override
        public void onError(int errorCode) {
            // Only code 0 goes to handleUpgradeFailed, which sends message 600 with 0 as its int
            // argument; every other code is only logged and ends nothing.
            if (errorCode == 0) {
                LogUtil.infoMessage(TAG, "error code occurred, go to failure process");
                handleUpgradeFailed(errorCode);
            } else {
                LogUtil.infoMessage(TAG, "error code : " + errorCode);
            }
        }

        @Override
        public void onProgress(int progress) {
            notifyProgress(progress);
        }
    };

    public CableUpgradeManager() {
    }

    public static CableUpgradeManager getInstance() {
        return SingletonHolder.getInstance();
    }

    @Override
    public void start(Context context, Handler handler, ServerVersionInfo versionInfo) {
        if (context == null || handler == null || versionInfo == null) {
            LogUtil.warn(TAG, () -> "startUpgradeFirmware, param invalid");
            return;
        }
        // A running upgrader blocks a second start; a finished one is dropped so a new one can
        // replace it.
        if (firmwareUpgrader != null) {
            if (firmwareUpgrader.isRunning()) {
                LogUtil.warn(TAG, () -> "startUpgradeFirmware firmwareUpgrader isRunning, return");
                return;
            } else {
                firmwareUpgrader = null;
            }
        }

        // Stored before the upgrader is queued because its callbacks read these fields.
        this.context = context;
        this.handler = handler;
        this.otaVersionInfo = versionInfo;
        LogUtil.info(TAG, () -> describeStart());

        firmwareUpgrader = new FirmwareUpgrader(context, upgradeCallback, versionInfo);
        SingleThreadPoolManager.getInstance().execute(firmwareUpgrader);

        // Set after queueing, so report durations count from just after the upgrader is submitted.
        startTime = System.currentTimeMillis();
    }

    public void cancelUpgrade() {
        if (firmwareUpgrader == null) {
            LogUtil.warnMessage(TAG, "cancelUpgrade, firmwareUpgrade is null");
            return;
        }
        firmwareUpgrader.cancel();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Lets a new receiver take over progress and result messages for a running upgrade; a null
     * handler keeps the old one.
     */
    public void resumeHandler(Handler handler) {
        if (handler == null) {
            LogUtil.warnMessage(TAG, "resumingHandler, handler is null");
            return;
        }
        this.handler = handler;
    }

    public final void notifyProgress(int progress) {
        // Message 800 carries the upgrade percent.
        sendIntArgs(handler, 800, progress, -1);
    }

    public final void handleUpgradeFailed(int failReason) {
        LogUtil.infoMessage(TAG, "handleUpgradeFailed failReason : " + failReason);

        // 发送线缆升级失败消息
        sendIntArgs(handler, 600, failReason, -1);
        // Both reports go out after the failure message is sent. Example: startTime 10000 and a
        // current time of 70000 give a duration of 60000 ms in the ReportManager entry, with
        // result -1.
        reportUpgradeResult(failReason);
        ReportManager.getInstance().reportCableUpgrade(context, -1,
            CableVersionCheckManager.getInstance().getNewVersionName(),
            System.currentTimeMillis() - startTime);
    }

    public final void handleUpgradeSuccess() {
        VersionCheckUtil.useDeviceManager = false;

        // 发送线缆升级成功消息
        sendEmpty(handler, 900);
        reportUpgradeResult(200000);
        ReportManager.getInstance().reportCableUpgrade(context, 0,
            CableVersionCheckManager.getInstance().getNewVersionName(),
            System.currentTimeMillis() - startTime);
    }

    public final void reportUpgradeResult(int resultCode) {
        // Without a saved context, that is before any accepted start, nothing is reported.
        if (context == null) {
            return;
        }
        // 200000 is the code handleUpgradeSuccess passes; any other value counts as failure.
        // Example: failReason 7 gives operate type 4 and description "upgrade fail type : 7",
        // while 200000 gives type 3 and no description.
        boolean isSuccess = resultCode == 200000;
        LogUtil.info(TAG, () -> "report upgrade " + (isSuccess ? "success" : "fail"));
        OtaReportInfo otaReportInfo = OtaReportUtil.createCableReportInfo(context);
        otaReportInfo.setOperateType(isSuccess ? 3 : 4);
        // 打印上报信息中的VersionId
        LogUtil.info(TAG, () -> describeVersionId());
        // An empty version id is sent when no version info has been saved.
        otaReportInfo.setVersionId(otaVersionInfo != null ? otaVersionInfo.getVersionId() : "");
        // 如果安装失败，设置失败信息，安装成功，不设置
        if (!isSuccess) {
            otaReportInfo.setDescriptionInfo("upgrade fail type : " + resultCode);
        }
        OtaReportUtil.reportOtaStatus(context, otaReportInfo);
    }

    private String describeVersionId() {
        return "reportUpgradeResult mOtaVersionInfo.getVersionId() = "
                + (otaVersionInfo != null ? otaVersionInfo.getVersionId() : "");
    }

    private String describeStart() {
        return "startUpgradeFirmware, otaVersionInfo : " + otaVersionInfo;
    }

    /**
     * 单例内部类实例
     */
    public static class SingletonHolder {
        public static final CableUpgradeManager INSTANCE = new CableUpgradeManager();

        /**
         * 获取单例内部类实例
         *
         * @return 固件升级管理器实例
         */
        public static CableUpgradeManager getInstance() {
            return INSTANCE;
        }
    }
}
