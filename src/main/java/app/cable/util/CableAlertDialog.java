/*
 * Keeps one shared AlertDialog for the cable screens. Each show method first dismisses whatever
 * dialog the singleton holds, then builds a non-cancelable dialog with a single neutral button,
 * stores it in the shared field and shows it. dismissDialog and isDialogShowing read that same
 * field, so every caller sees the last dialog shown. getInstance hands out the singleton, which is
 * created eagerly.
 */
package app.cable.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import app.util.LogUtil;

public class CableAlertDialog {
    public static final String TAG = CableUtils.generateCommonTag("CableAlertDialogUtils");
    /**
     * Created when the class loads; because the field is public and not final, the locked block in
     * getInstance only runs if someone sets it back to null.
     */
    public static volatile CableAlertDialog instance = new CableAlertDialog();
    /**
     * Last dialog built by either show method; null until the first one is shown.
     */
    public AlertDialog dialog = null;

    /**
     * 获取实例
     *
     * @return instance
     */
    public static CableAlertDialog getInstance() {
        if (CableAlertDialog.instance == null) {
            synchronized (CableAlertDialog.class) {
                if (CableAlertDialog.instance == null) {
                    CableAlertDialog.instance = new CableAlertDialog();
                }
            }
        }
        return CableAlertDialog.instance;
    }

    /**
     * 关闭dialog
     */
    public void dismissDialog() {
        if (this.dialog == null) {
            LogUtil.warnMessage(TAG, "cleanDialog,dialog is null");
            return;
        }

        if (!this.dialog.isShowing()) {
            LogUtil.warnMessage(TAG, "cleanDialog,dialog is show");
            return;
        }

        // The dialog's context is unwrapped one level. When the base is an Activity, the dismiss
        // is skipped while that activity is finishing or destroyed; any other base context is
        // dismissed directly. A context that is not a ContextWrapper falls through without a
        // dismiss.
        if (this.dialog.getContext() instanceof ContextWrapper) {
            Context context = ((ContextWrapper) this.dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    this.dialog.dismiss();
                }
            } else {
                LogUtil.warnMessage(TAG, "cleanDialog,dialog context is destory");
                this.dialog.dismiss();
            }
        }
    }

    /**
     * 判断是否存在及有效
     *
     * @return true or false
     */
    public boolean isDialogShowing() {
        // Returns false both before any dialog exists and after the last one was dismissed,
        // including when its own button closed it.
        if (dialog == null) {
            return false;
        }
        if (dialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * 显示提示dialog
     *
     * @param context          context
     * @param titleId          titleId
     * @param msgId            msgId
     * @param buttonId         buttonId
     * @param onClickListener  onClickListener
     */
    public void showAlertDialog(final Context context, int titleId, int msgId, int buttonId,
        DialogInterface.OnClickListener onClickListener) {
        LogUtil.infoMessage(TAG, "enter makeAlertDialog");
        if (context == null) {
            LogUtil.warnMessage(TAG, "context is null");
            return;
        }

        // A null listener returns before the old dialog is touched, so a dialog already showing
        // stays up.
        if (onClickListener == null) {
            LogUtil.warnMessage(TAG, "onClickListener is null");
            return;
        }

        // The previous dialog is closed before the field is overwritten, so the replaced dialog is
        // not left on screen with no reference to dismiss it.
        dismissDialog();
        // With setCancelable(false), back presses and outside taps do nothing; the neutral button
        // is the only way out, and the caller's listener decides what it does.
        dialog = new AlertDialog.Builder(context, 33948078).setTitle(titleId)
                .setMessage(msgId).setCancelable(false)
                .setNeutralButton(buttonId, onClickListener).create();
        dialog.show();
    }

    /**
     * 弹出对应窗口显示dialog
     *
     * @param context       context
     * @param tag           tag
     * @param downloadSizeId downloadSizeId
     * @param mobileId      mobileId
     * @param useMobileId   useMobileId
     */
    public void showMobileDataDialog(final Context context, final String tag, int downloadSizeId,
        int mobileId, int useMobileId) {
        LogUtil.infoMessage(tag, "enter makeAlertDialog");
        if (context == null || tag == null) {
            LogUtil.warnMessage(tag, "context or tag is null");
            return;
        }

        dismissDialog();
        // Unlike showAlertDialog, the neutral button here has a fixed listener that logs the
        // refusal and closes the dialog. The title, message and button text come from the three
        // resource ids.
        dialog = new AlertDialog.Builder(context, 33948078).setTitle(downloadSizeId)
                .setMessage(mobileId).setCancelable(false)
                .setNeutralButton(useMobileId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        LogUtil.infoMessage(tag, "user refuse to download using mobile data");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).create();
        dialog.show();
    }
}
