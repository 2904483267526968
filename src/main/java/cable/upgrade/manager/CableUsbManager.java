package cable.upgrade.manager;

import android.content.Context;
import android.os.Handler;

import app.cable.callback.FirmwareHandler;
import app.cable.callback.UsbPermissionCallback;
import cable.upgrade.state.UpgradeState;
import app.cable.util.CableUtils;
import app.cable.util.CableUsbUtils;
import app.util.LogUtil;

/**
 * 处理插好线缆后的逻辑
 */
public class CableUsbManager {
    public static final String TAG = CableUtils.generateCommonTag("CableUsbManager");

    public Handler handler;

    /**
     * Only onPermissionGranted acts, posting message 10 to the handler stored by startUsbCheck.
     * Pending and version events are ignored.
     */
    public UsbPermissionCallback usbListener = new UsbPermissionCallback() {
        @Override
        public void onPermissionPending() {
        }

        @Override
        public void onPermissionGranted() {
            LogUtil.infoMessage(TAG, "onCheckSuccess");
            CableUtils.sendMessage(handler, 10, TAG);
        }

        @Override
        public void onVersion(String version) {
        }
    };

    /**
     * 构造方法
     */
    public CableUsbManager() {
    }

    /**
     * 获取处理插好线缆后的逻辑实例
     *
     * @return 处理插好线缆后的逻辑实例
     */
    public static CableUsbManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * 触发USB设备外部检测
     *
     * @param uiStateListener  FirmwareHandler 页面实例
     * @param handler Handler 处理器实例
     * @param context Context 上下文
     */
    public void startUsbCheck(FirmwareHandler uiStateListener, Handler handler, Context context) {
        LogUtil.info(TAG, () -> "enter run");
        // A null listener stops everything: the page reset, storing the handler and the USB
        // request.
        if (uiStateListener == null) {
            LogUtil.warnMessage(TAG, "sendUiStateListener param null");
            return;
        }
        // The reset comes first so the page shows waiting-for-plug whatever the permission result
        // is.
        resetUiState(uiStateListener);
        LogUtil.info(TAG, () -> "triggerCheckUsbPositively enter");
        // Stored before the request so that onPermissionGranted posts to this handler.
        this.handler = handler;

        // 进行USB设备连接检测
        LogUtil.warn(TAG, () -> "CableUsbPermissionChecker run");
        // A result of 0 goes to onPermissionPending and 1 goes to onPermissionGranted, which sends message 10. Other
        // values are only logged.
        switch (CableUsbUtils.requestUsbPermission(context, TAG)) {
            case 0: {
                usbListener.onPermissionPending();
                break;
            }
            case 1: {
                usbListener.onPermissionGranted();
                break;
            }
            default:
                LogUtil.warnMessage(TAG, "triggerCheckUsbPositively switch abnormal branch");
                break;
        }
    }

    /**
     * 重置页面状态
     *
     * @param uiStateListener FirmwareHandler 页面实例
     */
    public final void resetUiState(FirmwareHandler uiStateListener) {
        // Status 0 goes with PAGE_WAIT_FOR_PLUG, just as status 20 goes with PAGE_UPDATE_CHECKING
        // in showCheckingState.
        uiStateListener.setPageType(UpgradeState.PAGE_WAIT_FOR_PLUG);
        uiStateListener.onStatus(0);
    }

    /**
     * 单例内部类实例
     */
    public static class SingletonHolder {
        public static final CableUsbManager INSTANCE = new CableUsbManager();

        /**
         * 获取单例内部类实例
         *
         * @return 处理插好线缆后的逻辑实例
         */
        public static CableUsbManager getInstance() {
            return INSTANCE;
        }
    }
}
