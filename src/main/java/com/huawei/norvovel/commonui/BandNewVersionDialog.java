/*
 * Runs a firmware update check for the connected band and offers the update in a dialog.
 * startCheckNewVersion, called directly or through the interval gate in startAutoCheckNewVersion,
 * registers a broadcast receiver and asks OtaVersionManager to check. Progress then arrives as
 * broadcasts whose state extra selects a handler. A check success stores the version and formatted
 * size. A change-log success reformats the log, notifies the fetch listener and shows the dialog.
 * The failure paths notify the listener, clear BluetoothManager's during-check flag and
 * unregister, and both listeners are one-shot, nulled right after they are called.
 */
package com.huawei.norvovel.commonui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.norvovel.BluetoothManager;
import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.BandNewVersionCheckUtil;
import com.huawei.norvovel.commonutil.FormatUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.devicemanager.VrDeviceManager;
import com.huawei.norvovel.versionmanager.manager.OtaVersionManager;

/**
 * Check new version, fetch change log and start update dialog
 */
public class BandNewVersionDialog {
    private static final String TAG = LogUtil.generateTag("BandNewVersionDialog");

    /**
     * The single broadcast action carrying progress updates; the receiver ignores any other
     * action.
     */
    private static final String ACTION_BAND_CHECK_NEW_VERSION_STATE = "action_band_check_new_version_state";

    /**
     * Passed as the broadcaster permission on registration, so only senders holding this
     * permission reach the receiver.
     */
    private static final String BROADCAST_PERMISSION = "com.huawei.norvovel.permission.LOCAL_BROADCAST";

    // Three days in milliseconds
    private static final long AUTO_CHECK_INTERVAL_MILL = 259200000L;

    /**
     * State codes arrive in the "state" extra: 10 to 12 for the version check, 20 for download
     * start, and 30 to 32 for the change-log fetch.
     */
    private static final int STATE_CHECK_VERSION_START = 10;

    private static final int STATE_CHECK_VERSION_FAIL = 11;

    private static final int STATE_CHECK_VERSION_SUCCESS = 12;

    private static final int STATE_DOWNLOAD_FILE_START = 20;

    private static final int STATE_FETCH_CHANGE_LOG_START = 30;

    private static final int STATE_FETCH_CHANGE_LOG_FAIL = 31;

    private static final int STATE_FETCH_CHANGE_LOG_SUCCESS = 32;

    private Context mContext;

    private AlertDialog mBandNewVersionDialog;

    /**
     * Set on check success from the broadcast content, then placed in the dialog message together
     * with the size and change log.
     */
    private String mBandNewVersion;

    private String mBandNewVersionSize;

    private String mFetchedChangeLog;

    /**
     * Makes registerReceiver and unregisterReceiver idempotent. Several end paths call unregister,
     * and unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean mIsReceiverRegistered = false;

    /**
     * One-shot: nulled right after onFail or onSuccess is invoked, so a later check needs it set
     * again.
     */
    private OnFetchChangeLog mOnFetchChangeLog;

    private OnDownload mOnDownload;

    private BroadcastReceiver mVersionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                LogUtil.w(TAG, () -> "mVersionStateReceiver onReceive, context or intent is null");
                return;
            }

            String action = intent.getAction();
            LogUtil.i(TAG, () -> "mVersionStateReceiver onReceive, action = " + action);

            if (ACTION_BAND_CHECK_NEW_VERSION_STATE.equals(action)) {
                updateBandState(context, intent);
            }
        }
    };

    public BandNewVersionDialog(Context context) {
        mContext = context;
    }

    private void registerReceiver() {
        if (mIsReceiverRegistered) {
            return;
        }

        if (mContext == null) {
            return;
        }
        LogUtil.i(TAG, () -> "register mVersionStateReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BAND_CHECK_NEW_VERSION_STATE);
        // Registered with BROADCAST_PERMISSION and no scheduler Handler, so onReceive runs on the
        // main thread.
        mContext.registerReceiver(mVersionStateReceiver, intentFilter, BROADCAST_PERMISSION, null);
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (!mIsReceiverRegistered) {
            return;
        }

        if (mContext == null) {
            return;
        }
        LogUtil.i(TAG, () -> "unregister mVersionStateReceiver");
        mContext.unregisterReceiver(mVersionStateReceiver);
        mIsReceiverRegistered = false;
    }

    /**
     * Start check new version
     *
     * @return true if can start check new version, otherwise false
     */
    public boolean startCheckNewVersion() {
        // Both a band version and a connected device are required. If either is missing, the
        // during-check flag is cleared, no receiver is registered and false is returned.
        String bandVersion = BluetoothManager.getInstance().getBandVersion();
        if (TextUtils.isEmpty(bandVersion)) {
            LogUtil.w(TAG, () -> "startCheckNewVersion, band version is empty");
            BluetoothManager.getInstance().setDuringBandCheckState(false);
            return false;
        }

        DeviceInfo deviceInfo = BluetoothManager.getInstance().acquireConnectedDevice();
        if (deviceInfo == null) {
            LogUtil.w(TAG, () -> "startCheckNewVersion, deviceInfo is null");
            BluetoothManager.getInstance().setDuringBandCheckState(false);
            return false;
        }

        // Registered before the request is sent, so state broadcasts produced by the request find
        // the receiver in place.
        registerReceiver();
        LogUtil.i(TAG, () -> "startCheckNewVersion, device identify = " +
            VrDeviceManager.getInstance().maskIdentify(deviceInfo.getDeviceIdentify()));

        // With a null context, registerReceiver above returned without registering, and here the
        // request is not sent either.
        if (mContext == null) {
            LogUtil.w(TAG, () -> "startCheckNewVersion, mContext is null");
            return false;
        }
        OtaVersionManager.getInstance().checkBandNewVersionService(mContext, bandVersion,
            deviceInfo.getDeviceIdentify());
        return true;
    }

    public void startAutoCheckNewVersion() {
        long lastCheckTimeStamp = BandNewVersionCheckUtil.getLastCheckTimeStamp();
        long currentTimeStamp = System.currentTimeMillis();
        // Skips when less than the interval has passed since the stored timestamp: a check two
        // days ago is skipped, one four days ago proceeds. The timestamp is saved before the check
        // starts, so a failed check still waits a full interval.
        if (currentTimeStamp - lastCheckTimeStamp < AUTO_CHECK_INTERVAL_MILL) {
            LogUtil.i(TAG, () -> "startAutoCheckNewVersion, skip auto check");
            BluetoothManager.getInstance().setDuringBandCheckState(false);
            return;
        }

        BandNewVersionCheckUtil.setLastCheckTimeStamp(System.currentTimeMillis());
        startCheckNewVersion();
    }

    private void updateBandState(Context context, Intent intent) {
        // Missing int extras become -1 and missing content becomes an empty string. Every
        // broadcast goes through both switches, so each known state is handled by one switch and
        // logs the default warning in the other.
        int state = intent.getIntExtra("state", -1);
        int result = intent.getIntExtra("result", -1);
        String content = intent.getStringExtra("content");
        if (content == null) {
            content = "";
        }
        LogUtil.i(TAG, () -> "updateBandState, state = " + state + ", result = " + result);
        updateCheckBandVersionState(context, state, result, content);
        updateFetchChangeLogState(context, state, content);
    }

    private void updateCheckBandVersionState(Context context, int state, int result, String content) {
        switch (state) {
            case STATE_CHECK_VERSION_START:
                // The check-start, change-log-start and download-start states only log; no UI or
                // flag changes happen for them.
                processStartCheckVersion();
                break;
            case STATE_CHECK_VERSION_FAIL:
                processCheckVersionFail(context);
                break;
            case STATE_CHECK_VERSION_SUCCESS:
                // The result is formatted by FormatUtil.formatFileSize and shared with
                // BluetoothManager. No dialog appears yet, because showing waits for the
                // change-log success state.
                processCheckVersionSuccess(context, result, content);
                break;
            default:
                LogUtil.w(TAG, () -> "updateCheckBandVersionState, switch default case");
                break;
        }
    }

    private void updateFetchChangeLogState(Context context, int state, String content) {
        switch (state) {
            case STATE_FETCH_CHANGE_LOG_START:
                processStartFetchChangeLog();
                break;
            case STATE_FETCH_CHANGE_LOG_FAIL:
                processFetchChangeLogFail();
                break;
            case STATE_FETCH_CHANGE_LOG_SUCCESS:
                processFetchChangeLogSuccess(context, content);
                break;
            case STATE_DOWNLOAD_FILE_START:
                processStartDownloadFile();
                break;
            default:
                LogUtil.w(TAG, () -> "updateFetchChangeLogState, switch default case");
                break;
        }
    }

    // Check Version State
    private void processStartCheckVersion() {
        LogUtil.i(TAG, () -> "enter processStartCheckVersion");
    }

    private void processCheckVersionFail(Context context) {
        LogUtil.i(TAG, () -> "enter processCheckVersionFail");
        // No change log will follow a failed check, so the fetch listener gets onFail. The check
        // then ends: the flag is cleared, a no-new-version toast is shown and the receiver is
        // unregistered.
        if (mOnFetchChangeLog != null) {
            mOnFetchChangeLog.onFail();
            mOnFetchChangeLog = null;
        }
        BluetoothManager.getInstance().setDuringBandCheckState(false);
        Toast.makeText(context, R.string.loadingdialog_no_new_version, Toast.LENGTH_SHORT).show();
        unregisterReceiver();
    }

    private void processCheckVersionSuccess(Context context, int result, String content) {
        mBandNewVersion = content;
        mBandNewVersionSize = FormatUtil.formatFileSize(context, result);
        BluetoothManager.getInstance().setOtaFirmwareSize(mBandNewVersionSize);
    }

    // Fetch Change Log State
    private void processStartFetchChangeLog() {
        LogUtil.i(TAG, () -> "processStartFetchChangeLog");
    }

    private void processFetchChangeLogFail() {
        LogUtil.i(TAG, () -> "processFetchChangeLogFail");
        if (mOnFetchChangeLog != null) {
            mOnFetchChangeLog.onFail();
            mOnFetchChangeLog = null;
        }
        unregisterReceiver();
        BluetoothManager.getInstance().setDuringBandCheckState(false);
    }

    private void processFetchChangeLogSuccess(Context context, String content) {
        // The reformatted log is kept for the dialog. The flag is cleared here, but the receiver
        // stays registered until a dialog button or closeDialog unregisters it.
        mFetchedChangeLog = OtaVersionManager.getInstance().reformatChangeLog(content);
        LogUtil.d(TAG, () -> "processFetchChangeLogSuccess, band new feature content = " + mFetchedChangeLog);
        if (mOnFetchChangeLog != null) {
            mOnFetchChangeLog.onSuccess();
            mOnFetchChangeLog = null;
        }
        BluetoothManager.getInstance().setDuringBandCheckState(false);
        showFetchLogDialog(context);
    }

    // Download File State
    private void processStartDownloadFile() {
        LogUtil.i(TAG, () -> "processStartDownloadFile");
    }

    private void showFetchLogDialog(Context context) {
        // The dialog is non-cancelable, so it closes only through its buttons or closeDialog. The
        // message fills updatedialog_content with version, size and change log, in that order.
        mBandNewVersionDialog = new AlertDialog.Builder(context).setTitle(R.string.updatedialog_title)
            .setMessage(String.format(context.getString(R.string.updatedialog_content), mBandNewVersion,
                mBandNewVersionSize, mFetchedChangeLog))
            .setPositiveButton(R.string.updatedialog_btn_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogUtil.i(TAG, () -> "user agree to update");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // The download listener fires at most once; afterwards the receiver is
                    // unregistered either way.
                    if (mOnDownload != null) {
                        mOnDownload.onDownload();
                        mOnDownload = null;
                    }
                    unregisterReceiver();
                }
            }).setNegativeButton(R.string.updatedialog_btn_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogUtil.i(TAG, () -> "user do not want to update");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Declining calls BluetoothManager.checkRedDotOnPairSuccessUi instead of the
                    // download listener, which stays set.
                    BluetoothManager.getInstance().checkRedDotOnPairSuccessUi();
                    unregisterReceiver();
                }
            }).setCancelable(false).create();
        mBandNewVersionDialog.show();
        // The message TextView is looked up after show(). It is set to view-start alignment, so
        // the text follows the layout direction.
        TextView textView = (TextView) mBandNewVersionDialog.findViewById(android.R.id.message);
        if (textView == null) {
            LogUtil.w(TAG, () -> "textView is null");
            return;
        }
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    /**
     * Unregisters and dismisses any dialog that was built. It leaves the during-check flag and
     * both listeners unchanged.
     */
    public void closeDialog() {
        unregisterReceiver();
        if (mBandNewVersionDialog != null) {
            mBandNewVersionDialog.dismiss();
        }
    }

    public void setOnFetchChangeLog(OnFetchChangeLog onFetchChangeLog) {
        this.mOnFetchChangeLog = onFetchChangeLog;
    }

    public void setOnDownload(OnDownload onDownload) {
        this.mOnDownload = onDownload;
    }

    /**
     * 获取更新日志
     */
    public interface OnFetchChangeLog {
        /**
         * 获取更新日志失败
         */
        void onFail();

        /**
         * 获取更新日志成功
         */
        void onSuccess();
    }

    /**
     * 主动下载
     */
    public interface OnDownload {
        /**
         * 下载
         */
        void onDownload();
    }
}
