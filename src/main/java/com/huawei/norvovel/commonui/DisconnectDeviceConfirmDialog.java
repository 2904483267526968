/*
 * Asks the user to confirm disconnecting a device in a non-cancelable dialog and reports the
 * choice through OnConfirm. showDialog builds and shows a fresh dialog on each call and keeps only
 * the latest one, which closeDialog dismisses. Each button dismisses the dialog before calling the
 * listener.
 */
package com.huawei.norvovel.commonui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.LogUtil;

/**
 * Disconnect device confirm dialog
 */
public class DisconnectDeviceConfirmDialog {
    private static final String TAG = LogUtil.generateTag("DisconnectDeviceConfirmDialog");

    private Context mContext;

    /**
     * Read when a button is clicked, so it can be set before or after showDialog; with none set,
     * the buttons only dismiss.
     */
    private OnConfirm mOnConfirm;

    private AlertDialog mDisconnectConfirmDialog;

    public DisconnectDeviceConfirmDialog(Context context) {
        mContext = context;
    }

    /**
     * Show the disconnect confirm dialog.
     */
    public void showDialog() {
        LogUtil.i(TAG, () -> "enter showDialog");
        if (mContext == null) {
            LogUtil.w(TAG, () -> "mContext is null");
            return;
        }

        // setCancelable(false) blocks the back key and outside taps, so the dialog ends only
        // through a button or closeDialog.
        mDisconnectConfirmDialog = new AlertDialog.Builder(mContext)
            .setMessage(R.string.disconnectdialog_content)
            .setPositiveButton(R.string.disconnectdialog_btn_disconnect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogUtil.i(TAG, () -> "user execute disconnect action");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (mOnConfirm != null) {
                        mOnConfirm.onConfirm();
                    }
                }
            })
            .setNegativeButton(R.string.disconnectdialog_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogUtil.i(TAG, () -> "user cancel disconnect action");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (mOnConfirm != null) {
                        mOnConfirm.onCancel();
                    }
                }
            }).setCancelable(false).create();
        mDisconnectConfirmDialog.show();
    }

    /**
     * Dismisses only the most recently built dialog; before any showDialog call it does nothing.
     */
    public void closeDialog() {
        if (mDisconnectConfirmDialog != null) {
            mDisconnectConfirmDialog.dismiss();
        }
    }

    public void setOnConfirm(OnConfirm onConfirm) {
        this.mOnConfirm = onConfirm;
    }

    /**
     * onConfirm follows the disconnect button and onCancel the cancel button, each called after
     * the dialog is dismissed.
     */
    public interface OnConfirm {
        void onCancel();

        void onConfirm();
    }
}
