/*
 * Keeps the wired-upgrade page state in the CableData singleton and shows it as a short toast of
 * the enum name. Reading, setting, resetting and going back all pass through autoCheckPage, which
 * logs and toasts each listed state. The states are split across autoCheckPage and
 * showFallbackPage, and a state in neither only logs a warning. With a null context the toast is
 * skipped, and apart from getCurrentPageRecord the method does nothing else.
 */
package cable.upgrade.manager;

import android.content.Context;
import android.widget.Toast;

import app.cable.util.CableData;
import app.cable.util.CableToastUtils;
import app.cable.util.CableUtils;
import app.util.LogUtil;
import cable.upgrade.state.UpgradeState;

/**
 * 有线升级页面管理
 */
public class CableUiPageManager {

    /**
     * 工程类名拼接
     */
    private static final String TAG = CableUtils.generateCommonTag("CableUiPageManager");

    /**
     * 界面状态点击返回后的接口回调
     *
     * @param context 工程上下文
     */
    public void goBackCurrentPage(Context context) {
        if (context == null) {
            LogUtil.warnMessage(TAG, "currentPageGoBack, context is null");
            return;
        }
        // The record is read only after swapPage, so the toast shows the page as CableData holds
        // it after the swap.
        CableData.getInstance().swapPage();
        UpgradeState pageType = CableData.getInstance().getCurrentPage();
        autoCheckPage(pageType, context);
    }

    //************************************************界面状态记录*******************************************************//

    /**
     * 获取当前记录的界面状态
     *
     * @param context 上下文
     * @return 界面状态
     */
    public UpgradeState getCurrentPageRecord(Context context) {
        // Read before the context check, so a null context still returns the record, just without
        // a toast.
        UpgradeState pageType = CableData.getInstance().getCurrentPage();
        if (context == null) {
            LogUtil.warnMessage(TAG, "getCurrentPageRecordButNotUi, context is null");
            return pageType;
        }
        autoCheckPage(pageType, context);
        return pageType;
    }

    /**
     * 判断当前界面状态是否为等待插入
     *
     * @param context 上下文
     * @return 是否为指定状态
     */
    public boolean isCablePageWait(Context context) {
        // Logs at warning level on every call, not only on a match.
        LogUtil.warnMessage(TAG, "isCablePageTypeWait");
        if (context == null) {
            LogUtil.warnMessage(TAG, "mActivity null");
            return false;
        }
        // Goes through getCurrentPageRecord, so this query also shows a toast for the current
        // page.
        UpgradeState pageType = getCurrentPageRecord(context);
        if (pageType == UpgradeState.PAGE_WAIT_FOR_PLUG) {
            LogUtil.warnMessage(TAG, "current is waite for plug");
            return true;
        }
        return false;
    }

    /**
     * 将界面状态记录重置为等待插入
     *
     * @param context 上下文
     */
    public void resetPageRecord(Context context) {
        if (context == null) {
            LogUtil.warnMessage(TAG, "resetPageRecordButNotUi, context is null");
            return;
        }
        // Delegates to setCurrentPageRecord, which toasts PAGE_WAIT_FOR_PLUG and then stores it.
        setCurrentPageRecord(UpgradeState.PAGE_WAIT_FOR_PLUG, context);
    }

    /**
     * 设置当前界面状态记录
     *
     * @param upgradeState 界面状态
     * @param context      上下文
     */
    public void setCurrentPageRecord(UpgradeState upgradeState, Context context) {
        if (context == null) {
            LogUtil.warnMessage(TAG, "setCurrentPageRecordButNotUi, context is null");
            return;
        }
        // The toast for the new state is shown before the state is stored in CableData; with a
        // null context neither happens and the record stays unchanged.
        autoCheckPage(upgradeState, context);
        CableData.getInstance().setCurrentPage(upgradeState);
    }

    /**
     * 自动检测设置的界面状态
     *
     * @param context      上下文
     * @param upgradeState 检查界面状态
     */
    private void autoCheckPage(UpgradeState upgradeState, Context context) {
        // A switch on a null enum throws NullPointerException, so upgradeState must not be null,
        // including a null current page read from CableData. Ten states are handled here and the
        // rest go on to showFallbackPage.
        switch (upgradeState) {
            case PAGE_WAIT_FOR_PLUG -> {
                LogUtil.infoMessage(TAG, "automatic check current page : PAGE_WAIT_FOR_PLUG");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case PAGE_PLUGGED_VERSION_CHECKING -> {
                LogUtil.infoMessage(TAG, "automatic check current page : PAGE_PLUGGED_VERSION_CHECKING");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case PAGE_UPDATE_CHECKING -> {
                LogUtil.infoMessage(TAG, "automatic check current page : PAGE_UPDATE_CHECKING");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case PAGE_NEW_FOUND -> {
                LogUtil.infoMessage(TAG, "automatic check current page : PAGE_NEW_FOUND");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case PAGE_VERSION_NEWEST -> {
                LogUtil.infoMessage(TAG, "automatic check current page : PAGE_VERSION_NEWEST");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case DETAILED_BEFORE_UPDATE -> {
                LogUtil.infoMessage(TAG, "automatic check current page : DETAILED_BEFORE_UPDATE");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case DETAILED_DOWNLOADING -> {
                LogUtil.infoMessage(TAG, "automatic check current page : DETAILED_DOWNLOADING");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case DETAILED_UPGRADING -> {
                LogUtil.infoMessage(TAG, "automatic check current page : DETAILED_UPGRADING");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case DETAILED_UPDATE_SUCCESS -> {
                LogUtil.infoMessage(TAG, "automatic check current page : DETAILED_UPDATE_SUCCESS");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case DETAILED_IS_LATEST -> {
                LogUtil.infoMessage(TAG, "automatic check current page : DETAILED_IS_LATEST");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            // Any state not matched above, such as DETAILED_FIRMWARE_TO_ROM_CODE, is tried against
            // the second switch.
            default -> showFallbackPage(upgradeState, context);
        }
    }

    private void showFallbackPage(UpgradeState upgradeState, Context context) {
        switch (upgradeState) {
            case DETAILED_FIRMWARE_TO_ROM_CODE -> {
                LogUtil.infoMessage(TAG, "automatic check current page : DETAILED_FIRMWARE_TO_ROM_CODE");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case DETAILED_DEVICES_AUTO_PLUG -> {
                LogUtil.infoMessage(TAG, "automatic check current page : DETAILED_DEVICES_AUTO_PLUG");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            // Unlike the other cases, this one shows the toast without an info log.
            case PAGE_LOCAL_VERSION_CHECK_FAILED -> {
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case PAGE_UPDATE_CHECK_FAILED -> {
                LogUtil.infoMessage(TAG, "automatic check current page : PAGE_UPDATE_CHECK_FAILED");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }
            case PAGE_UPDATE_FINAL_FAILED -> {
                LogUtil.infoMessage(TAG, "automatic check current page : PAGE_UPDATE_FINAL_FAILED");
                CableToastUtils.showToast(context, upgradeState.name(), Toast.LENGTH_SHORT);
            }

            // A state listed in neither switch gets only this warning and no toast.
            default ->
                    LogUtil.warn(TAG, () -> "printToastCableType, switch default");
        }
    }

    /**
     * @return 单例
     */
    public static CableUiPageManager getInstance() {
        // Singleton created lazily on the first call through JVM class initialisation of
        // InstanceHolder.
        return InstanceHolder.INSTANCE;
    }

    /**
     * 静态内部类持有单例
     */
    private static class InstanceHolder {
        private static final CableUiPageManager INSTANCE = new CableUiPageManager();
    }

    private CableUiPageManager() {/* do nothing */}
}
