/*
 * Starts a check of the plugged device's local version: it switches the page to version checking
 * with status 10, then runs a UsbPermissionChecker on the shared thread pool. The checker reports
 * back through mLocalVersionCheckCallback, which posts message 20 to the UI handler saved by the
 * latest trigger.
 */
package cable.upgrade.manager;

import android.content.Context;
import android.os.Handler;

import app.cable.callback.FirmwareHandler;
import app.cable.callback.UsbPermissionCallback;
import app.cable.upgrade.UsbPermissionChecker;
import app.cable.util.CableUtils;
import app.util.LogUtil;
import app.util.VrThreadPoolManager;
import cable.upgrade.state.UpgradeState;

/**
 * 有线升级本地版本检测管理
 */
public class CableLocalVersionCheckManager {

    /**
     * 工程类名拼接
     */
    private static final String TAG = CableUtils.generateCommonTag("CableLocalVersionCheckManager");

    /**
     * Overwritten by every triggerVersionCheck, so results of an earlier check still running are
     * posted to the newest handler.
     */
    private Handler mUiHandler;

    /**
     * onVersion and onPermissionGranted both send message 20 tagged with TAG. Only onVersion carries the
     * version string, and onPermissionPending sends nothing.
     */
    private final UsbPermissionCallback mLocalVersionCheckCallback = new UsbPermissionCallback() {
        @Override
        public void onPermissionPending() {
            /* do nothing */
        }

        @Override
        public void onPermissionGranted() {
            LogUtil.infoMessage(TAG, "onCheckSuccess");
            CableUtils.sendMessage(mUiHandler, 20, TAG);
        }

        @Override
        public void onVersion(String version) {
            LogUtil.infoMessage(TAG, "onCheckSuccess");
            CableUtils.sendMessageWithParam(mUiHandler, 20, TAG, version);
        }
    };


    /**
     * 触发当前版本号的检测
     */
    public void triggerVersionCheck(FirmwareHandler handler, Handler uiHandler,
                                    Context context, String actionName) {
        LogUtil.infoMessage(TAG, "triggerCheckVersionCode");
        // The firmware handler, UI handler and context are required; nothing changes and no check
        // starts when any is null.
        if (handler == null || uiHandler == null || context == null) {
            LogUtil.warnMessage(TAG, "sendUiStateListener param null");
            return;
        }
        // Stored before the checker is queued so its callback already has a target.
        mUiHandler = uiHandler;
        // The page switches to version checking before the background work starts.
        setPageChecking(handler);
        UsbPermissionChecker checker = new UsbPermissionChecker(context, mLocalVersionCheckCallback, actionName);
        VrThreadPoolManager.getInstance().execute(checker);
    }

    /**
     * 将界面状态切换为版本号获取页面
     *
     * @param handler 界面人机交互显示对象
     */
    private void setPageChecking(FirmwareHandler handler) {
        handler.setPageType(UpgradeState.PAGE_PLUGGED_VERSION_CHECKING);
        handler.onStatus(10);
    }

    /**
     * @return 单例
     */
    public static CableLocalVersionCheckManager getInstance() {
        // Lazy, once-only creation through InstanceHolder class initialisation.
        return InstanceHolder.INSTANCE;
    }

    /**
     * 静态内部类持有单例
     */
    private static class InstanceHolder {
        private static final CableLocalVersionCheckManager INSTANCE = new CableLocalVersionCheckManager();
    }

    private CableLocalVersionCheckManager() {/* do nothing */}
}
