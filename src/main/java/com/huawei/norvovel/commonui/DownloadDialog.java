/*
 * Shows a cancelable progress dialog while a new version package downloads, and follows the
 * download through version-state broadcasts. startDownload clears the cancel flag, registers the
 * receiver, builds and shows the dialog, then asks OtaVersionManager to download. Each broadcast
 * is routed by its state extra to progress, failure or success handling, and progress values are
 * passed through a main-looper Handler before they reach the views. A user cancel only sets a flag
 * and dismisses the dialog; the cancel request itself is sent when the next progress broadcast
 * arrives. On success the OnInstall callback runs at most once, and failure and success both
 * unregister the receiver.
 */
package com.huawei.norvovel.commonui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.norvovel.BluetoothManager;
import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.FormatUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.versionmanager.manager.OtaVersionManager;

/**
 * For download new version file
 *
 */
public class DownloadDialog {
    private static final String TAG = LogUtil.generateTag("DownloadDialog");

    private Context mContext = null;

    private TextView mProgressValue = null;
    private ProgressBar mProgressBar = null;
    private ImageView mCancelDownloadView = null;
    private AlertDialog mDownloadDialog = null;

    /**
     * Set by the back button or the cancel icon. It is read on the next progress broadcast and on
     * success, and reset by startDownload and after cancelDownload is sent.
     */
    private boolean mIsCancelingDownLoad = false;
    /**
     * Keeps registration and unregistration paired, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean mIsReceiverRegistered = false;
    private OnInstall mOnInstall;

    /**
     * Handles only the version-state action; intents with any other action are logged and ignored.
     */
    private BroadcastReceiver mVersionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (context == null || intent == null) {
                LogUtil.w(TAG, () -> "mVersionStateReceiver onReceive, context or intent is null");
                return;
            }
            String action = intent.getAction();
            LogUtil.i(TAG, () -> "mVersionStateReceiver onReceive, action = " + action);
            if ("action_band_check_new_version_state".equals(action)) {
                updateBandState(intent);
            }
        }
    };

    /**
     * Bound to the main looper so progress views are updated on the UI thread; message 1 carries
     * the percentage in arg1.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // download progress update
                case 1: {
                    int progressValue = msg.arg1;
                    handleDownloading(progressValue);
                    break;
                }
                default:
                    LogUtil.w(TAG, () -> "handleMessage, switch default case");
                    break;
            }
        }
    };

    /**
     * Constructor
     *
     * @param context context
     */
    public DownloadDialog(final Context context) {
        mContext = context;
    }

    /**
     * Entry of class. call by other class
     */
    public void startDownload() {
        // Cleared first so that a cancel left over from an earlier run cannot cancel this new
        // download.
        mIsCancelingDownLoad = false;
        // Registered before the download starts so that an early state broadcast is not missed.
        registerReceiver();
        initDialog();
        doDownloadFile();
    }

    private void initDialog() {
        if (mContext == null) {
            LogUtil.w(TAG, () -> "initDialog, mContext is null");
            return;
        }

        View messageView = LayoutInflater.from(mContext)
            .inflate(R.layout.commonui_custom_download_progress_dialog, null);
        if (messageView == null) {
            return;
        }
        // Back press reaches onCancel because the dialog is cancelable, while
        // setCanceledOnTouchOutside(false) below keeps outside touches from closing it.
        mDownloadDialog = new AlertDialog.Builder(mContext).setView(messageView)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    LogUtil.i(TAG, () -> "user click back button to cancel download");
                    // Only flags the cancel and hides the dialog; the receiver stays registered so
                    // processDownloading can send cancelDownload later.
                    mIsCancelingDownLoad = true;
                    closeDialog();
                }
            })
            .setCancelable(true)
            .create();
        mDownloadDialog.setCanceledOnTouchOutside(false);

        mProgressValue = messageView.findViewById(R.id.custom_progress_dialog_percent);
        mProgressBar = messageView.findViewById(R.id.custom_progress_dialog_progressbar);
        mCancelDownloadView = messageView.findViewById(R.id.custom_progress_dialog_cancel);
        mCancelDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                LogUtil.i(TAG, () -> "user click cancel imageview to cancel download");
                mIsCancelingDownLoad = true;
                closeDialog();
            }
        });

        mDownloadDialog.show();
    }

    private void doDownloadFile() {
        LogUtil.i(TAG, () -> "enter doDownloadFile");
        if (mContext != null) {
            // The outcome is reported back through mVersionStateReceiver, not returned here.
            OtaVersionManager.getInstance().downloadPackage(mContext);
        }
    }

    private void registerReceiver() {
        if (!mIsReceiverRegistered && mContext != null) {
            LogUtil.i(TAG, () -> "register mVersionStateReceiver");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_band_check_new_version_state");
            // The permission argument limits delivery to senders that hold it, and the null
            // scheduler makes onReceive run on the main thread.
            mContext.registerReceiver(mVersionStateReceiver,
                intentFilter,
                "com.huawei.norvovel.permission.LOCAL_BROADCAST",
                null);
            mIsReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (mIsReceiverRegistered && mContext != null) {
            LogUtil.i(TAG, () -> "unregister mVersionStateReceiver");
            mContext.unregisterReceiver(mVersionStateReceiver);
            mIsReceiverRegistered = false;
        }
    }

    /**
     * This only unregisters the receiver. It does not dismiss the dialog. The host calls it when it
     * is destroyed.
     */
    public void onDestroy() {
        LogUtil.i(TAG, () -> "enter onDestroy");
        this.unregisterReceiver();
    }

    private void updateBandState(final Intent intent) {
        // A missing extra defaults to -1. A state of -1 falls into the default case, and a result
        // of -1 reaches handleDownloading, whose range check rejects it.
        int state = intent.getIntExtra("state", -1);
        int result = intent.getIntExtra("result", -1);
        updateBandDownloadState(state, result);
    }

    private void updateBandDownloadState(final int state, final int result) {
        LogUtil.i(TAG, () -> "enter updateBandDownloadState, state = " + state + ", result = " + result);
        switch (state) {
            // downloading
            case 21: {
                processDownloading(result);
                break;
            }
            // download failed
            case 22: {
                processDownloadFail();
                break;
            }
            // download succeeded
            case 23: {
                processDownloadSuccess();
                break;
            }
            default:
                LogUtil.w(TAG, () -> "updateBandDownloadState, switch default case");
                break;
        }
    }

    private void processDownloading(final int downloadProgress) {
        LogUtil.i(TAG, () -> "processDownloading, download percentage = " + downloadProgress);
        // Sends message 1 with arg1 set to the progress and an unused arg2 of -1. For example, a
        // result of 42 sets the bar to 42 and the text to the formatted 42 percent.
        mHandler.sendMessage(mHandler.obtainMessage(1,
            downloadProgress,
            -1));

        // Cancelling is deferred until a progress broadcast arrives. The flag is then cleared and
        // the receiver released, so cancelDownload is sent once and a late success installs nothing.
        if (mIsCancelingDownLoad && mContext != null) {
            LogUtil.i(TAG, () -> "start to cancel download");
            OtaVersionManager.getInstance().cancelDownload(mContext);
            mIsCancelingDownLoad = false;
            // Unregisters the receiver so that later fail or success broadcasts for the cancelled
            // download are not handled.
            this.onDestroy();
        }
    }

    private void processDownloadFail() {
        LogUtil.i(TAG, () -> "processDownloadFail");
        // Stops listening first, then dismisses the dialog and shows the failure toast.
        this.onDestroy();
        this.closeDialog();
        if (mContext != null) {
            Toast.makeText(mContext, R.string.downloadfailed, Toast.LENGTH_LONG).show();
        }
    }

    private void processDownloadSuccess() {
        if (mContext == null) {
            LogUtil.w(TAG, () -> "processDownloadSuccess, mContext is null");
            return;
        }
        String downloadPath = OtaVersionManager.getInstance().getNewBandPath(mContext);
        LogUtil.i(TAG, () -> "processDownloadSuccess, downloadPath = " + downloadPath);

        // This case is reached when the user cancelled before any progress broadcast arrived. The
        // dialog is already gone, so only the receiver is released and nothing is installed.
        if (mIsCancelingDownLoad) {
            LogUtil.i(TAG, () -> "user cancel download");
            this.onDestroy();
            return;
        }

        if (mOnInstall != null) {
            // Install only when the device is connected.
            if (BluetoothManager.getInstance().getDeviceConnectState() == 2) {
                mOnInstall.onInstall();
            }
            // The callback is cleared even when the state check fails, so a later success will not
            // install unless setOnInstall is called again.
            mOnInstall = null;
        }

        this.onDestroy();
        this.closeDialog();
    }

    private void handleDownloading(int downloadProgress) {
        // Rejects values outside 0 to 100. For example, the default of -1 or a value of 101 leaves
        // the views unchanged.
        if (downloadProgress < 0 || downloadProgress > 100) {
            return;
        }
        if (mProgressBar != null && mProgressValue != null) {
            mProgressBar.setProgress(downloadProgress);
            mProgressValue.setText(FormatUtil.transitNumToPercent(downloadProgress));
            // At 100 the dialog closes here, even before the success broadcast arrives.
            if (downloadProgress == 100) {
                this.closeDialog();
            }
        }
    }

    /**
     * Does nothing if initDialog never built a dialog, for example because the context was null.
     */
    public void closeDialog() {
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
        }
    }

    public interface OnInstall {
        void onInstall();
    }

    /**
     * Must be set before the success broadcast arrives, and it is consumed by
     * processDownloadSuccess.
     */
    public void setOnInstall(OnInstall onInstall) {
        this.mOnInstall = onInstall;
    }
}
