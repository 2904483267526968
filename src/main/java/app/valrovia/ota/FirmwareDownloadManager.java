/*
 * Drives one firmware package download and turns its outcome into UI messages and OTA status
 * reports. start stores the context, UI handler and firmware info, registers a connectivity
 * receiver, marks the download active, reports the start and hands an OtaFirmwareDownloader to the
 * shared thread pool. Downloader events come back through downloadListener, and a lost network is
 * handled as a failure. Each end path (cancel, failure, success) goes through resetDownloadState,
 * which unregisters the receiver and clears the downloading flag, so later events are dropped. The
 * start time, file size and version id are shared between the start and result reports.
 */
package app.valrovia.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import app.util.LogUtil;
import app.util.VrThreadPoolManager;
import ota.FirmwareFileUtil;
import ota.OtaFirmwareDownloader;
import ota.handler.DownloadHandler;
import ota.handler.UpdateCallback;
import ota.report.OtaReportInfo;
import ota.report.OtaReportUtil;
import ota.version.info.ServerVersionInfo;

/**
 * 固件升级包下载管理类
 *
 */
public class FirmwareDownloadManager extends DownloadHandler {
    private static final String TAG = "ota_ValroViaDownloadManager";

    public OtaFirmwareDownloader downloadTask;

    public Handler handler;

    public Context context;

    public long fileSize;

    public long downloadStartTime;

    public long downloadEndTime;

    public ServerVersionInfo firmwareInfo;

    /**
     * 下载状态标志位
     */
    public volatile boolean downloading = false;

    /**
     * 重复注册标志位
     */
    public boolean receiverRegistered = false;

    /**
     * Registered only while a download is active; any connectivity broadcast leads to a check of
     * the active network, and other actions are ignored.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                LogUtil.warn(TAG, () -> "mReceiver onReceive, param invalid");
                return;
            }

            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                handleNetworkChange(context);
            }
        }
    };

    /**
     * Maps downloader events to UI messages. Note that onCancelled goes to the cancel path, which
     * sends message 24 and resets state without sending a report. Events that arrive once no
     * download is active, as after a network loss, are ignored.
     */
    public UpdateCallback downloadListener = new UpdateCallback() {
        @Override
        public void onProgress(int progress) {
            if (isDownloading()) {
                onDownloadProgress(progress);
            }
        }

        @Override
        public void onFirmware(ServerVersionInfo firmwareInfo) {
            if (isDownloading()) {
                onDownloadSuccess(firmwareInfo);
            }
        }

        @Override
        public void onError(int errorCode) {
            if (isDownloading()) {
                onDownloadFailed(errorCode);
            }
        }

        @Override
        public void onCancelled() {
            if (isDownloading()) {
                onDownloadCancelled();
            }
        }
    };


    /**
     * 获取单例
     *
     * @return FirmwareDownloadManager 单例对象
     */
    public static FirmwareDownloadManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * 开启固件下载
     *
     * @param currContext Context
     * @param uiHandler 用于发消息通知UI的handler
     * @param serverVersionInfo 固件信息
     */
    @Override
    public void start(Context currContext, Handler uiHandler, ServerVersionInfo serverVersionInfo) {
        if (currContext == null || uiHandler == null || serverVersionInfo == null) {
            LogUtil.warn(TAG, () -> "startDownloadFirmware, param invalid");
            return;
        }
        // A second start while the flag is set does nothing, so the first task keeps its handler
        // and firmware info.
        if (isDownloading()) {
            LogUtil.info(TAG, () -> "already during download, skip");
            return;
        }

        this.context = currContext;
        handler = uiHandler;
        this.firmwareInfo = serverVersionInfo;

        this.fileSize = FirmwareFileUtil.getFirmwareSize(serverVersionInfo);

        // Registered before the task is submitted, so a network drop early in the download is
        // caught.
        registerNetworkReceiver();

        downloadTask = new OtaFirmwareDownloader(context, serverVersionInfo, downloadListener);

        // Set before the task is submitted because downloadListener drops every event while the
        // flag is false; setting it later could lose an early progress or result event.
        setDownloading(true);

        // Records downloadStartTime, which the result report later pairs with the end time.
        reportDownloadStart();

        VrThreadPoolManager.getInstance().execute(downloadTask);
    }

    /**
     * 取消下载任务
     */
    @Override
    public void stop() {
        // Only asks the downloader to cancel; the flag and receiver are reset once the downloader
        // reports an end event through downloadListener, or by handleNetworkChange.
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    /**
     * 判断是否在下载中
     *
     * @return 下载中返回true，否则返回false
     */
    @Override
    public boolean isRunning() {
        // Stricter than isDownloading: after stop() cancels the task but before onCancelled
        // arrives, this already returns false while the flag is still set.
        return isDownloading() && downloadTask != null && !downloadTask.isCancelled();
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean newValue) {
        downloading = newValue;
    }

    public final void registerNetworkReceiver() {
        // Keeps the receiver from being registered twice; the flag stays false when context is
        // null, so a later call can try again.
        if (receiverRegistered) {
            return;
        }
        if (context != null) {
            LogUtil.info(TAG, () -> "registerReceiver");
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkReceiver, filter);
            receiverRegistered = true;
        }
    }

    public final void unregisterNetworkReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so the flag guards the call.
        if (!receiverRegistered) {
            return;
        }
        if (context != null) {
            LogUtil.info(TAG, () -> "unregisterReceiver");
            context.unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Shared by the cancel, failure and success paths; after it runs, downloadListener ignores
     * further events from the same task.
     */
    public final void resetDownloadState() {
        unregisterNetworkReceiver();
        setDownloading(false);
    }

    public final void onDownloadCancelled() {
        sendEmpty(handler, 24);
        resetDownloadState();
    }

    public final void onDownloadFailed(int errorType) {
        // Message 21 carries the error type in arg1; state is reset before the report, so later
        // events from the task are dropped.
        sendIntArgs(handler, 21, errorType, -1);
        resetDownloadState();
        reportDownloadResult(errorType);
    }

    public final void onDownloadSuccess(ServerVersionInfo serverVersionInfo) {
        // Message 23 carries the firmware info; error type 0 makes the result report a success.
        sendObject(handler, 23, serverVersionInfo);
        resetDownloadState();
        reportDownloadResult(0);
    }

    public final void onDownloadProgress(int deltaValue) {
        // Forwards the downloader's value unchanged as arg1 of message 22; no state changes.
        sendIntArgs(handler, 22, deltaValue, -1);
    }

    public final void handleNetworkChange(Context context) {
        // Only a missing or unavailable active network acts here; gaining a network does nothing,
        // so a failed download is not resumed.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            LogUtil.warn(TAG, () -> "handleNetworkChange, manager is null");
            return;
        }
        NetworkInfo netWorkInfo = manager.getActiveNetworkInfo();
        if (netWorkInfo == null || !netWorkInfo.isAvailable()) {
            // network lost: cancel the task and report download failure type 1
            stop();
            onDownloadFailed(1);
        }
    }

    public final void reportDownloadStart() {
        LogUtil.info(TAG, () -> "report download start");
        // Kept in a field so reportDownloadResult can send both timestamps, as epoch milliseconds
        // converted to strings.
        downloadStartTime = System.currentTimeMillis();
        OtaReportInfo reportInfo = OtaReportUtil.createBandReportInfo(context);
        reportInfo.setOperateType(1);
        reportInfo.setVersionId(firmwareInfo != null ? firmwareInfo.getVersionId() : "");
        OtaReportUtil.reportOtaStatus(context, reportInfo);
    }

    public final void reportDownloadResult(int errorType) {
        // Only error type 0 counts as success: operate type 2 then, otherwise 7 with a
        // description. Example: a network loss passes 1 and is reported as type 7 with "download
        // fail type : 1".
        final boolean isSuccess = errorType == 0;
        LogUtil.info(TAG, () -> "report download " + (isSuccess ? "success" : "fail"));
        downloadEndTime = System.currentTimeMillis();
        OtaReportInfo reportInfo = OtaReportUtil.createBandReportInfo(context);
        reportInfo.setOperateType(isSuccess
                ? 2
                : 7);
        reportInfo.setVersionId(firmwareInfo != null ? firmwareInfo.getVersionId() : "");
        reportInfo.setDownloadStartTime(String.valueOf(downloadStartTime));
        reportInfo.setDownloadEndTime(String.valueOf(downloadEndTime));
        reportInfo.setDownloadSize(String.valueOf(fileSize));
        if (!isSuccess) {
            reportInfo.setDescriptionInfo("download fail type : " + errorType);
        }
        reportInfo.setDownloadInterrupted(false);
        OtaReportUtil.reportOtaStatus(context, reportInfo);
    }

    public FirmwareDownloadManager() {
    }

    /**
     * INSTANCE is created when the holder class is first loaded, on the first getInstance call,
     * and JVM class initialisation makes that creation happen once.
     */
    public static class SingletonHolder {
        public static final FirmwareDownloadManager INSTANCE = new FirmwareDownloadManager();

        public static FirmwareDownloadManager getInstance() {
            return INSTANCE;
        }
    }
}
