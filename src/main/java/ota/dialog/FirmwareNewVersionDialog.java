/*
 * Asks whether to upgrade when newer firmware is found on the server, showing the version name,
 * package size and change log. showDialog first copies those values into fields through
 * retrieveVersionInfo, then builds a non-cancelable dialog, and both of its buttons close it.
 * Agreeing sends one of two message codes to the supplied Handler, chosen by whether mobile data
 * is in use; declining calls checkRedDotOnPairSuccessUi on VrDeviceManager. The fields persist
 * between calls, so one object can be reused for later checks.
 */
package ota.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.util.FormatUtil;
import app.util.LogUtil;
import app.util.NetworkUtil;
import app.vr.VrDeviceManager;
import ota.version.info.OtaFileInfo;
import ota.version.info.ServerVersionInfo;

import com.huawei.norvovel.R;

import java.util.Locale;

/**
 * 检测到固件新版本时提示用户是否升级的对话框
 *
 */
public class FirmwareNewVersionDialog {

    private static final String TAG = "ota_FirmwareNewVersionDialog";

    public Context context;
    public Handler handler;
    public AlertDialog dialog;

    /**
     * Size in bytes for the message; starts at 0 and keeps its last parsed value when a later
     * parse is skipped or fails.
     */
    public long fileSize = 0;
    public String versionName;
    public String changeLog;

    public FirmwareNewVersionDialog(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * 关闭提示用户是否升级的对话框
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The argument must be non-null, which showDialog checks first; with null firmware info it
     * returns without touching the fields, so values from an earlier call remain. Example: size
     * "2048" sets fileSize to 2048, while "12MB" throws NumberFormatException, which is logged,
     * and fileSize stays as it was.
     */
    public final void retrieveVersionInfo(ServerVersionInfo currVersionInfo) {
        OtaFileInfo firmwareInfo = currVersionInfo.getFirmwareInfo();
        if (firmwareInfo == null) {
            return;
        }
        versionName = firmwareInfo.getVersionName();
        changeLog = currVersionInfo.getChangeLogFeature();
        String tmpFileSize = firmwareInfo.getSize();

        // The change log is already stored at this point, so a missing version name or empty size
        // skips only the size update.
        if (versionName == null || TextUtils.isEmpty(tmpFileSize)) {
            return;
        }
        try {
            fileSize = Long.parseLong(tmpFileSize);
        } catch (NumberFormatException e) {
            LogUtil.warn(TAG, () -> "retrieveVersionInfo, number format exception, msg = " + e.getMessage());
        }
    }

    /**
     * 展示提示用户是否升级的对话框
     *
     * @param currVersionInfo 检测到服务器上版本的信息（版本的名称、版本的描述、版本的文件大小信息）
     */
    public void showDialog(ServerVersionInfo currVersionInfo) {
        if (context == null || currVersionInfo == null) {
            LogUtil.warn(TAG, () -> "showDialog, param invalid");
            return;
        }

        retrieveVersionInfo(currVersionInfo);

        // No dialog appears without a version name and change log; a missing size does not block
        // it, and the message shows whatever fileSize holds.
        if (versionName == null || changeLog == null) {
            return;
        }

        // The content template is filled, in order, with the version name, the size formatted for
        // display and the change log.
        dialog = new AlertDialog.Builder(context).setTitle(R.string.updatedialog_title)
            .setMessage(String.format(Locale.ROOT, context.getString(R.string.updatedialog_content), versionName,
                FormatUtil.formatFileSize(context, fileSize), changeLog))
            .setPositiveButton(R.string.updatedialog_btn_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    LogUtil.info(TAG, () -> "user agree to upgrade");
                    dismissDialog();
                    if (handler != null) {
                        // The handler receives one of two message codes depending on whether the
                        // current connection is mobile data; with no handler, agreeing only closes
                        // the dialog.
                        if (NetworkUtil.isMobileNetwork(context)) {
                            LogUtil.info(TAG, () -> "user use mobile network, need show mobile data dialog");
                            handler.sendMessage(handler.obtainMessage(25));
                        } else {
                            handler.sendMessage(handler.obtainMessage(20));
                        }
                    }
                }
            })
            .setNegativeButton(R.string.updatedialog_btn_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    LogUtil.info(TAG, () -> "user do not want to update");
                    dismissDialog();
                    VrDeviceManager.getInstance().checkRedDotOnPairSuccessUi();
                }
            })
            .setCancelable(false)
            .create();
        dialog.show();
        // Looked up only after show(), once the dialog has built its views; the null check covers
        // a missing message view, and the text is aligned to the view's start side.
        TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
        if (msgView != null) {
            msgView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }
}
