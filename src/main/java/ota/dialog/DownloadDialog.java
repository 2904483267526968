/*
 * Shows a non-cancelable progress dialog while an upgrade package downloads, and lets the user
 * abort the download. showDialog inflates the layout, keeps the server version info and registers
 * this object as the cancel button's listener. It must run first, because updateProgress only
 * changes the bar and percent text once they exist. updateProgress closes the dialog at 100. The
 * cancel button closes it, stops a running download handler and reports the cancellation with the
 * firmware version name.
 */
package ota.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.FormatUtil;
import app.util.LogUtil;
import ota.handler.DownloadHandler;
import ota.handler.HandlerFactory;
import ota.version.info.OtaFileInfo;
import ota.version.info.ServerVersionInfo;
import report.ReportManager;

import com.huawei.norvovel.R;

/**
 * 升级包下载过程中出现的对话框(带进度条)
 *
 */
public class DownloadDialog implements View.OnClickListener {

    private static final String TAG = "ota_DownloadDialog";

    public Context context;

    public TextView percentText;
    public ProgressBar progressBar;
    public ImageView cancelButton;

    /**
     * Null until showDialog builds it and null again after closeDialog, so closeDialog can be
     * called more than once without error.
     */
    public AlertDialog dialog;

    /**
     * Kept from the last showDialog so that a later cancel can report which firmware version was
     * abandoned; closing the dialog does not clear it.
     */
    public ServerVersionInfo downloadInfo;

    public DownloadDialog(Context context) {
        this.context = context;
    }

    /**
     * 关闭下载对话框
     */
    public void closeDialog() {
        // The download handler is looked up by key on each close rather than held, and it is
        // stopped only while it reports running, so closing after a finished download stops
        // nothing.
        DownloadHandler handler = HandlerFactory.createDownloadHandler("ValroViaDownloadManager");
        if (handler != null && handler.isRunning()) {
            LogUtil.info(TAG, () -> "closeDialog, during download, need cancel");
            handler.stop();
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Sends the cancel report with the firmware version name; if either the saved info or its
     * firmware info is null, it only logs and sends nothing.
     */
    public final void reportCancelDownload() {
        if (downloadInfo == null) {
            LogUtil.warn(TAG, () -> "reportCancelDownload, download version info is null");
            return;
        }
        OtaFileInfo firmwareInfo = downloadInfo.getFirmwareInfo();
        if (firmwareInfo == null) {
            LogUtil.warn(TAG, () -> "reportCancelDownload, firmware info is null");
            return;
        }
        String versionName = firmwareInfo.getVersionName();
        ReportManager.getInstance().reportCableFailure(context, 3, versionName);
    }

    /**
     * 展示下载对话框并保存下载包的版本信息
     *
     * @param downloadInfo 下载版本的名称和描述
     */
    public void showDialog(ServerVersionInfo downloadInfo) {
        if (context == null || downloadInfo == null) {
            LogUtil.warn(TAG, () -> "showDialog, param invalid");
            return;
        }
        this.downloadInfo = downloadInfo;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.commonui_custom_download_progress_dialog, null);
        if (view == null) {
            return;
        }

        dialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
        percentText = view.findViewById(R.id.custom_progress_dialog_percent);
        progressBar = view.findViewById(R.id.custom_progress_dialog_progressbar);
        cancelButton = view.findViewById(R.id.custom_progress_dialog_cancel);
        cancelButton.setOnClickListener(this);
        dialog.show();
    }

    /**
     * on progress update
     *
     * @param percent percent
     */
    public void updateProgress(int percent) {
        // Values outside 0..100 are ignored entirely; at exactly 100 the dialog closes itself,
        // which also stops the download handler if it still reports running.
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
            closeDialog();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.custom_progress_dialog_cancel) {
            LogUtil.info(TAG, () -> "user click to cancel download");
            closeDialog();
            // Runs after closeDialog, so the download is already stopped when the report goes out;
            // closing does not clear downloadInfo, so the version name is still available here.
            reportCancelDownload();
        }
    }
}
