/*
 * Drives the cable firmware detail screen, from the user's confirmation through firmware download
 * and install to the final success, failure or latest-version result. Download and upgrade
 * managers get this fragment's main-looper handler, and each message code it receives goes through
 * dispatchMessage to a handler method. These methods record the page state in CableUiPageManager,
 * redraw the panel through uiCallback and map progress onto one 0–100 ring. processExtraData reads
 * the recorded page state again when the view is created, so a recreated fragment goes back to the
 * right panel and saved progress. onCreateView must run before most methods, because it sets the
 * managers and views they use.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.detailfragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import report.ReportManager;
import app.util.LogUtil;
import app.util.NetworkUtil;
import ota.FirmwareFileUtil;
import cable.upgrade.state.UpgradeState;
import cable.upgrade.manager.CableRomCodeManager;
import cable.upgrade.manager.CableSaveVersionInfoManager;
import cable.upgrade.manager.CableUpgradeManager;
import cable.upgrade.manager.CableVersionCheckManager;
import cable.upgrade.manager.JumpNetworkSettingPageManager;
import app.cable.callback.ProgressListener;
import app.cable.callback.FirmwareHandler;
import app.cable.callback.TransferCallback;
import cable.upgrade.manager.CableDownloadManager;
import cable.upgrade.manager.CableUiPageManager;
import app.cable.ui.CableActionBar;
import cable.net.callback.NetworkCallbackHolder;
import app.cable.util.CableAlertDialog;
import app.cable.util.ScreenUtils;
import app.cable.util.CableUtils;
import app.cable.util.CableToastUtils;
import app.cable.util.CableUiUtils;
import ota.version.info.ServerVersionInfo;

import com.huawei.uikit.phone.hwprogressindicator.widget.HwProgressIndicator;
import com.huawei.norvovel.R;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.CableActivity;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.circle.CircleViewWithRotateAnimation;

import java.util.Locale;

/**
 * 固件升级详情界面
 *
 */
@SuppressLint("ValidFragment")
public class CableDetailFragment extends Fragment {
    /**
     * Log tag used by every log call in this fragment.
     */
    public static final String TAG = CableUtils.generateCommonTag("CableDetailFragment");

    /**
     * 进度
     */
    public int progress = 0;

    /**
     * 所属Activity
     */
    public FragmentActivity activity = null;

    /**
     * 标题栏
     */
    public CableActionBar actionBar = null;

    /**
     * 启动页回调
     */
    public ProgressListener launcherCallback;

    /**
     * UI监听回调
     */
    public FirmwareHandler uiCallback = new FirmwareHandler() {
        @Override
        public void startTransfer(int status, Object parameter, TransferCallback callback) {
            // detailPanels is null before onCreateView or when the layout was not inflated, so
            // period changes made then are dropped.
            if (detailPanels != null) {
                LogUtil.info(TAG, () -> "onOrderedChange = " + status);
                detailPanels.setPeriod(status, parameter, callback);
            }
        }

        @Override
        public void onStatus(int pageNumber) {
            return;
        }

        /**
         * 记录当前页面状态
         *
         * @param enumState 页面状态
         */
        @Override
        public void setPageType(UpgradeState enumState) {
            if (enumState == null) {
                LogUtil.warn(TAG, () -> "mCableUiStateListener onPageNumberRecord pageEnum is null");
                return;
            }
            // Stores the state through the page manager. processExtraData and onResume later read
            // it back to pick which panel to rebuild.
            pageManager.setCurrentPageRecord(enumState, activity);
        }
    };

    /**
     * 升级中背景圈
     */
    public CircleViewWithRotateAnimation circleView = null;

    /**
     * 界面管理类
     */
    public CableUiPageManager pageManager;

    /**
     * 升级管理类
     */
    public CableUpgradeManager upgradeManager;

    /**
     * 固件升级详情界面
     */
    public CableDetailUiPanels detailPanels;

    /**
     * 下载进度
     */
    public TextView downloadProgressText;

    /**
     * 百分号
     */
    public TextView percentSymbolView;

    /**
     * 进度条
     */
    public HwProgressIndicator progressIndicator;

    /**
     * 对话框
     */
    public AlertDialog mDialog;

    /**
     * 固件下载管理类
     */
    public CableDownloadManager downloadManager;

    /**
     * ServerVersionInfo备份
     */
    public CableSaveVersionInfoManager versionInfoManager;

    /**
     * True until onCreateView inflates the layout, and true again after onDestroy.
     */
    public boolean viewDestroyed = true;

    public CableRomCodeManager romCodeManager;

    /**
     * The callback this fragment put into NetworkCallbackHolder; onDestroy clears the holder only
     * while it still holds this one, so CableFragment's callback is kept.
     */
    private NetworkCallbackHolder.Callback<Boolean> networkCallback;

    /**
     * Handler bound to the main looper, so manager callbacks posted here run on the UI thread
     * before they touch views.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int messageWhat = msg.what;
            LogUtil.info(TAG, () -> "handleMessage, messageWhat = " + messageWhat);
            CableDetailFragment.this.dispatchMessage(messageWhat, msg);
        }
    };

    /**
     * Handles button presses on the detail panel. Only period 0 (start download) is acted on; any
     * other value falls through the switch and does nothing.
     */
    public TransferCallback transferCallback = new TransferCallback() {
        @Override
        public void onProgress(int nextPeriod) {
            LogUtil.infoMessage(TAG, "onUiButtonPressed");
            switch (nextPeriod) {
                case 0: {
                    // Without a network connection, the user is sent to the network settings page
                    // and no dialog is shown.
                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                        LogUtil.infoMessage(TAG, "netWork State is Not Available");
                        JumpNetworkSettingPageManager.getInstance().jumpToNetworkSetting(activity);
                        return;
                    }
                    CableAlertDialog.getInstance().showAlertDialog(activity,
                        R.string.cable_dialog_ui_unplug_title,
                        R.string.cable_dialog_ui_unplug_description,
                        R.string.cable_dialog_btn_unplug, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.infoMessage(TAG, "user refuse to download using mobile data");
                                CableDetailFragment.this.setProgress(0);
                                if (dialog == null) {
                                    return;
                                }
                                pageManager.setCurrentPageRecord(UpgradeState.DETAILED_DOWNLOADING, activity);
                                CableDetailFragment.this.checkMobileAndDownload();
                                dialog.dismiss();
                                mDialog = null;
                            }
                        });
                }
                    break;
            }
        }
    };

    /**
     * 重连的日志
     *
     * @return 字符串
     */
    private String buildRepluggedLog() {
        return "mCableUsbRepluggedManager run mActivity: " + activity;
    }

    /**
     * 处理升级失败
     */
    public void handleUpgradeFailure() {
        LogUtil.warn(TAG, () -> "handleUpgradeFailure");
        // Records the failed state before leaving, so the launcher page shows the failure.
        uiCallback.setPageType(UpgradeState.PAGE_UPDATE_FINAL_FAILED);
        launcherCallback.onStart();
        // Elapsed time since the upgrade manager's start time; it becomes 0 when no upgrade
        // manager was set.
        long duration = upgradeManager != null ? (System.currentTimeMillis() - upgradeManager.getStartTime()) : 0L;
        // Reports the attempt with result code -1, the new version name and the duration.
        ReportManager.getInstance().reportCableUpgrade(getContext(), -1,
            CableVersionCheckManager.getInstance().getNewVersionName(), duration);
    }

    /**
     * 设置进度条
     *
     * @param cableRingViewTmp 进度条
     */
    private void setCircleView(CircleViewWithRotateAnimation cableRingViewTmp) {
        circleView = cableRingViewTmp;
    }

    /**
     * 检查ROM Code模式下的USB权限
     */
    public void checkRomCodeUsbPermission() {
        LogUtil.info(TAG, () -> "checkRomCodeModeUsbPermission");
        // Handled for message 421. Both the activity and the handler are needed, because the ROM
        // code manager posts its result back through the handler.
        if (activity == null || handler == null) {
            LogUtil.warn(TAG, () -> "checkRomCodeModeUsbPermission param null");
            return;
        }

        if (romCodeManager == null) {
            LogUtil.warnMessage(TAG, "checkRomCodeModeUsbPermission mCableUsbRepluggedManager null");
            return;
        }

        LogUtil.info(TAG, () -> buildRepluggedLog());
        romCodeManager.triggerCheck(handler, activity);
    }

    /**
     * 移除超时消息
     */
    public void removeDelayMessage() {
        // Cancels a pending 7200 timeout posted by sendDelayedTimeout. onDestroy also calls it, so
        // the timeout cannot fire after the fragment is gone.
        handler.removeMessages(7200);
    }

    /**
     * 检查并下载
     */
    public final void checkMobileAndDownload() {
        if (handler == null) {
            return;
        }
        // Mobile data is only logged here; the download starts on either network type.
        if (NetworkUtil.isMobileNetwork(activity)) {
            LogUtil.info(TAG, () -> "user use mobile network, need show mobile data dialog");
        }
        startDownloadFirmware();
    }

    private String buildDownloadNullLog() {
        // Builds a log of three booleans in the order activity, handler and server info; for
        // example "falsefalsetrue" means only the server info is missing.
        return new StringBuilder("handleDownloadFirmware null ")
                .append(activity == null)
                .append(handler == null)
                .append(versionInfoManager.getServerVersionInfo() == null)
                .toString();
    }

    /**
     * 注册回调函数
     *
     * @param callback 回调
     */
    public void registerLauncherCallback(ProgressListener callback) {
        LogUtil.infoMessage(TAG, "registerLauncherCallback");
        launcherCallback = callback;
    }

    /**
     * 返回等待插入页面
     */
    public void onDetachedDownloadSuccess() {
        LogUtil.info(TAG, () -> "detachedDownloadSuccess");
        // Returns to the wait-for-plug page once the download finishes and the device is
        // unplugged.
        uiCallback.setPageType(UpgradeState.PAGE_WAIT_FOR_PLUG);
        launcherCallback.onStart();
    }

    /**
     * 设置升级进度为0
     */
    public final void resetProgress() {
        // Does nothing without the ring view; otherwise clears the stored progress and the
        // progress text. Unlike setProgress, it can lower the value.
        if (circleView == null) {
            LogUtil.infoMessage(TAG, "initProgress mRotateCircleView null");
            return;
        }
        progress = 0;
        circleView.setProgress(progress);
        progressIndicator.setProgress(progress);
        CableUiUtils.showText(downloadProgressText, "");
    }

    /**
     * 发送延迟的升级失败消息
     */
    public void sendDelayedTimeout() {
        // Posts message 7200 after 3000 ms; when it arrives, handleDelayUpgradeFailure runs unless
        // removeDelayMessage cancels it first.
        handler.sendMessageDelayed(handler.obtainMessage(7200), 3000L);
    }

    /**
     * 发送设备拔出导致升级失败的消息
     */
    public void sendDetachedUpgradeFailed() {
        if (upgradeManager == null) {
            LogUtil.infoMessage(TAG, "sendDevicesDetachedUpgradeFailedMessage, mCableUpgradeManager is null");
            return;
        }
        // Stops the running upgrade first, then posts 600 so handleUpgradeFailure runs on the main
        // looper.
        upgradeManager.cancelUpgrade();
        handler.sendMessage(handler.obtainMessage(600));
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        if (downloadManager == null) {
            LogUtil.infoMessage(TAG, "cancelDownload, mCableDownloadManager is null");
            return;
        }
        // Stops the download, then sends the user back to the wait-for-plug page through
        // handleDownloadCancel.
        downloadManager.stop();
        handleDownloadCancel();
        LogUtil.infoMessage(TAG, "user cancelled download");
    }

    /**
     * 视图是否已销毁
     *
     * @return 布尔类型
     */
    public boolean isViewDestroyed() {
        return viewDestroyed;
    }

    @Override
    public void onAttach(Context context) {
        LogUtil.infoMessage(TAG, "enter onAttach");
        if (context == null) {
            LogUtil.warnMessage(TAG, "onAttach context null");
            return;
        }
        super.onAttach(context);
        // The action bar is created only for a CableActivity host; any other context leaves both
        // activity and actionBar null.
        if (context instanceof CableActivity) {
            activity = (CableActivity) context;
            actionBar = new CableActionBar(activity);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.info(TAG, () -> "enter onCreateView");
        // With no container the fragment returns no view, and viewDestroyed stays true.
        if (layoutInflater == null || container == null) {
            LogUtil.info(TAG, () -> "enter onCreateView param null, returns");
            return null;
        }

        viewDestroyed = false;
        View rootView = layoutInflater.inflate(R.layout.fragment_ui_cable_detail_fragment_frame, container, false);

        detailPanels = rootView.findViewById(R.id.cable_detail_panel);

        // The ring is set before processExtraData runs, because setProgress returns early while
        // circleView is null.
        ScreenUtils.initCircle(rootView, activity, false, TAG).ifPresent(circle -> CableDetailFragment.this
            .setCircleView(circle));

        // Must run before processExtraData, checkNetworkQuality and onResume, since all of them
        // use the manager singletons set here.
        initManagers();

        downloadProgressText = rootView.findViewById(R.id.download_progress_text);
        percentSymbolView = rootView.findViewById(R.id.percentSymbolEnd);

        progressIndicator = rootView.findViewById(R.id.progress_indicator_widget);
        // The format string "%%" gives a single "%" sign, which starts invisible.
        CableUiUtils.setTextAndVisibility(String.format(Locale.ENGLISH, "%%"), percentSymbolView, View.INVISIBLE);

        initViewsAndBar();

        processExtraData();

        checkNetworkQuality();

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Flagged here in onDestroy, not in onDestroyView.
        viewDestroyed = true;
        removeDelayMessage();
        if (NetworkCallbackHolder.getInstance().getCallback() == networkCallback) {
            NetworkCallbackHolder.getInstance().setCallback(null);
        }
        LogUtil.info(TAG, () -> "enter onDestroy");
    }

    /**
     * Rebuilds the panel from the page state recorded by the page manager, so the screen looks the
     * same after recreation.
     */
    public final void processExtraData() {
        LogUtil.infoMessage(TAG, "processDetailFragmentExtraData");
        switch (pageManager.getCurrentPageRecord(activity)) {
            case DETAILED_BEFORE_UPDATE: {
                uiCallback.startTransfer(4200, versionInfoManager.getServerVersionInfo(), transferCallback);
                // A pending auto-click flag is cleared before triggerUiButton, so the download
                // prompt runs once per set flag.
                if (versionInfoManager.isCheckedFlag()) {
                    LogUtil.infoMessage(TAG, "auto upgrade button has clicked");
                    versionInfoManager.setCheckedFlag(false);
                    triggerUiButton();
                }
                break;
            }

            case DETAILED_DOWNLOADING: {
                hideCircleShowDownloading();
                // Hands the current handler to the running download, so its progress and result
                // messages now come to this fragment.
                downloadManager.setResumingHandler(handler);
                uiCallback.startTransfer(5100,
                    versionInfoManager.getServerVersionInfo(), null);

                downloadManager.setResumingHandler(handler);

                // Restores the progress saved in onSaveInstanceState, then sets the stored value
                // to 0 so it is applied only once.
                setProgress(versionInfoManager.getStatus());
                versionInfoManager.setStatus(0);
                break;
            }

            case DETAILED_UPGRADING: {
                hideCircleShowDownloading();
                // Hands the current handler to the running upgrade so its messages come to this
                // fragment.
                upgradeManager.resumeHandler(handler);
                uiCallback.startTransfer(5100,
                    versionInfoManager.getServerVersionInfo(), null);
                setProgress(versionInfoManager.getStatus());
                versionInfoManager.setStatus(0);
                break;
            }

            case DETAILED_UPDATE_SUCCESS: {
                hideCircleShowDownloading();
                uiCallback.startTransfer(4300,
                    versionInfoManager.getServerVersionInfo(), null);
                // Shows the completed ring; setProgress then stores 0 internally.
                setProgress(100);
                break;
            }
            case DETAILED_IS_LATEST: {
                // The latest-version panel is built only when a local version string is known.
                if (!TextUtils.isEmpty(versionInfoManager.getLocalVersion())) {
                    uiCallback.startTransfer(5200,
                        versionInfoManager.getLocalVersion(), transferCallback);
                }
                break;
            }
            default:
                logStateDefault(pageManager.getCurrentPageRecord(activity));
                break;
        }
    }

    /**
     * Simulates a press of the start button by running the period-0 path of transferCallback.
     */
    public final void triggerUiButton() {
        transferCallback.onProgress(0);
    }

    public final void logStateDefault(UpgradeState state) {
        // These three states are only passed through on the way to the next state, so finding one
        // recorded is logged as normal, not abnormal.
        if (state == UpgradeState.DETAILED_FIRMWARE_TO_ROM_CODE
            || state == UpgradeState.DETAILED_DEVICES_AUTO_PLUG
            || state == UpgradeState.DETAILED_DOWNLOAD_SUCCESS) {
            LogUtil.infoMessage(TAG, "This is an instantaneous state and does not need to be saved or restored.");
        } else {
            LogUtil.infoMessage(TAG, "processDetailFragmentExtraData switch default, abnormal");
        }
    }

    /**
     * 检查网络质量
     */
    public final void checkNetworkQuality() {
        // The callback acts only on a good network while the recorded page is
        // DETAILED_DOWNLOADING, and it then restarts the download through checkNetworkAndDownload.
        networkCallback = new NetworkCallbackHolder.Callback<Boolean>() {
            @Override
            public void onResult(Boolean isGoodNetwork) {
                if (!isGoodNetwork) {
                    LogUtil.infoMessage(TAG, "network is not good");
                    return;
                }
                if (UpgradeState.DETAILED_DOWNLOADING.equals(pageManager.getCurrentPageRecord(activity))) {
                    LogUtil.infoMessage(TAG, "network is good");
                    CableDetailFragment.this.checkNetworkAndDownload();
                }
            }
        };
        // Replaces whatever callback the holder had; onDestroy clears it only if it is still this
        // one.
        NetworkCallbackHolder.getInstance().setCallback(networkCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");

        switch (pageManager.getCurrentPageRecord(activity)) {
            case PAGE_WAIT_FOR_PLUG:
            case PAGE_PLUGGED_VERSION_CHECKING:
            case PAGE_LOCAL_VERSION_CHECK_FAILED:
            case PAGE_UPDATE_CHECKING:
            case PAGE_NEW_FOUND:
            case PAGE_VERSION_NEWEST:
            case PAGE_UPDATE_FINAL_FAILED:
            case DETAILED_DOWNLOADING:
            case DETAILED_UPGRADING:
            case DETAILED_UPDATE_SUCCESS:
            case DETAILED_IS_LATEST:
                break;
            // Only the before-update page resets the ring on resume; every listed state is left as
            // drawn.
            case DETAILED_BEFORE_UPDATE: {
                resetProgress();
                break;
            }
            default:
                LogUtil.infoMessage(TAG, "onResume switch default, abnormal");
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only values from 1 to 100 are saved, so a fresh 0 never overwrites progress already
        // stored for processExtraData to restore.
        if (progress > 0 && progress <= 100) {
            versionInfoManager.setStatus(progress);
            LogUtil.info(TAG, () -> "enter onDestroy, mOldProgress save");
        }
    }

    /**
     * 初始化组件
     */
    public final void initViewsAndBar() {
        initActionBar();
        initEvents();
    }

    /**
     * 初始化相关管理类
     */
    public final void initManagers() {
        LogUtil.infoMessage(TAG, "initMultiManagerWithTags detail");
        pageManager = CableUiPageManager.getInstance();
        romCodeManager = CableRomCodeManager.getInstance();
        downloadManager = CableDownloadManager.getInstance();
        upgradeManager = CableUpgradeManager.getInstance();
        versionInfoManager = CableSaveVersionInfoManager.getInstance();
    }

    /**
     * 检查网络并下载
     */
    public final void checkNetworkAndDownload() {
        LogUtil.infoMessage(TAG, "check network and download with no dialog");
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            LogUtil.infoMessage(TAG, "netWork State is Not Available");
            JumpNetworkSettingPageManager.getInstance().jumpToNetworkSetting(activity);
            return;
        }
        setProgress(0);
        pageManager.setCurrentPageRecord(UpgradeState.DETAILED_DOWNLOADING, activity);
        checkMobileAndDownload();
    }

    /**
     * 初始化标题栏
     */
    public final void initActionBar() {
        // Without an action bar, the title and back button are also left unset.
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "LauncherFragment, mActionBar is null");
            return;
        }
        actionBar.setActionBarVisibility(View.VISIBLE);
        actionBar.setLeftButtonVisibility(View.VISIBLE);
        actionBar.setBlankAreaVisibility(View.GONE);
        actionBar.setRightButtonVisibility(View.GONE);

        // The title view belongs to the activity layout, not to this fragment's view.
        CableUiUtils.setTitleText(activity, activity.findViewById(R.id.cable_title),
            getResources().getString(R.string.cable_ui_version_detail_title));

        actionBar.fitTitleText(activity.findViewById(R.id.cable_title));
    }

    /**
     * 初始化事件
     */
    public final void initEvents() {
        if (activity == null) {
            LogUtil.warn(TAG, () -> "initEvents, mActivity is null");
            return;
        }

        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "initEvents, mActionBar is null");
            return;
        }
        actionBar.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.info(TAG, () -> buildCancelLog());
                // With no launcher callback the back button closes the activity; otherwise it
                // returns to the launcher page.
                if (launcherCallback == null) {
                    activity.finish();
                    return;
                }
                LogUtil.infoMessage(TAG, "initBackButton");
                launcherCallback.onStart();
            }

            private String buildCancelLog() {
                return "user click back button to cancel, mCableFragmentCallback" + launcherCallback;
            }
        });
    }

    /**
     * 处理下载版本成功消息
     *
     * @param message handle Message
     */
    public final void handleDownloadSuccessMessage(Message message) {
        // Messages whose obj is not a ServerVersionInfo are ignored.
        if (message.obj instanceof ServerVersionInfo) {
            handleDownloadSuccess((ServerVersionInfo) message.obj);
        }
    }

    /**
     * 处理下载成功
     *
     * @param versionInfo 下载版本信息
     */
    public final void handleDownloadSuccess(ServerVersionInfo versionInfo) {
        // Records the download-success state, then posts 700 with the same version info, which
        // leads to handleUpgradeFirmware and starts the install.
        uiCallback.setPageType(UpgradeState.DETAILED_DOWNLOAD_SUCCESS);
        handler.sendMessage(handler.obtainMessage(700, versionInfo));
    }

    /**
     * 处理升级版本消息
     *
     * @param msg ServerVersionInfo消息
     */
    public final void handleUpgradeFirmwareMessage(Message msg) {
        if (msg.obj instanceof ServerVersionInfo) {
            handleUpgradeFirmware((ServerVersionInfo) msg.obj);
        }
    }

    /**
     * 删除已存在的固件文件
     *
     * @param versionInfo 版本描述信息模型
     */
    public final void prepareFirmwareFile(ServerVersionInfo versionInfo) {
        // Deletes any firmware file already at the path for this version, so the new download does
        // not find an old or partial file.
        String fileName = FirmwareFileUtil.getFirmwareFileName(versionInfo);
        FirmwareFileUtil.deleteFile(FirmwareFileUtil.getFirmwarePath(activity, fileName));
    }

    /**
     * 启动下载固件版本
     */
    public final void startDownloadFirmware() {
        // All three are needed: the manager posts to the handler, and the server info names the
        // file to download.
        if (activity == null || handler == null || versionInfoManager.getServerVersionInfo() == null) {
            LogUtil.info(TAG, () -> buildDownloadNullLog());
            return;
        }
        hideCircleShowDownloading();
        // The downloading state is recorded before the download starts, so recreation resumes into
        // the downloading branch of processExtraData.
        uiCallback.setPageType(UpgradeState.DETAILED_DOWNLOADING);
        uiCallback.startTransfer(5100, versionInfoManager.getServerVersionInfo(), null);
        if (downloadManager != null) {
            LogUtil.info(TAG, () -> "handleDownloadFirmware startDownloadFirmware");
            prepareFirmwareFile(versionInfoManager.getServerVersionInfo());
            downloadManager.start(activity, handler,
                versionInfoManager.getServerVersionInfo());
        }
    }

    /**
     * 隐藏circleView显示正在下载
     */
    public final void hideCircleShowDownloading() {
        if (circleView != null) {
            // The ring is hidden and put into downloading mode; setProgress still updates it while
            // hidden.
            circleView.setVisibility(View.GONE);
            circleView.setDownloadingCircle(true);
        }
    }

    /**
     * 促发升级固件版本
     *
     * @param versionInfo 版本信息
     */
    public final void handleUpgradeFirmware(ServerVersionInfo versionInfo) {
        LogUtil.warn(TAG, () -> "handleCableUpgradeFirmware");
        // Returns without a log when any argument or the upgrade manager is missing.
        if (activity == null || handler == null || versionInfo == null || upgradeManager == null) {
            return;
        }
        upgradeManager.start(activity, handler, versionInfo);
    }

    /**
     * 处理延迟的升级失败
     */
    public void handleDelayUpgradeFailure() {
        LogUtil.warn(TAG, () -> "handleDelayUpgradeFailure");
        if (upgradeManager == null) {
            LogUtil.infoMessage(TAG, "handleDelayUpgradeFailure, mCableUpgradeManager is null");
            return;
        }
        upgradeManager.cancelUpgrade();
        // Cancels the upgrade, shows the unplug dialog, then records the failed state and returns
        // to the launcher.
        CableAlertDialog.getInstance().showMobileDataDialog(activity, TAG,
            R.string.cable_dialog_ui_unplug_title, R.string.cable_dialog_ui_unplug, R.string.cable_btn_ok);
        uiCallback.setPageType(UpgradeState.PAGE_UPDATE_FINAL_FAILED);
        launcherCallback.onStart();
    }

    /**
     * 设置进度
     *
     * @param newProgress 新的进度
     */
    public final void setProgress(int newProgress) {
        if (circleView == null) {
            LogUtil.warnMessage(TAG, "setProgress mRotateCircleView null");
            return;
        }

        // Progress only moves forward: with progress at 30, a value of 20 is logged and ignored.
        if (newProgress < progress) {
            LogUtil.infoMessage(TAG, "progress " + newProgress + ", is less than old progress " + progress + ", " +
                "weird situation please check");
            return;
        }
        // At 100 the stored value goes back to 0 while 100 is still drawn, so a later run can
        // start again from 0 without being rejected.
        progress = newProgress == 100 ? 0 : newProgress;
        LogUtil.infoMessage(TAG, "handleUpgrading rotateView is : " + newProgress);
        circleView.setProgress(newProgress);
        progressIndicator.setProgress(newProgress);
        // The number is formatted with Locale.ENGLISH so the digits stay ASCII; the "%" sign is a
        // separate view.
        CableUiUtils.showText(downloadProgressText, String.format(Locale.ENGLISH, "%d", newProgress));
    }

    /**
     * 处理下载取消
     */
    public final void handleDownloadCancel() {
        LogUtil.info(TAG, () -> "handleDownloadCancel");
        // Cancelling returns to the wait-for-plug page and leaves this screen.
        uiCallback.setPageType(UpgradeState.PAGE_WAIT_FOR_PLUG);
        launcherCallback.onStart();
    }

    /**
     * 处理升级百分比
     *
     * @param precent 升级百分比
     */
    public final void handleUpgradingPercent(int precent) {
        // 下载占前25%，升级占其余75%
        setProgress((int) (precent * 0.75) + 25);
    }

    /**
     * 处理下载百分比
     *
     * @param precent 升级百分比
     */
    public final void handleDownloadPercent(int precent) {
        // Download fills the first quarter of the ring using integer division, so 50 becomes 12
        // and 100 becomes 25; the upgrade then maps 40 to 55 and 100 to 100.
        int newPrecent = precent;
        int progressZero = 0;
        setProgress(progressZero + (newPrecent / 4));
    }

    /**
     * 下载升级处理本地已经是最近版本
     */
    public final void handleLocalAlreadyLatest() {
        LogUtil.warn(TAG, () -> "handleLocalAlreadyLatest");
        if (activity != null) {
            // Shows the same success toast as an upgrade, then moves to the latest-version panel
            // with the local version.
            CableToastUtils.showCenteredToastById(activity, R.string.installingsuccess);
        }
        uiCallback.setPageType(UpgradeState.DETAILED_IS_LATEST);
        uiCallback.startTransfer(5200, versionInfoManager.getLocalVersion(), null);
    }

    /**
     * 消息派发器
     *
     * @param messageWhat 消息ID
     * @param msg 消息实例
     */
    public final void dispatchMessage(int messageWhat, Message msg) {
        // Handles the message codes this fragment receives. Download progress (400) and upgrade
        // progress (800) are read from arg1; 300 and 700 are read from obj.
        switch (messageWhat) {
            case 300: {
                handleDownloadSuccessMessage(msg);
                break;
            }
            case 600: {
                handleUpgradeFailure();
                break;
            }
            case 700: {
                handleUpgradeFirmwareMessage(msg);
                break;
            }
            case 800: {
                handleUpgradingPercent(msg.arg1);
                break;
            }
            case 900: {
                handleUpgradeSuccess();
                break;
            }
            case 400: {
                handleDownloadPercent(msg.arg1);
                break;
            }
            case 500: {
                LogUtil.warnMessage(TAG, "handleMessage, download failed");
                // A failed download with no network sends the user to network settings and keeps
                // this page; with a network it is treated as a final upgrade failure.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    LogUtil.warnMessage(TAG, "download failed net state is Not Available");
                    JumpNetworkSettingPageManager.getInstance().jumpToNetworkSetting(activity);
                } else {
                    handleUpgradeFailure();
                }
                break;
            }
            case 601: {
                handleDownloadCancel();
                break;
            }
            case 5200: {
                handleLocalAlreadyLatest();
                break;
            }
            case 420: {
                // Starts the upgrade with the stored server version info rather than a message
                // payload.
                handleUpgradeFirmware(versionInfoManager.getServerVersionInfo());
                break;
            }
            case 7200: {
                handleDelayUpgradeFailure();
                break;
            }
            case 421: {
                checkRomCodeUsbPermission();
                break;
            }
            default:
                LogUtil.warn(TAG, () -> "handleMessage, switch default case");
        }
    }

    /**
     * 处理升级正常
     */
    public final void handleUpgradeSuccess() {
        LogUtil.warn(TAG, () -> "handleUpgradeSuccess");
        // The toast and saved version info depend on the activity, but the success state and panel
        // are set either way.
        if (activity != null) {
            CableToastUtils.showCenteredToastById(activity, R.string.installingsuccess);
            saveVersionInfo();
        }
        uiCallback.setPageType(UpgradeState.DETAILED_UPDATE_SUCCESS);
        uiCallback.startTransfer(4300,
            versionInfoManager.getServerVersionInfo(), null);
    }

    /**
     * 保存当前版本信息
     */
    public final void saveVersionInfo() {
        // Reads the version name through the firmware info, so the stored server info must exist
        // when this runs.
        String versionName = versionInfoManager.getServerVersionInfo().getFirmwareInfo().getVersionName();
        if (versionName == null || TextUtils.isEmpty(versionName)) {
            LogUtil.warnMessage(TAG, "saveVersionInfo, versionName is null");
            return;
        }
        // Writes go to the private "version_info" preferences, keyed by version name plus a
        // suffix; for example version "1.2" gives the keys "1.2size" and "1.2log".
        SharedPreferences.Editor versionInfoEditor = activity.getSharedPreferences(
            "version_info",
            Context.MODE_PRIVATE).edit();
        // 保存设备指定固件版本的升级文件大小
        versionInfoEditor.putString(versionName + "size",
                versionInfoManager.getServerVersionInfo().getFullSize());
        // The change log feature text is stored next to the file size under the same version name.
        versionInfoEditor.putString(versionName + "log",
            versionInfoManager.getServerVersionInfo().getChangeLogFeature());
        // commit writes the changes before returning, unlike apply.
        versionInfoEditor.commit();
    }
}
