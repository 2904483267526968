/*
 * Opens the app's network settings screen from any context through one shared instance.
 * jumpToNetworkSetting checks the context, builds an explicit intent for NetworkSettingActivity
 * and hands it to StringUtils.startActivitySafely; a null context only logs a warning and starts
 * nothing.
 */
package cable.upgrade.manager;

import android.content.Context;
import android.content.Intent;

import app.cable.util.CableUtils;
import app.util.StringUtils;
import app.util.LogUtil;

import com.huawei.norvovel.otaupgrade.cableupgrade.ui.networksetting.NetworkSettingActivity;

/**
 * 用于跳转网络设置界面
 */
public class JumpNetworkSettingPageManager {
    public static final String TAG = CableUtils.generateCommonTag("JumpNetworkSettingPageManager");

    /**
     * 构造方法
     */
    public JumpNetworkSettingPageManager() {
    }

    /**
     * 获取跳转设置界面处理器实例
     *
     * @return 跳转设置界面处理器实例
     */
    public static JumpNetworkSettingPageManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * 跳转到网络设置界面
     *
     * @param context 上下文
     */
    public void jumpToNetworkSetting(Context context) {
        if (context == null) {
            LogUtil.warnMessage(TAG, "mActivity is null");
            return;
        }
        LogUtil.infoMessage(TAG, "no network,jump settingPage");
        Intent intent = new Intent(context, NetworkSettingActivity.class);
        // The start is handed to StringUtils.startActivitySafely with false as its last argument;
        // the intent carries no extras or flags of its own.
        StringUtils.startActivitySafely(context, intent, false);
    }

    /**
     * 单例内部类实例
     */
    public static class SingletonHolder {
        public static final JumpNetworkSettingPageManager INSTANCE = new JumpNetworkSettingPageManager();

        /**
         * 获取单例内部类实例
         *
         * @return 跳转设置界面处理器实例
         */
        public static JumpNetworkSettingPageManager getInstance() {
            return INSTANCE;
        }
    }
}
