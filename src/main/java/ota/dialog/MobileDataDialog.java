/*
 * Asks the user to confirm an upgrade over mobile data and shows the package size. showDialog
 * reads the size from the firmware info and builds a non-cancelable dialog; each of its two
 * buttons closes it and then calls onUpdateConfirmed or onUpdateDeclined on the
 * MobileDataListener. With no listener set, either button only closes the dialog.
 */
package ota.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.util.StringUtils;
import app.util.FormatUtil;
import app.util.LogUtil;
import ota.version.info.OtaFileInfo;
import ota.version.info.ServerVersionInfo;

import com.huawei.norvovel.R;

import java.util.Locale;

/**
 * 基于移动数据升级时提示用户使用移动数据的对话框
 *
 */
public class MobileDataDialog {

    private static final String TAG = "ota_MobileDataDialog";

    public Context context;
    public AlertDialog dialog;
    public MobileDataListener listener;

    /**
     * Bytes shown in the prompt; the value persists between showDialog calls.
     */
    public long fileSize = 0;

    public MobileDataDialog(Context context) {
        this.context = context;
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Parses only when StringUtils.isIntegerString accepts the text; otherwise fileSize keeps its
     * earlier value, 0 on first use.
     */
    public final void retrieveFileSize(ServerVersionInfo currVersionInfo) {
        // The argument must be non-null, which showDialog checks first. Null firmware info also
        // leaves fileSize unchanged; for example "4096" sets it to 4096.
        OtaFileInfo firmwareInfo = currVersionInfo.getFirmwareInfo();
        if (firmwareInfo == null) {
            return;
        }
        String tmpFileSize = firmwareInfo.getSize();
        if (StringUtils.isIntegerString(tmpFileSize)) {
            fileSize = Long.parseLong(tmpFileSize);
        }
    }

    public void setListener(MobileDataListener listener) {
        this.listener = listener;
    }

    /**
     * 展示基于移动数据升级时提示用户使用移动数据的对话框
     *
     * @param currVersionInfo 检测到的新版本的信息
     */
    public void showDialog(ServerVersionInfo currVersionInfo) {
        if (context == null || currVersionInfo == null) {
            LogUtil.warn(TAG, () -> "showDialog, param invalid");
            return;
        }

        retrieveFileSize(currVersionInfo);

        // The size is formatted for display before it fills the prompt template, so when no size
        // has been read the prompt shows 0.
        dialog = new AlertDialog.Builder(context).setTitle(R.string.traffice_3g_title)
            .setMessage(String.format(Locale.ROOT, context.getString(R.string.traffice_3g_prompt_text),
                FormatUtil.formatFileSize(context, fileSize)))
            .setPositiveButton(R.string.traffice_3g_btn_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Closes through the passed interface, so the dialog field keeps its reference
                    // until dismissDialog is called.
                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                    if (listener != null) {
                        listener.onUpdateConfirmed();
                    }
                }
            })
            .setNegativeButton(R.string.traffice_3g_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                    if (listener != null) {
                        listener.onUpdateDeclined();
                    }
                }
            })
            .setCancelable(false)
            .create();
        dialog.show();
    }

    /**
     * Receives the user's answer; each button press calls exactly one of its two methods, after
     * the dialog is closed.
     */
    public interface MobileDataListener {
        /**
         * update confirmed
         *
         */
        void onUpdateConfirmed();

        /**
         * update declined
         *
         */
        void onUpdateDeclined();
    }
}
