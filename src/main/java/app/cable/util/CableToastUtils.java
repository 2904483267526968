/*
 * Shows cable upgrade toasts through two static Toast objects, one plain and one centered. Each is
 * created on first use and afterwards reused by replacing its text.
 */
package app.cable.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import app.util.LogUtil;

/**
 * 线刷Toast
 */
public class CableToastUtils {
    public static final String TAG = CableUtils.generateCommonTag("CableToastUtils");
    /**
     * Created with the context of the first call and kept in a static field from then on.
     */
    public static Toast toast;
    public static Toast centeredToast;

    /**
     * 警示信息Toast
     *
     * @param context context
     * @param message message
     * @param duration duration
     */
    @SuppressLint("ShowToast")
    public static void showToast(Context context, String message, int duration) {
        // The first call creates the toast; later calls only change its text.
        if (CableToastUtils.toast == null) {
            CableToastUtils.toast = Toast.makeText(context, message, duration);
        } else {
            CableToastUtils.toast.setText(message);
        }
    }

    /**
     * 根据string的id中央展示toast
     *
     * @param context context
     * @param res res
     */
    public static void showCenteredToastById(Context context, int res) {
        if (context == null) {
            LogUtil.warnMessage(TAG, "showToastCenter param null, returns");
            return;
        }
        // Resolves the string id with the given context and passes 100 as the duration.
        showCenteredToast(context, context.getString(res), 100);
    }

    /**
     * 中央展示Toast
     *
     * @param context context
     * @param message message
     * @param duration duration
     */
    public static void showCenteredToast(Context context, String message, int duration) {
        if (CableToastUtils.centeredToast == null) {
            CableToastUtils.centeredToast = Toast.makeText(context, message, duration);
        } else {
            CableToastUtils.centeredToast.setText(message);
        }
        // Gravity is set on every call, so the toast is centered whether it was just created or
        // reused.
        CableToastUtils.centeredToast.setGravity(Gravity.CENTER, 0, 0);
        CableToastUtils.centeredToast.show();
    }
}
