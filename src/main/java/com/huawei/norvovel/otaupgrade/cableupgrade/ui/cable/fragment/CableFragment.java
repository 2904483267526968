/*
 * Runs the cable upgrade page. When its view is created, it gets the singleton managers, redraws
 * the step for the page state that CableUiPageManager recorded, and registers for network changes.
 * Work started through the managers reports back as integer codes posted to a main-looper Handler.
 * handleFragmentMessage sends each code to a handler method, which updates
 * CableSaveVersionInfoManager, records the new page state and asks CableUiPanels to draw a step.
 * Button presses arrive as integer codes through buttonListener and either start checks or hand
 * data to the detail page through pageCallback. A server check posts a 6200 message after 6
 * seconds, and removeCheckFailDelay can cancel it.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ota.version.info.OtaFileInfo;
import ota.version.info.ServerVersionInfo;
import cable.upgrade.manager.CableSaveVersionInfoManager;
import cable.upgrade.manager.CableUiPageManager;
import cable.upgrade.manager.CableUsbManager;
import cable.upgrade.manager.CableLocalVersionCheckManager;
import cable.upgrade.manager.CableVersionCheckManager;
import cable.upgrade.manager.JumpNetworkSettingPageManager;
import app.cable.callback.FirmwareHandler;
import app.cable.callback.ProgressListener;
import app.cable.callback.TransferCallback;
import cable.upgrade.state.UpgradeState;
import app.cable.ui.CableActionBar;
import cable.net.callback.NetworkCallbackHolder;
import app.cable.util.CableData;
import app.cable.util.CableToastUtils;
import app.cable.util.CableUiUtils;
import app.cable.util.CableUtils;
import app.cable.util.ScreenUtils;
import app.norvovel.grs.GrsManager;
import app.util.LogUtil;
import app.util.NetworkUtil;
import app.util.SharedPrefUtil;

import com.huawei.norvovel.R;
import com.huawei.norvovel.otaupgrade.cableupgrade.bean.CableOtaFileInfo;
import com.huawei.norvovel.otaupgrade.cableupgrade.bean.CableServerVersionInfo;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.CableActivity;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.detailfragment.CableDetailFragment;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.circle.CircleViewWithRotateAnimation;

/**
 * CableFragment
 */
@SuppressLint("ValidFragment")
public class CableFragment extends Fragment {
    /**
     * Built by CableUtils and used as the tag for every log line and for each
     * CableUtils.sendMessage call.
     */
    public static final String TAG = CableUtils.generateCommonTag("CableFragment");

    /**
     * Set in onCreateView from the Optional that ScreenUtils.initCircle returns, so it stays null
     * when that Optional is empty.
     */
    public CircleViewWithRotateAnimation loadingView = null;

    /**
     * Holds the current page record for the activity, which most paths read or write to decide
     * what to draw.
     */
    public CableUiPageManager cableManager;

    public CableUsbManager usbManager;

    public CableLocalVersionCheckManager localCheckManager;

    public CableVersionCheckManager checkManager;

    public CableSaveVersionInfoManager versionManager;

    /**
     * Set in onAttach only when the host is a CableActivity; for any other host it and actionBar
     * stay null.
     */
    public FragmentActivity activity;

    public CableActionBar actionBar;

    /**
     * Receives hand-offs to the detail page, set through setPageCallback; while it is null, the
     * back button finishes the activity instead.
     */
    public ProgressListener pageCallback;

    /**
     * Found in the inflated layout; every uiStateListener drawing call returns early while it is
     * null.
     */
    public CableUiPanels panels;

    /**
     * Local copy of the page state, set in processExtraData and whenever a handler moves to the
     * newest or new-found page, and returned by getPageState.
     */
    public UpgradeState pageState;

    /**
     * Last String carried by a server-check message; it is passed to the local check and the
     * server check, and used as executeState when the detail version info is built.
     */
    public String versionTag;

    /**
     * Target of the Optional.ifPresent call in onCreateView.
     */
    private void setLoadingView(CircleViewWithRotateAnimation loadingView) {
        this.loadingView = loadingView;
    }

    /**
     * Must run before processExtraData and registerNetworkCallback, since both dereference
     * cableManager and versionManager.
     */
    public final void initManagers() {
        LogUtil.infoMessage(TAG, "initMultiManagerWithTags");
        cableManager = CableUiPageManager.getInstance();
        usbManager = CableUsbManager.getInstance();
        localCheckManager = CableLocalVersionCheckManager.getInstance();
        checkManager = CableVersionCheckManager.getInstance();
        versionManager = CableSaveVersionInfoManager.getInstance();
    }

    /**
     * Shows only the left back button and fits the title; activity is non-null whenever actionBar
     * is, because onAttach sets both together.
     */
    public final void initActionBar() {
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "LauncherFragment, mActionBar is null");
            return;
        }
        actionBar.setActionBarVisibility(View.VISIBLE);
        actionBar.setLeftButtonVisibility(View.VISIBLE);
        actionBar.setBlankAreaVisibility(View.GONE);
        actionBar.setRightButtonVisibility(View.GONE);
        CableUiUtils.setTitleText(activity, activity.findViewById(R.id.cable_title),
                getResources().getString(R.string.cable_ui_menu_item_cable));
        actionBar.fitTitleText(activity.findViewById(R.id.cable_title));
    }

    /**
     * Redraws the step that matches the recorded page, so the page looks the same when the
     * fragment is rebuilt. Waiting-for-plug restarts the USB check, new-found shows step 210 with
     * the firmware version name, newest shows 220, update-check-failed shows 11, and both
     * local-check-failed and final-failed end in step 600. Checking and detailed states only log.
     */
    public final void processExtraData() {
        pageState = cableManager.getCurrentPageRecord(activity);

        switch (cableManager.getCurrentPageRecord(activity)) {
            case PAGE_WAIT_FOR_PLUG:
                startUsbCheck();
                break;
            case PAGE_NEW_FOUND:
                uiStateListener.startTransfer(210,
                        versionManager.getServerVersionInfo()
                                .getFirmwareInfo()
                                .getVersionName(),
                        buttonListener);
                break;
            case PAGE_VERSION_NEWEST:
                uiStateListener.startTransfer(220,
                        versionManager.getServerVersionInfo(),
                        buttonListener);
                break;
            case PAGE_UPDATE_CHECK_FAILED:
                uiStateListener.startTransfer(
                        11,
                        versionManager.getServerVersionInfo(),
                        buttonListener);
                // A failed check leaves nothing running, so the spinner is stopped and hidden.
                loadingView.cancel();
                loadingView.setVisibility(View.INVISIBLE);
                break;
            case PAGE_LOCAL_VERSION_CHECK_FAILED:
                onFailedDisplay();
                break;
            case PAGE_UPDATE_FINAL_FAILED:
                uiStateListener.startTransfer(600,
                        versionManager.getServerVersionInfo(),
                        buttonListener);
                break;
            default:
                LogUtil.infoMessage(TAG, "processFragmentExtraData switch default, abnormal");
        }
    }

    /**
     * Both steps return early when actionBar is null.
     */
    public final void initViews() {
        initActionBar();
        initEvents();
    }

    /**
     * Replaces the holder's callback, and the reaction depends on the page record at the moment
     * the network changes. Losing the network during a server check finishes the activity, and
     * losing it during a plugged-cable check resets the page to waiting-for-plug. Getting it back
     * during a server check stops the spinner and posts code 20 to run the check again, and
     * getting it back during a plugged check restarts the USB check. In any other state it only
     * logs.
     */
    public final void registerNetworkCallback() {
        NetworkCallbackHolder.getInstance().setCallback(new NetworkCallbackHolder.Callback<Boolean>() {
            @Override
            public void onResult(Boolean isAvailable) {
                if (!isAvailable) {
                    LogUtil.infoMessage(TAG, "onNetworkStatusCallBack network is unavailable");
                    if (UpgradeState.PAGE_UPDATE_CHECKING.equals(
                            cableManager.getCurrentPageRecord(activity))) {
                        LogUtil.infoMessage(TAG, "page_update_checking network is unavailable");
                        activity.finish();
                    } else if (UpgradeState.PAGE_PLUGGED_VERSION_CHECKING.equals(
                            cableManager.getCurrentPageRecord(activity))) {
                        onDisplayReset();
                    } else {
                        LogUtil.infoMessage(TAG, "registerNetworkCallback, abnormal");
                    }
                } else {
                    LogUtil.infoMessage(TAG, "onNetworkStatusCallBack network is good");
                    if (UpgradeState.PAGE_UPDATE_CHECKING.equals(
                            cableManager.getCurrentPageRecord(activity))) {
                        LogUtil.infoMessage(TAG, "page_update_checking network is good");
                        loadingView.cancel();
                        loadingView.setVisibility(View.INVISIBLE);
                        // Code 20 goes through handleFragmentMessage, which checks the network
                        // again before it calls handleServerCheck.
                        CableUtils.sendMessage(handler, 20, TAG);
                    } else if (UpgradeState.PAGE_PLUGGED_VERSION_CHECKING.equals(
                            cableManager.getCurrentPageRecord(activity))) {
                        LogUtil.infoMessage(TAG, "page_plugged_version_checking network is good");
                        startUsbCheck();
                    } else {
                        LogUtil.infoMessage(TAG, "registerNetworkCallback, abnormal");
                    }
                }
            }
        });
    }

    /**
     * Copies the six firmware fields into the cable bean; serverInfo.getFirmwareInfo() must not be
     * null, or the first getter throws a NullPointerException.
     */
    public final CableOtaFileInfo buildOtaFileInfo(ServerVersionInfo serverInfo) {
        OtaFileInfo info = serverInfo.getFirmwareInfo();
        CableOtaFileInfo fileInfo = new CableOtaFileInfo();
        fileInfo.setPkgName(info.getPkgName());
        fileInfo.setSha256(info.getSha256());
        fileInfo.setSize(info.getSize());
        fileInfo.setSourcePath(info.getSourcePath());
        fileInfo.setVersionCode(info.getVersionCode());
        fileInfo.setVersionName(info.getVersionName());
        return fileInfo;
    }

    /**
     * Copies the server fields and rewrites the version name as "c.9." + version name + "." + a
     * suffix, where executeResult "a0" becomes "6" and any other value is used as it is. Example:
     * version "1.2" with "a0" gives "c.9.1.2.6", and with "3" gives "c.9.1.2.3".
     */
    public final CableServerVersionInfo buildServerVersionInfo(ServerVersionInfo serverInfo, String executeResult) {
        CableServerVersionInfo versionInfo = new CableServerVersionInfo();
        versionInfo.setChangeLogFeature(serverInfo.getChangeLogFeature());
        versionInfo.setDescription(serverInfo.getDescription());
        versionInfo.setDownloadUrl(serverInfo.getDownloadUrl());
        versionInfo.setFirmwareInfo(buildOtaFileInfo(serverInfo));
        versionInfo.setFullSize(serverInfo.getFullSize());
        versionInfo.setPkgName(serverInfo.getPkgName());
        versionInfo.setStatus(serverInfo.getStatus());
        versionInfo.setVersionId(serverInfo.getVersionId());
        versionInfo.setVersionName(
                "c.9." + serverInfo.getVersionName()
                        + "." + ("a0".equals(executeResult) ? "6" : executeResult));
        return versionInfo;
    }

    /**
     * Handles code 100. It only updates the stored version info and hides the spinner; the move to
     * the detail page happens later through pageCallback in buttonListener. Nothing changes if the
     * cable has been removed.
     */
    public final void changeToDetailedFragment(String detailedInfo, String executeState) {
        LogUtil.info(TAG, () -> "changeToDetailedFragment");
        if (cableManager.isCablePageWait(activity)) {
            LogUtil.warnMessage(TAG, "cable is removed when the details fragment is displayed");
            return;
        }
        // Relies on getNewVersionInfo having been filled by handleChangeLogSuccess (code 210). The
        // stored server info built next is what steps 220, 11 and 600 and buttons 0 and 3 later
        // read.
        versionManager.getNewVersionInfo().setChangeLogFeature(detailedInfo);
        versionManager.setServerVersionInfo(
                buildServerVersionInfo(versionManager.getNewVersionInfo(), executeState));
        loadingView.setVisibility(View.GONE);
        loadingView.cancel();
    }

    /**
     * Drops the pending 6200 timeout posted by checkVersionFromServer, so onNetworkChanged does
     * not run after the check has answered.
     */
    public void removeCheckFailDelay() {
        LogUtil.infoMessage(TAG, "removeCheckFailDelay");
        handler.removeMessages(6200);
    }

    /**
     * Handles code 10. The local check manager gets this fragment's listener, handler, activity
     * and versionTag and reports back through them.
     */
    public final void requestLocalCheck() {
        if (localCheckManager == null) {
            LogUtil.warn(TAG, () -> "mCableLocalCheckManager is null");
            return;
        }
        localCheckManager.triggerVersionCheck(uiStateListener, handler, activity, versionTag);
    }

    /**
     * Handles code 220. The success toast is shown even if the cable was removed, but the page
     * only moves to newest, with step 220, while the cable is still plugged.
     */
    public final void handleLocalAlreadyLatest() {
        LogUtil.info(TAG, () -> "handleLocalAlreadyLatest");
        if (activity != null) {
            CableToastUtils.showCenteredToastById(activity, R.string.installingsuccess);
        }

        if (cableManager.isCablePageWait(activity)) {
            LogUtil.warnMessage(TAG, "cable is removed when the local version is newest");
            return;
        }
        versionManager.setLocalVersion(CableData.getInstance().getVersionName());
        uiStateListener.setPageType(UpgradeState.PAGE_VERSION_NEWEST);
        uiStateListener.startTransfer(
                220, versionManager.getServerVersionInfo(), buttonListener);
        pageState = UpgradeState.PAGE_VERSION_NEWEST;
        loadingView.cancel();
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles code 210 and only stores data: the local version name from CableData, and the server
     * result that codes 100 and 350 fill in later.
     */
    public final void handleChangeLogSuccess(ServerVersionInfo firmwareInfo) {
        versionManager.setLocalVersion(CableData.getInstance().getVersionName());
        versionManager.setNewVersionInfo(firmwareInfo);
    }

    /**
     * Handles code 110, which ends exactly as a firmware failure does.
     */
    public final void handleChangeLogFail() {
        LogUtil.infoMessage(TAG, "handleRequestChangeLogFail");
        handleFirmwareFail();
    }

    /**
     * Handles code 310, and is also reached through code 110. It hides the spinner, shows a toast
     * when an activity is present, and then draws failure step 600.
     */
    public final void handleFirmwareFail() {
        loadingView.setVisibility(View.GONE);
        loadingView.cancel();
        if (null != activity) {
            LogUtil.infoMessage(TAG, "handleRequestFirmwareFail");
            CableToastUtils.showCenteredToastById(activity, R.string.firmware_version_check_fail);
        }
        onFailedDisplay();
    }

    /**
     * Handles code 350. The firmware is attached to the new version info whenever both are
     * non-null, even if the cable was removed. Only a still-plugged cable then records new-found
     * and shows step 210 with the version name.
     */
    public final void handleFirmwareSuccess(OtaFileInfo firmwareInfo) {
        if (null != versionManager.getNewVersionInfo() && null != firmwareInfo) {
            versionManager.getNewVersionInfo().setFirmwareInfo(firmwareInfo);
            if (cableManager.isCablePageWait(activity)) {
                LogUtil.warnMessage(TAG, "Cable is removed when the firmware request is successful");
                return;
            }
            uiStateListener.setPageType(UpgradeState.PAGE_NEW_FOUND);
            pageState = UpgradeState.PAGE_NEW_FOUND;
            LogUtil.infoMessage(TAG, "firmwareInfo version:"
                    + firmwareInfo.getVersionName() + "," + firmwareInfo.getVersionCode());
            uiStateListener.startTransfer(210,
                    firmwareInfo.getVersionName(), buttonListener);
            return;
        }
        LogUtil.warnMessage(TAG, "handleRequestFirmwareSuccess firmwareInfo null");
    }

    /**
     * Turns manager callbacks into panel drawing and page records. Drawing calls are dropped while
     * panels is null, and setPageType ignores null.
     */
    public FirmwareHandler uiStateListener = new FirmwareHandler() {
        @Override
        public void onStatus(int period) {
            if (panels == null) {
                return;
            }
            LogUtil.info(TAG, () -> "CableFragment, switch period = " + period);
            // Draws a step that needs no data.
            panels.setCableUiByStep(period);
        }

        @Override
        public void startTransfer(int period, @Nullable Object object, TransferCallback listener) {
            if (panels == null) {
                return;
            }
            LogUtil.info(TAG, () -> "CableFragment, switch period = " + period);
            // The object depends on the step: a version name String for 210, and the stored server
            // version info for 220, 11 and 600.
            panels.setCableUiByStepAndPage(period, object, listener);
        }

        @Override
        public void setPageType(UpgradeState pageEnum) {
            if (pageEnum == null) {
                LogUtil.warn(TAG, () -> "mCableUiStateListener onPageNumberRecord pageEnum is null");
                return;
            }
            cableManager.setCurrentPageRecord(pageEnum, activity);
        }
    };

    /**
     * Turns button codes into actions; the log texts name 6 only-check, 3 start-to-check, 5 retry
     * and 0 list-server. Codes 1, 3 and 0 dereference pageCallback, so setPageCallback must have
     * been called before these buttons are shown.
     */
    public TransferCallback buttonListener = new TransferCallback() {
        @Override
        public void onProgress(int period) {
            switch (period) {
                case 6:
                    LogUtil.infoMessage(TAG, "onUiButtonPressed BUTTON_ONLY_CHECK");
                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                        LogUtil.warnMessage(TAG, "onlyCheck not have network");
                        JumpNetworkSettingPageManager.getInstance().jumpToNetworkSetting(activity);
                    } else {
                        // With a network present, posts code 20 so the server check runs on the
                        // handler.
                        CableUtils.sendMessage(handler, 20, TAG);
                    }
                    break;
                case 1:
                    cableManager.setCurrentPageRecord(UpgradeState.DETAILED_IS_LATEST, activity);
                    // Sends the local version name to the detail page after the page is recorded
                    // as detailed-is-latest.
                    pageCallback
                            .onMessage(CableDetailFragment.TAG, CableData.getInstance().getVersionName());
                    break;
                case 3:
                    LogUtil.infoMessage(TAG, "onUiButtonPressed BUTTON_START_TO_CHECK");
                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                        LogUtil.warnMessage(TAG, "startCheck not have network");
                        JumpNetworkSettingPageManager.getInstance().jumpToNetworkSetting(activity);
                    } else {
                        cableManager.setCurrentPageRecord(UpgradeState.DETAILED_BEFORE_UPDATE, activity);
                        versionManager.setCheckedFlag(true);
                        // Passes the server info with TRUE through onError, after the checked flag
                        // is set and the page is recorded as detailed-before-update.
                        pageCallback.onError(CableDetailFragment.TAG, versionManager.getServerVersionInfo(),
                                Boolean.TRUE);
                    }
                    break;
                case 5:
                    LogUtil.infoMessage(TAG, "onUiButtonPressed BUTTON_RETRY");
                    startUsbCheck();
                    break;
                case 0:
                    Log.i(TAG, "onUiButtonPressed BUTTON_LIST_SERVER, ServerVersionInfo : "
                            + versionManager.getServerVersionInfo());
                    cableManager.setCurrentPageRecord(UpgradeState.DETAILED_BEFORE_UPDATE, activity);
                    pageCallback.onMessage(CableDetailFragment.TAG,
                            versionManager.getServerVersionInfo());
                    // Runs after the detail page has been given the server info, so the version
                    // prefs are updated once the hand-off is done.
                    onStartCheckClicked();
                    break;
                default:
                    LogUtil.infoMessage(TAG, "onUiButtonPressed detail case");
            }
        }
    };

    /**
     * Bound to the main looper, so manager results and the 6200 timeout all run on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final int messageWhat = msg.what;
            LogUtil.info(TAG, () -> "handleMessage, messageWhat = " + messageWhat);
            handleFragmentMessage(messageWhat, msg);
        }
    };

    /**
     * Copies the stored "check_new_version" value into "check_version_tips" when the two differ.
     * Example: new "2.0" with tips "1.0" leaves tips at "2.0". Both default to "", so nothing is
     * written when both keys are absent.
     */
    public final void onStartCheckClicked() {
        LogUtil.info(TAG, () -> "start to check button clicked");
        String versionName = SharedPrefUtil.getString(activity, "shared_pref_name", "check_new_version", "");
        String currentVersionName = SharedPrefUtil.getString(activity, "shared_pref_name", "check_version_tips",
                "");
        if (!currentVersionName.equals(versionName)) {
            SharedPrefUtil.putString(activity, "shared_pref_name", "check_version_tips", versionName);
        }
    }

    /**
     * Handles code 6200, which checkVersionFromServer posts 6 seconds after a server check starts.
     */
    public final void onNetworkChanged() {
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            LogUtil.warnMessage(TAG, "after network changed, current network is unavailable");
            JumpNetworkSettingPageManager.getInstance().jumpToNetworkSetting(activity);
        } else {
            // The network is up but the server gave no answer: the check failed.
            LogUtil.warnMessage(TAG, "after network changed, current network is good");
            onFailedCheckVersion();
        }
    }

    /**
     * The failure toast is shown even if the cable was removed; otherwise the page is recorded as
     * update-check-failed, step 11 is drawn and the spinner stops.
     */
    public final void onFailedCheckVersion() {
        LogUtil.info(TAG, () -> "onFailedCheckVersion");
        if (activity != null) {
            CableToastUtils.showCenteredToastById(activity, R.string.firmware_version_check_fail);
        }

        if (cableManager.isCablePageWait(activity)) {
            LogUtil.warnMessage(TAG, "cable is removed when the check version is failed");
            return;
        }
        uiStateListener.setPageType(UpgradeState.PAGE_UPDATE_CHECK_FAILED);
        uiStateListener.startTransfer(
                11,
                versionManager.getServerVersionInfo(),
                buttonListener);
        loadingView.cancel();
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * versionTag changes only when the message carries a String; otherwise the previous tag is
     * used again.
     */
    public final void handleServerCheck(Message msg) {
        if (msg.obj instanceof String) {
            versionTag = (String) msg.obj;
        }
        checkVersionFromServer(uiStateListener, handler, activity, versionTag);
    }

    /**
     * Routes result codes. Codes that carry data (100, 350, 210) are ignored without a log when
     * msg.obj has the wrong type, and codes 200 and 600 both end in onFailedDisplay.
     */
    public final void handleFragmentMessage(int msg, Message message) {
        switch (msg) {
            case 10:
                requestLocalCheck();
                break;
            case 20:
                // Without a network, code 20 opens network settings instead of checking.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    LogUtil.warnMessage(TAG, "checkServer not network");
                    JumpNetworkSettingPageManager.getInstance()
                            .jumpToNetworkSetting(activity);
                    break;
                }
                handleServerCheck(message);
                break;
            case 100:
                if (message.obj instanceof String) {
                    changeToDetailedFragment((String) message.obj, versionTag);
                }
                break;
            case 220:
                handleLocalAlreadyLatest();
                break;
            case 200:
                onFailedDisplay();
                break;
            case 350:
                if (message.obj instanceof OtaFileInfo) {
                    handleFirmwareSuccess((OtaFileInfo) message.obj);
                }
                break;
            case 310:
                handleFirmwareFail();
                break;
            case 210:
                if (message.obj instanceof ServerVersionInfo) {
                    handleChangeLogSuccess((ServerVersionInfo) message.obj);
                }
                break;
            case 110:
                handleChangeLogFail();
                break;
            case 6200:
                onNetworkChanged();
                break;
            case 600:
                onFailedDisplay();
                break;
            default:
                LogUtil.warn(TAG, () -> "handleMessage, switch default case");
                break;
        }
    }

    /**
     * Binds the back button to onBackClicked, and needs both the activity and the action bar.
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
        actionBar.setLeftButtonListener(
                (View v) -> onBackClicked(v));
    }

    /**
     * onAttach
     *
     * @param context context
     */
    @Override
    public void onAttach(Context context) {
        LogUtil.infoMessage(TAG, "enter onAttach");
        // A null context returns here without calling super.onAttach.
        if (context == null) {
            LogUtil.warnMessage(TAG, "onAttach context null");
            return;
        }
        super.onAttach(context);
        // Only a CableActivity host gets an activity and an action bar; for any other host,
        // initActionBar and initEvents do nothing.
        if (context instanceof CableActivity) {
            activity = (CableActivity) context;
            actionBar = new CableActionBar(activity);
        }
    }

    /**
     * onCreate
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");
    }

    /**
     * onCreateView
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return View
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.info(TAG, () -> "enter onCreateView");
        // Without an inflater or container, nothing is inflated and none of the setup below runs.
        if (inflater == null || container == null) {
            LogUtil.info(TAG, () -> "enter onCreateView param null, returns");
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_ui_cable_fragment_frame,
                container, false);
        panels = (CableUiPanels) view.findViewById(R.id.cable_panel);
        // The spinner is set only if initCircle yields a view.
        ScreenUtils.initCircle(view, activity, true, TAG)
                .ifPresent(this::setLoadingView);

        // panels and loadingView are set above, because processExtraData draws steps and may stop
        // the spinner; the managers are set before any step reads them.
        initManagers();
        initViews();
        processExtraData();
        registerNetworkCallback();
        return view;
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
    }

    /**
     * onDestroyView
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtil.infoMessage(TAG, "enter onDestroyView");
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtil.info(TAG, () -> "enter onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");
        // Only the final-failed state is redrawn on resume; every other known state keeps what is
        // already drawn.
        switch (cableManager.getCurrentPageRecord(activity)) {
            case PAGE_WAIT_FOR_PLUG:
                break;
            case PAGE_NEW_FOUND:
                break;
            case PAGE_VERSION_NEWEST:
                break;
            case PAGE_LOCAL_VERSION_CHECK_FAILED:
                break;
            case PAGE_PLUGGED_VERSION_CHECKING:
                break;
            case PAGE_UPDATE_CHECKING:
                break;
            case DETAILED_BEFORE_UPDATE:
                break;
            case DETAILED_DOWNLOADING:
                break;
            case DETAILED_UPDATE_SUCCESS:
                break;
            case DETAILED_IS_LATEST:
                break;
            case PAGE_UPDATE_FINAL_FAILED:
                onFailedDisplay();
                break;
            default:
                LogUtil.infoMessage(TAG, "onBackPressed switch default, abnormal");
        }
    }

    /**
     * onStart
     */
    @Override
    public void onStart() {
        super.onStart();
        LogUtil.info(TAG, () -> "enter onStart");
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();
        LogUtil.infoMessage(TAG, "enter onStop");
        // Stops the spinner animation but leaves its visibility unchanged.
        loadingView.cancel();
    }

    public void setPageCallback(ProgressListener callback) {
        this.pageCallback = callback;
    }

    /**
     * With no pageCallback the activity is finished; otherwise the callback decides what back
     * does.
     */
    private void onBackClicked(View v) {
        LogUtil.info(TAG, () -> "user click back button to cancel");
        if (pageCallback == null) {
            activity.finish();
            return;
        }
        pageCallback.onStart();
    }

    /**
     * The spinner is shown before any guard, and the no-network path hides it again. The timeout
     * always goes to this.handler, while results go to the handler passed in; handleServerCheck
     * passes the same object.
     */
    public void checkVersionFromServer(FirmwareHandler uiStateListener, Handler handler,
                                        Context context, String executeResult) {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startRotation();
        if (context == null) {
            LogUtil.warn(TAG, () -> "mActivity is null");
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(context)) {
            LogUtil.info(TAG, () -> "no network, skip check");
            JumpNetworkSettingPageManager.getInstance().jumpToNetworkSetting(activity);
            loadingView.cancel();
            loadingView.setVisibility(View.INVISIBLE);
            return;
        }
        if (checkManager == null) {
            LogUtil.warn(TAG, () -> "check manager is null");
            return;
        }
        // A check already running is not started twice, so no second 6200 timeout is posted.
        final boolean isRunning = checkManager.isRunning();
        LogUtil.info(TAG, () -> "during check checkVersionFromServer? : " + isRunning);
        if (isRunning) {
            LogUtil.info(TAG,
                    () -> "already during check, skip getting firmware version code from internet");
            return;
        }

        // GrsManager is set up with the context just before the check starts.
        GrsManager.getInstance().init(context);
        // schedule a network re-check in case the server check does not answer in time
        this.handler.sendMessageDelayed(this.handler.obtainMessage(6200), 6000L);
        // executeResult is passed on unchanged to the check manager, which reports through the
        // handler and listener given here.
        checkManager.startCheckServerVersion(context, handler, uiStateListener, executeResult);
    }

    /**
     * onFailedDisplay
     */
    public void onFailedDisplay() {
        // Draws step 600 with the stored server info unless the cable was removed; the page record
        // is not changed.
        LogUtil.info(TAG, () -> "onFailedDisplay");
        if (cableManager.isCablePageWait(activity)) {
            LogUtil.warnMessage(TAG, "cable is removed when the cable firmware final failed");
            return;
        }

        uiStateListener.startTransfer(600,
                versionManager.getServerVersionInfo(),
                buttonListener);
    }

    /**
     * onDisplayReset
     */
    public void onDisplayReset() {
        // Records waiting-for-plug and draws step 0 with no data.
        LogUtil.info(TAG, () -> "onDisplayReset");
        uiStateListener.setPageType(UpgradeState.PAGE_WAIT_FOR_PLUG);
        uiStateListener.onStatus(0);
    }

    public UpgradeState getPageState() {
        return pageState;
    }

    /**
     * The USB manager gets this fragment's listener, handler and activity and reports back through
     * them.
     */
    public void startUsbCheck() {
        if (usbManager == null) {
            LogUtil.warnMessage(TAG, "gotUsbPluggedGotoCheckIfHasPermission mCableUsbManager null");
            return;
        }
        // The message is built only when the log supplier is called.
        LogUtil.info(TAG, () -> describeUsbStatus());
        usbManager.startUsbCheck(uiStateListener, handler, activity);
    }

    private String describeUsbStatus() {
        return "mCableUsbManager run. mActivity: " + activity;
    }
}
