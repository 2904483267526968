/*
 * Runs band firmware update work inside a started service, where each incoming intent action
 * selects a manual version check, a download or a cancel. A successful check stores the returned
 * version details in fields and then fetches the change log. A download first reuses a stored
 * package whose MD5 matches. Otherwise it registers a battery receiver, and the first reading
 * decides whether the download starts. Each step and callback is reported as a permission-guarded
 * broadcast carrying a numeric state and result, while the check-mode and report flags set by
 * earlier actions decide what later callbacks persist and broadcast.
 */
package com.huawei.vrhandle.versionmanager.utils.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.vrhandle.versionmanager.manager.OtaVersionManager;
import com.huawei.vrhandle.versionmanager.selfupdate.bandupgrade.BandUpgradeBase;
import com.huawei.vrhandle.versionmanager.utils.BandVersionDownloadUtil;
import com.huawei.vrhandle.versionmanager.utils.Md5Calculator;
import com.huawei.vrhandle.versionmanager.utils.UpgradeUtil;
import com.huawei.vrhandle.versionmanager.utils.handler.BandChangeLogHandler;
import com.huawei.vrhandle.versionmanager.utils.handler.BandCheckNewVersionHandler;
import com.huawei.vrhandle.versionmanager.utils.handler.BandDownloadHandler;
import com.huawei.norvovel.versionmanager.versioninfo.BandDownloadInfo;
import com.huawei.norvovel.versionmanager.versioninfo.BandInfo;
import com.huawei.vrhandle.versionmanager.versioninfo.BandUpgradeDetailItem;

import java.io.File;
import java.util.List;

/**
 * 单独开启service处理更新请求
 */
public class BandUpgradeService extends Service {
    private static final String TAG = LogUtil.generateTag("BandUpgradeService");

    /**
     * Incoming actions matched in handleIntent; ACTION_CHECK_VERSION_STATE below is instead the
     * action of every outgoing status broadcast.
     */
    private static final String ACTION_CHECK_NEW_VERSION =
            "action_band_manual_check_new_version";

    private static final String ACTION_DOWNLOAD_NEW_FILE = "action_band_download_new_version";

    private static final String ACTION_CANCEL_DOWNLOAD = "action_band_cancel_download";

    private static final String ACTION_CHECK_VERSION_STATE = "action_band_check_new_version_state";

    /**
     * Permission passed to sendBroadcast, so only receivers holding it get the status broadcasts.
     */
    private static final String PERMISSION_INNER_BROADCAST = "com.huawei.vrhandle.permission.LOCAL_BROADCAST";

    /**
     * Extras read only for the manual check action; both must be non-empty or the check is
     * skipped.
     */
    private static final String EXTRA_BAND_VERSION = "extra_band_version";

    private static final String EXTRA_BAND_IMEI = "extra_band_imei";

    private Context mContext = null;

    private BandUpgradeBase mUpdate = null;

    private OtaVersionManager mOtaVersionManager = null;

    private boolean mIsBatteryReceiverRegistered = false;

    /**
     * Set by processNewVersionCheckSuccess; the version code is later saved by
     * processBandDownloadSuccess, so it stays null if no check succeeded in this service instance.
     */
    private String mCheckedNewVersionCode = null;

    private String mCheckedNewVersion = null;

    private String mForcedUpdate = null;

    private String mPackageName = null;

    /**
     * Minimum app code from the last successful check, sent with the check and change-log
     * broadcasts.
     */
    private int mAppMinCode = 0;

    /**
     * -1 means no battery reading has arrived since startBatteryCheck; processBatteryChange uses
     * it to tell the first reading from later ones.
     */
    private int mBatteryLevel = -1;

    // 检查最新版本方式，-1：未知，0：手动
    private int mBandCheckStatus = -1;

    // 是否上报成功
    private int mReportSuccess = -1;

    /**
     * Registered only by startBatteryCheck and removed by unRegisterBatteryReceiver, which also
     * runs in onDestroy.
     */
    private BroadcastReceiver mPhoneBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processBatteryChanged(intent);
        }
    };

    /**
     * Passed to mUpdate.checkBandNewVersion; its results arrive through these two methods.
     */
    private BandCheckNewVersionHandler mBandCheckNewVersionHandler = new BandCheckNewVersionHandler() {
        @Override
        public void handleCheckFailed(int statusCode) {
            processNewVersionCheckFail(statusCode);
        }

        @Override
        public void handleCheckSuccess(BandInfo newVersionInfo) {
            processNewVersionCheckSuccess(newVersionInfo);
        }
    };

    /**
     * Handed to mUpdate.downloadFile only after the first battery reading passes the threshold.
     */
    private BandDownloadHandler mBandDownloadHandler = new BandDownloadHandler() {
        @Override
        public void doDownloadFailed(int statusCode) {
            processBandDownloadFail(statusCode);
        }

        @Override
        public void doDownloadSuccess(BandDownloadInfo downloadInfo) {
            processBandDownloadSuccess(downloadInfo);
        }

        @Override
        public void doInDownloadProgress(BandDownloadInfo downloadInfo) {
            processBandDownloading(downloadInfo);
        }
    };

    /**
     * Passed to mUpdate.fetchChangeLog, which runs after every successful version check.
     */
    private BandChangeLogHandler mBandPullChangeLogHandler = new BandChangeLogHandler() {
        @Override
        public void pullChangeLogFailed() {
            processChangeLogPullFail();
        }

        @Override
        public void pullChangeLogSuccess(List<BandUpgradeDetailItem> updateDetails) {
            processPullChangeLogSuccess(updateDetails);
        }
    };

    private void processBatteryChanged(Intent intent) {
        if (intent == null) {
            LogUtil.w(TAG, () -> "processBatteryChanged, intent is null");
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // Raw "level" extra with a default of 0, so a missing extra counts as below the
            // threshold of 10 in processBatteryChange.
            int batteryLevel = intent.getIntExtra("level", 0);
            processBatteryChange(batteryLevel);
        }
    }

    private void processNewVersionCheckFail(int statusCode) {
        LogUtil.w(TAG, () -> "processNewVersionCheckFail, statusCode = "
                + statusCode + ", mBandCheckStatus = " + mBandCheckStatus);
        // Mode 0 is set only by the manual check action; in any other mode nothing is stored or
        // broadcast, but the service still stops.
        if (mBandCheckStatus == 0) {
            // Status 0 clears the stored version and refreshes the auto-check time before the
            // failure broadcast.
            if (statusCode == 0) {
                UpgradeUtil.setBandCheckNewVersion(mContext, "");
                // 成功，刷新自动检查更新时间
                UpgradeUtil.setBandAutoCheckTime(mContext,
                        UpgradeUtil.getCurrentTime());
            }
            broadcastCheckState(11, statusCode);
        }
        // 如果失败了，直接结束掉服务
        stopSelf();
    }

    private void processNewVersionCheckSuccess(BandInfo newVersionInfo) {
        LogUtil.i(TAG, () -> "processNewVersionCheckSuccess, mBandCheckStatus = "
                + mBandCheckStatus);
        if (newVersionInfo == null) {
            LogUtil.w(TAG, () -> "newVersionInfo is null");
            return;
        }
        // Kept in fields because later broadcasts and the post-download save need them after this
        // callback returns.
        mCheckedNewVersionCode = newVersionInfo.getVersionCode();
        mCheckedNewVersion = newVersionInfo.getVersionName();
        mAppMinCode = newVersionInfo.getMinAppCode();
        mForcedUpdate = newVersionInfo.getForcedUpdate();
        mPackageName = newVersionInfo.getName();
        LogUtil.i(TAG, () -> "mCheckedNewVersionCode = " + mCheckedNewVersionCode);
        if (mBandCheckStatus == 0) {
            // A non-empty forced-update value stores an empty auto-check time instead of the
            // current time.
            UpgradeUtil.setBandCheckNewVersion(mContext, mCheckedNewVersion);
            // 成功，刷新自动检查更新时间
            UpgradeUtil.setBandAutoCheckTime(mContext,
                    TextUtils.isEmpty(mForcedUpdate) ? UpgradeUtil.getCurrentTime() : "");
            // The byte size is cast to int to fit the result extra of state 12.
            broadcastCheckState(12,
                    (int) newVersionInfo.getByteSize(), newVersionInfo.getVersionName(), mForcedUpdate,
                    mAppMinCode);
        }
        // The change log is fetched in every mode, but its broadcasts are still limited to mode 0.
        fetchChangeLogForBand();
    }

    private void processBandDownloadFail(int statusCode) {
        LogUtil.w(TAG, () -> "processBandDownloadFail, statusCode = " + statusCode);
        broadcastCheckState(22, statusCode);
    }

    private void processBandDownloadSuccess(BandDownloadInfo downloadInfo) {
        LogUtil.i(TAG, () -> "processBandDownloadSuccess, mCheckedNewVersionCode = " + mCheckedNewVersionCode);
        if (downloadInfo == null) {
            LogUtil.w(TAG, () -> "downloadInfo is null");
            return;
        }
        String storePath = downloadInfo.getStoragePath();
        if (TextUtils.isEmpty(storePath)) {
            LogUtil.w(TAG, () -> "storePath is empty");
            return;
        }
        // Flag is 0 after downloadFile, or after a change-log success in manual mode; only then
        // are the path and version code saved.
        if (mReportSuccess == 0) {
            if (mOtaVersionManager == null || mContext == null) {
                LogUtil.w(TAG, () -> "mOtaVersionManager or mContext is null");
                return;
            }
            mOtaVersionManager.setNewBandPath(mContext, storePath);
            mOtaVersionManager.setBandLastVersionCode(mContext, mCheckedNewVersionCode);
        }
        // State 23 is broadcast whether or not the path was saved; the service is not stopped
        // here.
        broadcastCheckState(23, 0);
    }

    private void processBandDownloading(BandDownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            LogUtil.w(TAG, () -> "processBandDownloading, downloadInfo is null");
            return;
        }
        long currentProgress = downloadInfo.getCurrentProgress();
        long totalSize = downloadInfo.getTotalSize();
        // Guards the division below; a zero total sends no progress broadcast.
        if (totalSize == 0) {
            LogUtil.w(TAG, () -> "processBandDownloading, totalSize is 0");
            return;
        }
        // Multiplies before dividing so the percent keeps precision, e.g. 512 of 2048 bytes gives
        // 51200 / 2048 = 25.
        int progress = (int) ((currentProgress * 100) / totalSize);
        broadcastCheckState(21, progress);
    }

    private void processChangeLogPullFail() {
        LogUtil.w(TAG, () -> "processChangeLogPullFail");
        if (mBandCheckStatus == 0) {
            broadcastCheckState(31, -1);
        }
    }

    private void processPullChangeLogSuccess(List<BandUpgradeDetailItem> updateDetails) {
        LogUtil.i(TAG, () -> "processPullChangeLogSuccess, mBandCheckStatus = "
                + mBandCheckStatus);
        // Copies the check mode into the report flag before the null check, so even a null list
        // enables saving after a download.
        mReportSuccess = mBandCheckStatus;
        if (updateDetails == null) {
            LogUtil.w(TAG, () -> "updateDetails is null");
            return;
        }
        StringBuilder stringBuilder = new StringBuilder("");
        for (BandUpgradeDetailItem item : updateDetails) {
            if (item == null) {
                continue;
            }
            String title = item.getTitle();
            String content = item.getContent();
            // Items are joined with no separator between them: ("A","x") and ("B","y") give "A",
            // newline, "xB", newline, "y".
            stringBuilder.append(title)
                    .append(System.lineSeparator())
                    .append(content);
        }
        String features = stringBuilder.toString();
        if (mBandCheckStatus == 0) {
            broadcastCheckState(32, 0, features,
                    mForcedUpdate, mAppMinCode);
        }
        LogUtil.d(TAG, () -> "features = " + features);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, () -> "enter onCreate");
        mContext = this;
        mUpdate = new BandUpgradeBase(this);
        mOtaVersionManager = OtaVersionManager.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, () -> "enter onDestroy");
        unRegisterBatteryReceiver();
        mPackageName = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // The service is not restarted with these intents if the system kills it.
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            LogUtil.w(TAG, () -> "handleIntent, intent is null");
            return;
        }
        String action = intent.getAction();
        LogUtil.i(TAG, () -> "handleIntent, action = " + action);
        if (ACTION_CHECK_NEW_VERSION.equals(action)) {
            // Set before the check starts so the asynchronous callbacks see manual mode; nothing
            // resets it for the life of this instance.
            mBandCheckStatus = 0;
            String bandVersion = intent.getStringExtra(EXTRA_BAND_VERSION);
            String bandImei = intent.getStringExtra(EXTRA_BAND_IMEI);
            LogUtil.i(TAG, () -> "checkNewVersion, bandVersion = " + bandVersion);
            // The IMEI extra is passed as the macAddress argument.
            manualBandCheckNewVersion(bandVersion, bandImei);
        } else if (ACTION_DOWNLOAD_NEW_FILE.equals(action)) {
            downloadFile();
        } else if (ACTION_CANCEL_DOWNLOAD.equals(action)) {
            LogUtil.i(TAG, () -> "cancel download band");
            if (mUpdate != null) {
                // Cancels through the same BandUpgradeBase that the download used, then stops the
                // service.
                mUpdate.cancelDownload();
            }
            stopSelf();
        } else {
            LogUtil.w(TAG, () -> "handleIntent, else case");
        }
    }

    private void processBatteryChange(int batteryLevel) {
        LogUtil.i(TAG, () -> "processBatteryChange, mBatteryLevel = " + mBatteryLevel
                + ", batteryLevel = " + batteryLevel);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registration delivers the current level
        // at once and this branch runs once per startBatteryCheck.
        if (mBatteryLevel == -1) {
            mBatteryLevel = batteryLevel;
            // Example: level 9 sends state 22 with result 4 and stops the service; level 10 or
            // more starts the download.
            if (mBatteryLevel < 10) {
                broadcastCheckState(22,
                        4);
                stopSelf();
            } else {
                if (mUpdate != null) {
                    mUpdate.downloadFile(mBandDownloadHandler);
                }
            }
        } else {
            LogUtil.i(TAG, () -> "unregister mPhoneBatteryReceiver");
            // Any later reading only removes the receiver, so battery changes during the download
            // are ignored.
            unRegisterBatteryReceiver();
        }
    }

    private void startBatteryCheck() {
        // Resets the level so the next reading is treated as the first; the registered flag
        // prevents a second registration.
        mBatteryLevel = -1;
        if (!mIsBatteryReceiverRegistered
                && mPhoneBatteryReceiver != null) {
            LogUtil.i(TAG, () -> "register phone battery receiver");
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mPhoneBatteryReceiver, intentFilter);
            mIsBatteryReceiverRegistered = true;
        }
    }

    private void unRegisterBatteryReceiver() {
        if (mIsBatteryReceiverRegistered
                && mPhoneBatteryReceiver != null) {
            LogUtil.i(TAG, () -> "unregister phone battery receiver");
            unregisterReceiver(mPhoneBatteryReceiver);
            mIsBatteryReceiverRegistered = false;
        }
    }

    private void manualBandCheckNewVersion(String version, String macAddress) {
        LogUtil.i(TAG, () -> "manualBandCheckNewVersion");
        // Returns with no broadcast and without stopping the service.
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(macAddress)) {
            LogUtil.w(TAG, () -> "version or macAddress is empty");
            return;
        }
        if (mUpdate == null) {
            LogUtil.w(TAG, () -> "mUpdate is null");
            return;
        }
        // State 10 tells the UI a check has started before the asynchronous request is made.
        broadcastCheckState(10, -1);
        mUpdate.checkBandNewVersion(version, macAddress, mBandCheckNewVersionHandler);
    }

    /**
     * 通知给在检查更新的界面广播状态
     *
     * @param state 状态
     * @param result 处理结果
     */
    private void broadcastCheckState(int state, int result) {
        // Defaults for status broadcasts that carry no text, forced flag or app code.
        broadcastCheckState(state, result, "", "", 0);
    }

    private void broadcastCheckState(int state, int result, String content,
                                     String isForced, int appMinCode) {
        LogUtil.i(TAG, () -> "broadcastCheckState, state = " + state
                + ", result = " + result + ", content = " + content);
        Intent intent = new Intent(ACTION_CHECK_VERSION_STATE);
        // Only receivers registered at runtime get these updates. A progress update replaces an
        // undelivered pending one, so rapid progress updates can collapse into the latest value.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        if (state == 21) {
            intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        }
        intent.putExtra("state", state);
        intent.putExtra("result", result);
        intent.putExtra("content", content);
        intent.putExtra("minAppCode", appMinCode);
        // Package name comes from the last successful check and is null before one succeeds or
        // after onDestroy.
        intent.putExtra("mPackageName", mPackageName);
        // True only when the string is exactly "true"; null, empty or other spellings give false.
        intent.putExtra("isForced",
                TextUtils.equals(isForced, "true"));
        sendBroadcast(intent, PERMISSION_INNER_BROADCAST);
    }

    private void fetchChangeLogForBand() {
        LogUtil.i(TAG, () -> "enter fetchChangeLogForBand");
        if (mUpdate == null) {
            LogUtil.w(TAG, () -> "mUpdate is null");
            return;
        }
        // State 30 marks the start of the change-log fetch.
        broadcastCheckState(30, -1);
        mUpdate.fetchChangeLog(mBandPullChangeLogHandler);
    }

    private void downloadFile() {
        // Puts the service in report mode, so isNewVersionFileExist reads the stored path and a
        // later download success saves it.
        mReportSuccess = 0;
        boolean newVersionExist = isNewVersionFileExist();
        LogUtil.i(TAG, () -> "downloadFile, newVersionExist = " + newVersionExist);
        // Short-circuits, so the MD5 is computed only when the stored file exists; a match reports
        // state 23 with no download.
        if (newVersionExist && checkMd5()) {
            broadcastCheckState(23, 0);
        } else {
            doDownloadFile();
        }
    }

    private boolean checkMd5() {
        boolean result = false;
        // 计算文件MD5值
        if (mOtaVersionManager == null || mContext == null) {
            LogUtil.w(TAG, () -> "checkMd5, mOtaVersionManager or mContext is null");
            return result;
        }
        String filePath = mOtaVersionManager.getNewBandPath(mContext);
        BandInfo bandInfo = BandVersionDownloadUtil.getBandInfo();
        if (TextUtils.isEmpty(filePath) || bandInfo == null) {
            LogUtil.w(TAG, () -> "checkMd5, filePath or bandInfo is invalid");
            return result;
        }
        String sourceMd5 = bandInfo.getMd5();
        String localMd5 = Md5Calculator.calculateMd5(filePath);
        // A null expected MD5 always fails verification.
        if (sourceMd5 != null && sourceMd5.equals(localMd5)) {
            LogUtil.i(TAG, () -> "verify file success");
            result = true;
        } else {
            LogUtil.w(TAG, () -> "verify file fail");
            // The mismatched package is deleted only in manual check mode; otherwise it stays and
            // a new download starts.
            if (mBandCheckStatus == 0) {
                deleteUpdateDfu();
            }
        }
        return result;
    }

    private void doDownloadFile() {
        // State 20 marks the download as pending; the real start waits for the battery reading.
        broadcastCheckState(20, -1);
        startBatteryCheck();
    }

    private boolean isNewVersionFileExist() {
        boolean isFileExist = false;
        LogUtil.i(TAG, () -> "enter isNewVersionFileExist, mReportSuccess = "
                + mReportSuccess);
        String storePath = "";
        // downloadFile sets the flag to 0 just before calling this method, so on that path the
        // stored path is always read.
        if (mReportSuccess == 0) {
            if (mOtaVersionManager == null || mContext == null) {
                LogUtil.w(TAG, () -> "mOtaVersionManager or mContext is null");
                return isFileExist;
            }
            storePath = mOtaVersionManager.getNewBandPath(mContext);
        }
        if (TextUtils.isEmpty(storePath)) {
            LogUtil.w(TAG, () -> "storePath is null");
        } else {
            File file = new File(storePath);
            isFileExist = file.exists();
            // Effectively final copy needed for the logging lambda.
            boolean fileExists = isFileExist;
            LogUtil.i(TAG, () -> "is new version file exist = " + fileExists);
        }
        return isFileExist;
    }

    /**
     * 删除升级包
     */
    private void deleteUpdateDfu() {
        if (mOtaVersionManager == null || mContext == null) {
            LogUtil.w(TAG, () -> "deleteUpdateDfu, mOtaVersionManager or mContext is null");
            return;
        }
        String path = mOtaVersionManager.getNewBandPath(mContext);
        LogUtil.i(TAG, () -> "deleteUpdateDfu, path = " + path);
        if (TextUtils.isEmpty(path)) {
            LogUtil.w(TAG, () -> "path is empty");
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            // A failed delete is only logged; the caller goes on to download anyway.
            if (!file.delete()) {
                LogUtil.w(TAG, () -> "delete file failed");
            }
        } else {
            LogUtil.w(TAG, () -> "file not exists");
        }
    }
}
