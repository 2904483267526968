package cable.upgrade.manager;

import android.content.Context;
import android.os.Handler;

import app.cable.callback.UsbPermissionCallback;
import app.cable.util.CableUtils;
import app.cable.util.CableUsbUtils;
import app.util.LogUtil;

/**
 * RomCode权限申请管理器
 */
public class CableRomCodeManager {
    /**
     * The tag text differs from the class name, so this class logs under
     * CableRomCodeUsbPermissionManager.
     */
    public static final String TAG = CableUtils.generateCommonTag("CableRomCodeUsbPermissionManager");

    public Handler handler;

    /**
     * Only onPermissionGranted acts, posting message 420 to the handler stored by triggerCheck. onPermissionPending and
     * onVersion do nothing.
     */
    public UsbPermissionCallback usbListener = new UsbPermissionCallback() {
        @Override
        public void onPermissionPending() {
        }

        @Override
        public void onPermissionGranted() {
            LogUtil.infoMessage(TAG, "onCheckSuccess");
            CableUtils.sendMessage(handler, 420, TAG);
        }

        @Override
        public void onVersion(String version) {
        }
    };

    /**
     * 构造方法
     */
    public CableRomCodeManager() {
    }

    /**
     * 获取RomCode权限申请管理器单例对象
     *
     * @return RomCode权限申请管理器单例对象
     */
    public static CableRomCodeManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * 触发权限申请获取
     *
     * @param handler Handler对象
     * @param context 上下文
     */
    public void triggerCheck(Handler handler, Context context) {
        LogUtil.info(TAG, () -> "triggerCheckUsbPositively enter");
        // Stored before the permission request so that onPermissionGranted posts to this handler. A null
        // handler is stored as is.
        this.handler = handler;
        // A result of 0 goes to onPermissionPending and 1 goes to onPermissionGranted, which posts 420. Any other value
        // only logs a warning.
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
     * 单例内部类实例
     */
    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded. The public constructor still allows
         * separate instances.
         */
        public static final CableRomCodeManager INSTANCE = new CableRomCodeManager();

        /**
         * 获取单例内部类实例
         *
         * @return RomCode权限申请管理器实例
         */
        public static CableRomCodeManager getInstance() {
            return INSTANCE;
        }
    }
}
