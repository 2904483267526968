/*
 * Shows a non-cancelable progress dialog for the upgrade step that follows a finished download.
 * Callers pass percentages to updateProgress, which moves the bar and the percent text and closes
 * the dialog at 100. Unlike the download dialog, it has no cancel button and stops no task when it
 * closes.
 */
package ota.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.FormatUtil;
import app.util.LogUtil;

import com.huawei.norvovel.R;

/**
 * 升级包下载完成升级过程中的对话框(带进度条)
 *
 */
public class UpgradeDialog {

    private static final String TAG = "ota_UpgradeDialog";

    public Context context;
    public TextView percentText;
    public ProgressBar progressBar;

    public AlertDialog dialog;

    public UpgradeDialog(Context context) {
        this.context = context;
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 显示升级包下载完成升级过程中的对话框
     */
    public void showDialog() {
        if (context == null) {
            LogUtil.warn(TAG, () -> "showDialog, mContext is null");
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        if (inflater == null) {
            LogUtil.warn(TAG, () -> "showDialog, inflater is null");
            return;
        }

        View messageView = inflater.inflate(R.layout.commonui_custom_install_progress_dialog, null);
        if (messageView == null) {
            LogUtil.warn(TAG, () -> "showDialog, messageView is null");
            return;
        }

        dialog = new AlertDialog.Builder(context).setView(messageView).setCancelable(false).create();
        // Also ignores touches outside the dialog, while setCancelable(false) blocks the back key.
        dialog.setCanceledOnTouchOutside(false);
        percentText = messageView.findViewById(R.id.custom_progress_dialog_percent);
        progressBar = messageView.findViewById(R.id.custom_progress_dialog_progressbar);
        // Sets the bar and text to 0% before show(), so the dialog opens at zero before any update
        // arrives.
        updateProgress(0);

        if (dialog == null) {
            LogUtil.warn(TAG, () -> "showDialog, mUpgradeDialog is null");
            return;
        }
        dialog.show();
    }

    /**
     * on progress update
     *
     * @param percent percent
     */
    public void updateProgress(int percent) {
        // Values outside 0..100 are dropped; 100 dismisses the dialog, and later calls still set
        // the views, which stay referenced.
        if (percent < 0 || percent > 100) {
            return;
        }
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
        if (percentText != null) {
            percentText.setText(FormatUtil.formatPercent(percent));
        }
        if (percent == 100) {
            dismissDialog();
        }
    }
}
