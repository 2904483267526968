/*
 * Opens MainActivity with an extra naming the fragment to show, for the calibration, launcher and
 * pairing-success pages, through one lazily created shared instance. The calibration and
 * pairing-success jumps also set and clear the calibration flag held by VrConnectionManager.
 */
package app.vr;

import android.content.Context;
import android.content.Intent;

import app.calibration.CalibrationSupportManager;
import app.norvovel.connection.VrConnectionManager;
import app.util.StringUtils;
import app.util.LogUtil;

import com.huawei.norvovel.MainActivity;
import com.huawei.norvovel.fragments.CalibrationFragment;
import com.huawei.norvovel.fragments.LauncherFragment;
import com.huawei.norvovel.fragments.NewCalibrationFragment;
import com.huawei.norvovel.fragments.pairing.PairingSuccessFragment;

public class PageJumper {
    public static final String TAG = LogUtil.buildTag("PageJumpCallback");
    public static PageJumper INSTANCE = null;

    public static PageJumper getInstance() {
        // Every call takes the class lock, so two threads that both see null still create only one
        // instance.
        synchronized (PageJumper.class) {
            if (INSTANCE == null) {
                INSTANCE = new PageJumper();
            }
            return INSTANCE;
        }
    }

    /**
     * 标定流程页面跳转。
     *
     * @param context 主activity上下文
     */
    public void jumpToCalibrationPage(Context context) {
        LogUtil.info(TAG, () -> "enter jumpToCalibrationPage");
        if (context == null) {
            LogUtil.warn(TAG, () -> "context is null");
            return;
        }
        // Set only after the null check, so a null context leaves the flag as it was.
        VrConnectionManager.getInstance().setDuringCalibration(true);
        // NewCalibrationFragment is shown when CalibrationSupportManager reports support,
        // otherwise CalibrationFragment.
        String pageTag = CalibrationSupportManager.getInstance().isSupported()
                ? NewCalibrationFragment.TAG : CalibrationFragment.TAG;
        jumpToPage(context, pageTag);
    }

    /**
     * 主界面页面跳转。
     *
     * @param context 主activity上下文
     */
    public void jumpToLauncherPage(Context context) {
        LogUtil.info(TAG, () -> "enter jumpToLauncherPage");
        if (context == null) {
            LogUtil.warn(TAG, () -> "context is null");
            return;
        }

        jumpToPage(context, LauncherFragment.TAG);
    }

    /**
     * 配对成功页面跳转。
     *
     * @param context 主activity上下文
     */
    public void jumpToPairingSuccessPage(Context context) {
        LogUtil.info(TAG, () -> "enter jumpToPairingSuccessPage");
        // Cleared before the null check, so the calibration flag ends even when the context is
        // null and no page opens.
        VrConnectionManager.getInstance().setDuringCalibration(false);

        if (context == null) {
            LogUtil.warn(TAG, () -> "context is null");
            return;
        }
        jumpToPage(context, PairingSuccessFragment.TAG);
    }

    /**
     * The page tag travels in the intent_extra_key extra; unlike the jump methods, this does no
     * null check on context.
     */
    public final void jumpToPage(Context context, String pageTag) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_extra_key", pageTag);
        StringUtils.startActivitySafely(context, intent, true);
    }
}
