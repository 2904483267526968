/*
 * Shows a two-button confirmation dialog for disconnecting and forwards the user's choice to a
 * DisconnectCallback. Each button dismisses the dialog and then calls onConfirm or onCancel. The
 * callback field is read at click time, so setCallback may also be called after showDialog. The
 * dialog cannot be closed by back press or an outside touch, so one of the two callbacks fires
 * unless dismissDialog closes it first.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import app.util.LogUtil;
import app.util.StringUtils;

import com.huawei.norvovel.R;

public class DisconnectDialog {
    public static final String TAG = LogUtil.buildTag("DisconnectDeviceConfirmDialog");

    public Context mContext;
    public AlertDialog alertDialog;
    public DisconnectCallback callback;

    public DisconnectDialog(Context context) {
        mContext = context;
    }

    /**
     * Closes only the dialog from the latest showDialog call; before any call it does nothing.
     */
    public void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void setCallback(DisconnectCallback disconnectCallback) {
        this.callback = disconnectCallback;
    }

    public void showDialog() {
        LogUtil.info(TAG, () -> "enter showDialog");
        if (mContext == null) {
            LogUtil.warn(TAG, () -> "mContext is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Each call builds a new dialog and overwrites alertDialog, so an earlier one still on
        // screen is no longer reachable through dismissDialog.
        alertDialog =
            builder.setMessage(R.string.disconnectdialog_content)
                .setPositiveButton(
                    R.string.disconnectdialog_btn_disconnect,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtil.info(TAG, () -> "user execute disconnect action");
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (callback != null) {
                                callback.onConfirm();
                            }
                        }
                    })
                .setNegativeButton(
                    R.string.disconnectdialog_btn_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtil.info(TAG, () -> "user cancel disconnect action");
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (callback != null) {
                                callback.onCancel();
                            }
                        }
                    })
                .setCancelable(false)
                .create();
        alertDialog.show();
        // Buttons exist only once the dialog is shown, so the positive button is recolored after
        // show(), taking the theme's colorError through StringUtils.getSpecificColor.
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(StringUtils.getSpecificColor(mContext, android.R.attr.colorError));
        }
    }

    public interface DisconnectCallback {
        void onConfirm();

        void onCancel();
    }
}
