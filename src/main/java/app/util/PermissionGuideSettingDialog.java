/*
 * Wraps a non-cancelable AlertDialog with a go-to-settings button and a cancel button, both wired
 * to listeners the caller supplies. The constructor stores its arguments, builds the dialog, then
 * inflates and fills a content layout; title and body text are set only for permission code 1. If
 * any required argument is null, the constructor stops early, mDialog stays null and show does
 * nothing.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.huawei.norvovel.R;

/**
 * PermissionGuideSettingDialog.
 *
 */
public class PermissionGuideSettingDialog {
    public static final String TAG =
            LogUtil.buildTag("PermissionGuideSettingDialog");

    public AlertDialog mDialog;

    public Context mContext;

    public int mPermissionCode;

    public DialogInterface.OnClickListener mPositiveListener;

    public DialogInterface.OnClickListener mNegativeListener;

    /**
     * 默认构造器
     * @param context 上下文
     * @param permissionCode 权限类型
     * @param positiveListener 确认按钮点击事件
     * @param negativeListener 取消按钮点击事件
     */
    public PermissionGuideSettingDialog(Context context, int permissionCode,
                                        DialogInterface.OnClickListener positiveListener,
                                        DialogInterface.OnClickListener negativeListener) {
        if (context == null || positiveListener == null || negativeListener == null) {
            LogUtil.error(TAG, () -> "params is invalid.");
            return;
        }
        // These fields must be set before createDialog and inflateContentView run, because the
        // builder reads both listeners and the inflation reads mContext and mPermissionCode.
        this.mContext = context;
        this.mPermissionCode = permissionCode;
        this.mPositiveListener = positiveListener;
        this.mNegativeListener = negativeListener;
        mDialog = createDialog(context);
        View contentView = inflateContentView();
        // If inflation fails, the dialog is still created, just without the custom content view.
        if (contentView != null) {
            mDialog.setView(contentView);
        }
    }

    /**
     * 创建Dialog
     * @param context 上下文
     * @return Dialog
     */
    public final AlertDialog createDialog(Context context) {
        AlertDialog.Builder builder;
        // 设置未授权提示
        if (mDialog != null) {
            // Any dialog already held is dismissed first. The new dialog is returned but not
            // stored, so a caller outside the constructor must assign mDialog itself.
            mDialog.dismiss();
        }
        // setCancelable(false) stops back presses and outside touches from closing the dialog, so
        // the two buttons are the only way out.
        builder = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setPositiveButton(R.string.button_go_to_settings, this.mPositiveListener)
                .setNegativeButton(R.string.disconnectdialog_btn_cancel, this.mNegativeListener);
        return builder.create();
    }

    /**
     * 加载弹框内容布局并配置
     * @return 内容布局view
     */
    public final View inflateContentView() {
        if (mContext == null) {
            LogUtil.error(TAG, () -> "mContext is invalid.");
            return null;
        }
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            LogUtil.error(TAG, () -> "inflater is invalid.");
            return null;
        }
        View view = inflater.inflate(R.layout.permission_info_dialog_content, null);
        if (view == null) {
            LogUtil.error(TAG, () -> "contentView is invalid.");
            return null;
        }
        TextView mDialogViewTitle = view.findViewById(R.id.dialog_view_title);
        TextView mDialogViewContent = view.findViewById(R.id.dialog_view_content);
        // Returns null if the layout lacks either text view, which leaves the dialog without
        // content.
        if (mDialogViewTitle == null || mDialogViewContent == null) {
            return null;
        }
        // Any other code keeps the text the layout defines and only logs a warning.
        if (mPermissionCode == 1) {
            mDialogViewTitle.setText(mContext.getResources()
                    .getString(R.string.text_open_location_permission));
            mDialogViewContent.setText(mContext.getResources()
                    .getString(R.string.location_permission_introduction));
        } else {
            LogUtil.warn(TAG, () -> "mPermissionCode is else.");
        }
        return view;
    }

    /**
     * show.
     */
    public void show() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

}
