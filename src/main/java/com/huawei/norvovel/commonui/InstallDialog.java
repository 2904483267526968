/*
 * Shows a non-cancelable progress dialog while BluetoothManager installs the new version.
 * startInstall builds the dialog first, then starts the install with a callback that only posts
 * messages: 3 for progress, 2 for success and 1 for failure. A main-looper Handler turns those
 * messages into view updates and toasts on the UI thread. The dialog closes when progress reaches
 * 100 or when the install fails; success only shows a toast.
 */
package com.huawei.norvovel.commonui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.norvovel.BluetoothManager;
import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.FormatUtil;
import com.huawei.norvovel.commonutil.LogUtil;

/**
 * For install new version file
 *
 */
public class InstallDialog {
    private static final String TAG = LogUtil.generateTag("InstallDialog");

    private Context mContext = null;
    private TextView mProgressValueView = null;
    private ProgressBar mProgressBarView = null;
    private AlertDialog mInstallDialog = null;

    /**
     * arg1 holds the percentage for message 3 and the error code for message 1; message 2 has no
     * argument.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // upgrade failed
                case 1:
                    int failErrorCode = msg.arg1;
                    handleUpgradeFail(failErrorCode);
                    break;
                // upgrade succeeded
                case 2:
                    handleUpgradeSuccess();
                    break;
                // upgrade progress
                case 3: {
                    int progressValue = msg.arg1;
                    handleUpgrading(progressValue);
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
    public InstallDialog(final Context context) {
        mContext = context;
    }

    /**
     * Entry of class. call by other class
     */
    public void startInstall() {
        // The dialog and its views are created before the install starts, so they exist when the
        // first progress message arrives.
        this.initDialog();
        BluetoothManager.getInstance().install(new BluetoothManager.InstallCallback() {
            @Override
            public void onFileTransfer(final int percent) {
                // Callbacks never touch views directly and are forwarded as messages for the main
                // thread.
                mHandler.sendMessage(mHandler.obtainMessage(3,
                    percent,
                    -1));
            }

            @Override
            public void onUpgradeSuccess() {
                mHandler.sendMessage(mHandler.obtainMessage(2));
            }

            @Override
            public void onUpgradeFailed(final int errorCode) {
                mHandler.sendMessage(mHandler.obtainMessage(1,
                    errorCode,
                    -1));
            }
        });
    }

    private void initDialog() {
        if (mContext == null) {
            LogUtil.w(TAG, () -> "initDialog, mContext is null");
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (inflater == null) {
            LogUtil.w(TAG, () -> "initDialog, inflater is null");
            return;
        }
        View messageView = inflater.inflate(R.layout.commonui_custom_install_progress_dialog, null);
        if (messageView == null) {
            return;
        }
        // The dialog is not cancelable, so back cannot close it; only progress 100 or a failure
        // dismisses it.
        mInstallDialog = new AlertDialog.Builder(mContext).setView(messageView).setCancelable(false).create();
        mInstallDialog.setCanceledOnTouchOutside(false);

        mProgressValueView = messageView.findViewById(R.id.custom_progress_dialog_percent);
        mProgressBarView = messageView.findViewById(R.id.custom_progress_dialog_progressbar);
        mInstallDialog.show();
    }

    private void handleUpgrading(int progressValue) {
        mProgressBarView.setProgress(progressValue);
        mProgressValueView.setText(FormatUtil.transitNumToPercent(progressValue));
        // At 100 the dialog closes, and the later success message only adds a toast.
        if (progressValue == 100) {
            this.closeInstallDialog();
        }
    }

    /**
     * Does not dismiss the dialog; that is done by the progress message that reaches 100.
     */
    private void handleUpgradeSuccess() {
        if (mContext != null) {
            Toast.makeText(mContext, R.string.installingsuccess, Toast.LENGTH_LONG).show();
        }
    }

    private void handleUpgradeFail(int failErrorCode) {
        if (mContext != null) {
            // 109002: battery too low
            Toast.makeText(mContext, failErrorCode == 109002
                ? R.string.installingfailedLowBattery : R.string.installingfailed, Toast.LENGTH_LONG)
                .show();
            // The dialog is dismissed only inside the context check, together with the toast.
            this.closeInstallDialog();
        }
    }

    private void closeInstallDialog() {
        if (mInstallDialog != null) {
            mInstallDialog.dismiss();
        }
    }
}
