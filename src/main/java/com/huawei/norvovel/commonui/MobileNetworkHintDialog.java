/*
 * Asks the user to confirm a firmware update while on mobile data, and shows the size reported by
 * BluetoothManager in the message. The update button dismisses the dialog and runs the OnConfirm
 * callback at most once, then clears it. The cancel button only dismisses, and back presses are
 * disabled by setCancelable(false).
 */
package com.huawei.norvovel.commonui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.huawei.norvovel.BluetoothManager;
import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.LogUtil;

/**
 * For not wifi network hint popup
 *
 */
public class MobileNetworkHintDialog {
    private static final String TAG = LogUtil.generateTag("MobileNetworkHintDialog");

    private Context mContext = null;
    private AlertDialog mMobileNetworkHintDialog = null;

    private OnConfirm mOnConfirm;

    public interface OnConfirm {
        void onConfirm();
    }

    /**
     * Constructor
     *
     * @param context context
     */
    public MobileNetworkHintDialog(final Context context) {
        mContext = context;
    }

    public void showDialog() {
        LogUtil.i(TAG, () -> "enter showDialog");
        if (mContext == null) {
            LogUtil.w(TAG, () -> "mContext is null");
            return;
        }
        // The size string fills the format placeholder of the prompt text through String.format.
        // If the text has no placeholder, the extra argument is ignored.
        String otaFirmwareSize = BluetoothManager.getInstance().getOtaFirmwareSize();

        mMobileNetworkHintDialog = new AlertDialog.Builder(mContext).setTitle(R.string.traffice_3g_title)
            .setMessage(String.format(mContext.getString(R.string.traffice_3g_prompt_text), otaFirmwareSize))
            .setPositiveButton(R.string.traffice_3g_btn_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (mOnConfirm != null) {
                        mOnConfirm.onConfirm();
                        // The callback is cleared so a second confirm or a later showDialog does
                        // nothing unless setOnConfirm is called again.
                        mOnConfirm = null;
                    }
                }
            })
            .setNegativeButton(R.string.traffice_3g_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            })
            .setCancelable(false)
            .create();
        mMobileNetworkHintDialog.show();
    }

    /**
     * Does nothing if showDialog returned early because the context was null.
     */
    public void closeDialog() {
        if (mMobileNetworkHintDialog != null) {
            mMobileNetworkHintDialog.dismiss();
        }
    }

    /**
     * Must be set before the user taps update; without it, confirming only dismisses the dialog.
     */
    public void setOnConfirm(OnConfirm onConfirm) {
        this.mOnConfirm = onConfirm;
    }
}
