/*
 * Runs one wired-upgrade firmware download at a time and relays its outcome. start stores the
 * context, result handler and version info, then registers a connectivity receiver. It then
 * creates an OtaFirmwareDownloader wired to mDownloadListener and executes it on the shared thread
 * pool. Listener callbacks count only while mDownloading is true; they post progress (400),
 * success (300) or failure (500) to the result handler, and each outcome path runs resetDownload
 * to unregister the receiver and clear the flag. Start and result events also go to OTA status
 * reporting and ReportManager.
 */
package cable.upgrade.manager;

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
import report.ReportManager;

/**
 * 有线升级固件下载管理
 */
public class CableDownloadManager extends DownloadHandler {

    private static final String TAG = "ota_CableDownloadManager";

    /**
     * Listened to only between registerReceiver and unregisterReceiver, that is, for the span of
     * one download.
     */
    private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Ensures the receiver is registered at most once and unregistered only when registered;
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean mReceiverRegistered = false;

    /**
     * Set just before the downloader is queued and cleared by resetDownload; start refuses to
     * begin while it is true and the listener drops callbacks while it is false.
     */
    private boolean mDownloading = false;

    private Context mContext;

    /**
     * Target of progress and outcome messages; replaced on each start and by setResumingHandler.
     */
    private Handler mResumingHandler;

    private ServerVersionInfo mDownloadVersionInfo;

    /**
     * Ignores null arguments and any action other than the connectivity change.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                LogUtil.warn(TAG, () -> "mReceiver onReceive, param invalid");
                return;
            }
            String action = intent.getAction();
            if (ACTION_CONNECTIVITY_CHANGE.equals(action)) {
                handleNetworkChange(context);
            }
        }
    };

    public boolean isDownloading() {
        return mDownloading;
    }

    /**
     * No-op when already registered or before start has stored a context.
     */
    private void registerReceiver() {
        if (mReceiverRegistered || mContext == null) {
            return;
        }
        LogUtil.info(TAG, () -> "registerReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECTIVITY_CHANGE);
        mContext.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    /**
     * 监听网络变更的动作，网络不可用时按下载失败处理
     *
     * @param context 上下文
     */
    private void handleNetworkChange(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            LogUtil.warn(TAG, () -> "handleNetworkChange, manager is null");
            return;
        }
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // An absent or unavailable active network is reported as failure code 1. The failure is
        // delivered before cancel, which already clears mDownloading, so any error or cancel
        // callback the downloader raises afterwards is dropped by the listener's flag check
        // instead of being reported a second time.
        if (netInfo == null || !netInfo.isAvailable()) {
            onDownloadFailed(1);
            if (mFirmwareDownloader != null) {
                mFirmwareDownloader.cancel();
            }
        }
    }

    private void unregisterReceiver() {
        if (mReceiverRegistered && mContext != null) {
            LogUtil.info(TAG, () -> "unregisterReceiver");
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * 下载结束后注销广播并重置正在下载的标志位
     */
    private void resetDownload() {
        // Shared by the success, failure and cancel paths so the connectivity receiver is dropped
        // as soon as the download ends.
        unregisterReceiver();
        setDownloading(false);
    }

    /**
     * 设置接收下载结果的Handler
     *
     * @param handler 结果Handler
     */
    public void setResumingHandler(Handler handler) {
        // A null handler is ignored and the previous one is kept.
        if (handler == null) {
            LogUtil.warnMessage(TAG, "resumingHandler, handler is null");
            return;
        }
        mResumingHandler = handler;
    }

    public void setDownloading(boolean isDownloading) {
        mDownloading = isDownloading;
    }

    /**
     * Order is notify, then clear state, then report; the status report carries the failure code
     * while ReportManager gets -1 with the new version name from CableVersionCheckManager.
     */
    private void onDownloadFailed(int downloadResult) {
        sendIntArgs(mResumingHandler, 500, downloadResult, -1);
        resetDownload();
        reportDownloadResult(downloadResult);
        ReportManager.getInstance().reportCableDownload(mContext, -1, CableVersionCheckManager.getInstance().getNewVersionName());
    }

    private void onDownloadProgress(int progress) {
        sendIntArgs(mResumingHandler, 400, progress, -1);
    }

    /**
     * Passes the version info as the message object with code 300, then resets and reports result
     * 0.
     */
    private void onDownloadSucceeded(ServerVersionInfo versionInfo) {
        sendObject(mResumingHandler, 300, versionInfo);
        resetDownload();
        reportDownloadResult(0);
        ReportManager.getInstance().reportCableDownload(mContext, 0, CableVersionCheckManager.getInstance().getNewVersionName());
    }

    private void onUserCancel() {
        LogUtil.infoMessage(TAG, "user cancelled download ");
        resetDownload();
    }

    /**
     * Each callback checks mDownloading first, so callbacks arriving after a reset, for example
     * after network loss has already failed the download, have no effect.
     */
    private final UpdateCallback mDownloadListener = new UpdateCallback() {
        @Override
        public void onProgress(int progress) {
            if (mDownloading) {
                onDownloadProgress(progress);
            }
        }

        @Override
        public void onFirmware(ServerVersionInfo versionInfo) {
            if (mDownloading) {
                onDownloadSucceeded(versionInfo);
                setDownloading(false);
            }
        }

        @Override
        public void onError(int error) {
            if (mDownloading) {
                onDownloadFailed(error);
                setDownloading(false);
            }
        }

        @Override
        public void onCancelled() {
            if (mDownloading) {
                onUserCancel();
                setDownloading(false);
            }
        }
    };

    private OtaFirmwareDownloader mFirmwareDownloader;

    @Override
    public void start(Context context, Handler resultHandler, ServerVersionInfo versionInfo) {
        // All three arguments are required; nothing is stored or started if any is null.
        if (context == null || resultHandler == null || versionInfo == null) {
            LogUtil.warn(TAG, () -> "startDownloadFirmware, param invalid");
            return;
        }
        if (isDownloading()) {
            LogUtil.info(TAG, () -> "already during download, skip");
            return;
        }
        mContext = context;
        mResumingHandler = resultHandler;
        mDownloadVersionInfo = versionInfo;
        //获取下载文件的大小
        mDownloadSize = FirmwareFileUtil.getFirmwareSize(versionInfo);
        LogUtil.infoMessage(TAG, "mDownloadVersionInfo : " + mDownloadVersionInfo + " mDownloadSize : " + mDownloadSize);
        //注册广播
        registerReceiver();
        mFirmwareDownloader = new OtaFirmwareDownloader(context, versionInfo, mDownloadListener);
        // Set before the task is queued because the listener discards every callback while the
        // flag is false.
        setDownloading(true);
        reportDownloadStart();
        VrThreadPoolManager.getInstance().execute(mFirmwareDownloader);
    }

    @Override
    public void stop() {
        // Only asks the downloader to cancel and changes no state here; the flag and receiver are
        // cleared only if a listener callback later runs resetDownload.
        if (mFirmwareDownloader == null) {
            LogUtil.warnMessage(TAG, "CableDownloadManager, mFirmwareDownloader is null");
            return;
        }
        mFirmwareDownloader.cancel();
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    private long mDownloadStartTime;
    private long mDownloadSize;

    /**
     * Worked case: downloadResult 1 gives success false, operate type 7 and description "download
     * fail type : 1"; result 0 gives type 2 and no description. Start and end times are epoch
     * milliseconds, the start taken from reportDownloadStart.
     */
    private void reportDownloadResult(int downloadResult) {
        if (mContext == null) {
            return;
        }
        final boolean success = (downloadResult == 0);
        LogUtil.info(TAG, () -> "report download " + (success ? "success" : "fail"));
        // 下载结束时间
        long downloadEndTime = System.currentTimeMillis();
        OtaReportInfo reportInfo = OtaReportUtil.createCableReportInfo(mContext);
        reportInfo.setOperateType((success ? 2 : 7));
        LogUtil.info(TAG, this::describeResultInfo);
        reportInfo.setVersionId(mDownloadVersionInfo != null ? mDownloadVersionInfo.getVersionId() : "");
        //下载开始时间
        reportInfo.setDownloadStartTime(String.valueOf(mDownloadStartTime));
        //下载结束时间
        reportInfo.setDownloadEndTime(String.valueOf(downloadEndTime));
        //文件大小
        reportInfo.setDownloadSize(String.valueOf(mDownloadSize));
        if (!success) {
            reportInfo.setDescriptionInfo("download fail type : " + downloadResult);
        }
        reportInfo.setDownloadInterrupted(false);
        OtaReportUtil.reportOtaStatus(mContext, reportInfo);
    }

    private void reportDownloadStart() {
        if (mContext == null) {
            return;
        }
        LogUtil.info(TAG, () -> "report download start");
        // Recorded here, so the reported duration runs from when start reported, not from when the
        // pool thread picks up the task.
        mDownloadStartTime = System.currentTimeMillis();
        OtaReportInfo reportInfo = OtaReportUtil.createCableReportInfo(mContext);
        reportInfo.setOperateType(1);
        LogUtil.info(TAG, this::describeStartInfo);
        reportInfo.setVersionId(mDownloadVersionInfo != null ? mDownloadVersionInfo.getVersionId() : "");
        OtaReportUtil.reportOtaStatus(mContext, reportInfo);
    }

    /**
     * @return 下载结果上报的日志
     */
    private String describeResultInfo() {
        return "reportDownloadResult mDownloadVersionInfo.getVersionId() = " + (mDownloadVersionInfo != null ? mDownloadVersionInfo.getVersionId() : "");
    }

    private String describeStartInfo() {
        return "reportDownloadStart mDownloadVersionInfo.getVersionId() = " + (mDownloadVersionInfo != null ? mDownloadVersionInfo.getVersionId() : "");
    }

    /**
     * @return 单例
     */
    public static CableDownloadManager getInstance() {
        // InstanceHolder is initialised on the first call, so the single instance is created
        // lazily and once, with JVM class initialisation making that thread-safe.
        return InstanceHolder.INSTANCE;
    }

    /**
     * 静态内部类持有单例
     */
    private static class InstanceHolder {
        private static final CableDownloadManager INSTANCE = new CableDownloadManager();
    }

    private CableDownloadManager() {/* do nothing */}
}
