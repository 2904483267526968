/*
 * Shows a titled modal dialog around an inflated progress layout, with one button that only
 * dismisses it. Back presses are disabled by setCancelable(false). Each showDialog call builds a
 * new dialog and keeps only the latest in mDialog, which closeDialog dismisses.
 */
package com.huawei.norvovel.commonui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.LogUtil;

/**
 * For checking new version
 *
 */
public class LoadingDialog {
    private static final String TAG = LogUtil.generateTag("LoadingDialog");
    private Context mContext = null;
    private AlertDialog mDialog = null;

    /**
     * Constructor
     *
     * @param context context
     */
    public LoadingDialog(final Context context) {
        mContext = context;
    }

    public void showDialog() {
        if (mContext == null) {
            LogUtil.w(TAG, () -> "showDialog, mContext is null");
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (inflater == null) {
            LogUtil.w(TAG, () -> "showDialog, inflater is null");
            return;
        }
        // The view is inflated with a null parent because the AlertDialog supplies its own
        // container.
        View messageView = inflater.inflate(R.layout.commonui_progressbar, null);
        if (messageView == null) {
            LogUtil.w(TAG, () -> "showDialog, messageView is null");
            return;
        }
        mDialog = new AlertDialog.Builder(mContext).setTitle(R.string.loadingdialog_content)
            .setView(messageView)
            .setPositiveButton(R.string.loadingdialog_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int i) {
                    if (dialog != null) {
                        LogUtil.i(TAG, () -> "user click cancel to stop checking update");
                        dialog.dismiss();
                    }
                }
            })
            .setCancelable(false)
            .create();

        mDialog.show();
    }

    /**
     * Does nothing if showDialog returned early and built no dialog.
     */
    public void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
