/*
 * Shows a non-cancelable progress dialog while the check for new firmware runs. Its single button
 * closes it and notifies a CancelListener so the caller can stop the check; otherwise the caller
 * closes it through dismissDialog.
 */
package ota.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import app.util.LogUtil;

import com.huawei.norvovel.R;

/**
 * 检测固件新版本时提示用户取消检测的进度条
 *
 */
public class LoadingDialog {

    private static final String TAG = "ota_LoadingDialog";

    public Context context;
    public AlertDialog dialog;
    /**
     * Read when the button is pressed, so a listener set after showDialog is still called; if it
     * is null, the button only closes the dialog.
     */
    public CancelListener listener;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void setListener(CancelListener listener) {
        this.listener = listener;
    }

    /**
     * 显示检测固件新版本时提示用户取消检测的进度条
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

        View messageView = inflater.inflate(R.layout.commonui_progressbar, null);
        if (messageView == null) {
            LogUtil.warn(TAG, () -> "showDialog, messageView is null");
            return;
        }

        // Because setCancelable(false) blocks the back key, this button is the user's only way to
        // close the dialog.
        dialog = new AlertDialog.Builder(context).setTitle(R.string.loadingdialog_content)
            .setView(messageView)
            .setPositiveButton(R.string.loadingdialog_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    LogUtil.info(TAG, () -> "user click cancel to stop checking update");
                    // The dialog is dismissed and the field cleared before onStopChecking runs.
                    dismissDialog();
                    if (listener != null) {
                        listener.onStopChecking();
                    }
                }
            })
            .setCancelable(false)
            .create();
        dialog.show();
    }

    public interface CancelListener {
        void onStopChecking();
    }
}
