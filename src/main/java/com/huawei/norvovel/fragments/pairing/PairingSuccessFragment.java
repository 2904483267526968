/*
 * Shows the screen that follows a successful pairing: it plays a pairing clip, shows the device
 * name and band version, and offers disconnect and calibration buttons plus a firmware check,
 * download and install flow. Every asynchronous result comes back as a Message on one main-looper
 * handler. Its handleMessage passes each message to four dispatchers, grouped by code: common 0–2,
 * version check 10–17, download 20–25 and upgrade 30–33. The flow shares firmwareInfo,
 * firmwareVersionName, bandVersion and the dialog fields. onCreate builds the managers before
 * onCreateView uses them, and onDestroy clears the device listener and every pending message.
 */
package com.huawei.norvovel.fragments.pairing;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.vr.PageJumper;
import app.vr.VrDeviceManager;
import app.calibration.CalibrationSupportManager;
import app.device.callback.VersionCallback;
import app.norvovel.grs.GrsManager;
import ota.dialog.DownloadDialog;
import ota.dialog.FirmwareNewVersionDialog;
import ota.dialog.LoadingDialog;
import ota.dialog.MobileDataDialog;
import ota.dialog.UpgradeDialog;
import ota.handler.DownloadHandler;
import ota.handler.HandlerFactory;
import ota.handler.UpgradeHandler;
import ota.handler.VersionCheckHandler;
import ota.version.info.OtaFileInfo;
import ota.version.info.ServerVersionInfo;
import app.valrovia.ota.VersionCheckUtil;
import report.ReportManager;
import app.ui.DisconnectDialog;
import app.util.StringUtils;
import app.util.LogUtil;
import app.util.NetworkUtil;

import com.huawei.norvovel.R;
import com.huawei.norvovel.activity.SettingAboutActivity;
import com.huawei.norvovel.fragments.BaseFragment;

import java.util.Locale;

@SuppressLint("ValidFragment")
public class PairingSuccessFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = LogUtil.buildTag("PairingSuccessFragment");

    /**
     * Computed once when the class loads; it picks between the _for_q and _for_p icon variants in
     * setupActionBar and updateNewVersionHint.
     */
    public static final boolean isQDevice = StringUtils.isAndroid10OrAbove();

    /**
     * Still image over the video holder; delayHideView hides it, and showPairedAnimation later
     * reuses it to show the paired picture.
     */
    public ImageView backgroundImage;

    /**
     * Plays the pairing clip; onResume starts it again and onDestroy suspends it.
     */
    public VideoView videoView;

    // firmware device info
    public String bandVersion;

    /**
     * Version name of the server package, set only by onFirmwareInfoReceived; the download and
     * finish reports carry it and it stays null until message 15 arrives after message 13.
     */
    public String firmwareVersionName;

    /**
     * Set by message 13; the upgrade dialog, mobile data dialog and download all return early
     * while it is null, so message 13 must come before those steps.
     */
    public ServerVersionInfo firmwareInfo;

    /**
     * Time in epoch milliseconds of the last check request that isRapidRepeatClick accepted; 0
     * until the first one.
     */
    public long lastClickTime;

    /**
     * Made INVISIBLE on the app-market path and shown again by message 2 through
     * showActionButtons.
     */
    public Button disconnectButton;

    public Button calibrationButton;

    /**
     * Filled from onCreateView when the version is already known, otherwise later by message 0.
     */
    public TextView bandVersionView;

    /**
     * flag to record whether the disconnect dialog is showing
     */
    public boolean isDisconnectDialogShowing = false;

    /**
     * A new instance is created for each check; every check result (no version, failure or upgrade
     * offer) dismisses it.
     */
    public LoadingDialog versionCheckDialog;

    public FirmwareNewVersionDialog upgradeDialog;

    /**
     * Guarded by isDisconnectDialogShowing so at most one confirm dialog is opened through
     * processDisconnectEvent.
     */
    public DisconnectDialog disconnectConfirmDialog;

    // mobile data state
    public MobileDataDialog mobileDataDialog;

    // download related
    public DownloadDialog downloadDialog;

    public DownloadHandler downloadManager;

    // install related
    public UpgradeDialog installDialog;

    /**
     * Created in initManagers; every use is null-checked, and a null manager makes
     * checkFirmwareVersion return without a dialog.
     */
    public VersionCheckHandler versionCheckManager;

    // to upgrade product firmware
    public UpgradeHandler upgradeManager;

    /**
     * True only when both StringUtils checks pass in onCreateView; it hides both buttons and
     * replaces the automatic version check with the delayed launch of message 1.
     */
    public boolean shouldStartAppMarket;

    // main thread handler for firmware and UI messages
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Progress codes 22 and 32 arrive repeatedly during download and install, so they skip
            // the debug log.
            if (!isProgressMessage(msg.what)) {
                LogUtil.debug(TAG, () -> "handleMessage, msgId = " + msg.what);
            }
            // Each message goes to all four dispatchers in this order and only one acts on it, so
            // the other three log their default-case warning for the same message.
            handleCommonMessage(msg);
            handleVersionCheckMessage(msg);
            handleDownloadMessage(msg);
            handleUpgradeMessage(msg);
        }
    };

    /**
     * Registered with VrDeviceManager in onCreateView and cleared in onDestroy. A non-empty
     * version is stored and posted as message 0, so refreshBandVersionUi runs on the main looper.
     * Calibration support is updated even when the version is empty.
     */
    public final VersionCallback bandVersionCallback = new VersionCallback() {
        @Override
        public void onVersion(String version) {
            LogUtil.info(TAG, () -> "mGetBondVersionCallback onResponse, bandVersion = " + version);
            if (!TextUtils.isEmpty(version)) {
                bandVersion = version;
                handler.sendMessage(handler.obtainMessage(0, version));
            }
            CalibrationSupportManager.getInstance().updateSupport(version);
        }
    };

    public ViewTreeObserver disconnectButtonObserver;

    public ViewTreeObserver calibrationButtonObserver;

    /**
     * On every draw, it copies the smaller of the two button text sizes onto the other button so
     * both match. For example, 42 px and 36 px set the disconnect button to 36 px. Equal sizes
     * take the else branch and reassign the same value.
     */
    public final ViewTreeObserver.OnDrawListener textSizeSyncListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            if (null != disconnectButton && null != calibrationButton) {
                float disconnectButtonTextSize = disconnectButton.getTextSize();
                float calibrationButtonTextSize = calibrationButton.getTextSize();
                if (disconnectButtonTextSize < calibrationButtonTextSize) {
                    calibrationButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, disconnectButtonTextSize);
                } else {
                    disconnectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, calibrationButtonTextSize);
                }
            }
        }
    };

    /**
     * Runs before onCreateView, so the action bar setup and the three managers exist before
     * checkVersionAutomatically reads versionCheckManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");

        // set actionBar
        setupActionBar();

        // init manager
        initManagers();

        ReportManager.getInstance().reportStatusDuration(this.activity, 0);
        ReportManager.getInstance().reportTypedDuration(this.activity, 0);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Relies on the menu already holding action_settings_item_cable; findItem returns null
        // otherwise and setVisible would throw.
        MenuItem upgradeItem = menu.findItem(R.id.action_settings_item_cable);
        upgradeItem.setVisible(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning no view here also skips the listener registration, the button setup and the
        // automatic version check below.
        if (inflater == null || container == null) {
            return null;
        }

        LogUtil.info(TAG, () -> "enter onCreateView");
        shouldStartAppMarket = StringUtils.isAppMarketInstalled(activity) && StringUtils.isVrStartNeeded(activity);
        View rootView = inflater.inflate(R.layout.activity_main_ui_pairing_success, container, false);

        initVideoViews(rootView);

        // register the band version listener
        VrDeviceManager.getInstance().setPairSuccessListener(bandVersionCallback);

        // configure disconnect button
        disconnectButton = (Button) rootView.findViewById(R.id.button_pair_disconnect);
        // Hide the option of disconnecting the Bluetooth if the VR app is
        // available.
        disconnectButton.setVisibility(shouldStartAppMarket ? View.INVISIBLE : View.VISIBLE);
        disconnectButton.setOnClickListener(this);

        // configure calibration button
        calibrationButton = (Button) rootView.findViewById(R.id.button_pair_calibration);
        // Same rule as the disconnect button: the calibration entry is hidden while the app-market
        // launch is pending.
        calibrationButton.setVisibility(shouldStartAppMarket ? View.INVISIBLE : View.VISIBLE);
        calibrationButton.setOnClickListener(this);

        disconnectButtonObserver = disconnectButton.getViewTreeObserver();
        calibrationButtonObserver = calibrationButton.getViewTreeObserver();

        // One listener is added to both observers so a draw of either button resynchronizes the
        // text sizes.
        if (null != disconnectButtonObserver) {
            disconnectButtonObserver.addOnDrawListener(textSizeSyncListener);
        }
        if (null != calibrationButtonObserver) {
            calibrationButtonObserver.addOnDrawListener(textSizeSyncListener);
        }

        if (actionBar != null) {
            // The action bar's right button is routed through onClick as well.
            actionBar.setRightButtonClickListener(this);
        }

        // set band version
        bandVersionView = (TextView) rootView.findViewById(R.id.pair_success_device_version);

        // set the current device name
        String deviceIdentify = VrDeviceManager.getInstance().getNormalizedDeviceName();
        LogUtil.warn(TAG, () -> "onCreateView, deviceIdentify = " + deviceIdentify);

        TextView deviceNameView = (TextView) rootView.findViewById(R.id.pair_success_device_name);
        // Locale.ROOT keeps the formatted text independent of the device locale's formatting
        // rules.
        deviceNameView.setText(String.format(Locale.ROOT,
                getString(R.string.pairingsuccessactivity_detail), deviceIdentify));

        // The version known now; bandVersionCallback updates it. startFirmwareUpgrade reports it.
        bandVersion = VrDeviceManager.getInstance().getBandVersion();
        // When no version is known yet, the label stays unfilled until bandVersionCallback posts
        // message 0.
        if (!TextUtils.isEmpty(bandVersion)) {
            bandVersionView.setText(String.format(Locale.ROOT,
                    getString(R.string.pairingsuccessactivity_band_version), bandVersion));

            updateNewVersionHint();
        }

        // update calibration support for the band version
        CalibrationSupportManager.getInstance().updateSupport(bandVersion);

        // start the VR app, or check version automatically
        if (shouldStartAppMarket) {
            // Message 1 reaches startVrAppMarket after 2000 ms; clearing the flag means the next
            // creation takes the auto-check path instead.
            handler.sendMessageDelayed(handler.obtainMessage(1), 2000);
            StringUtils.setVrStartNeeded(activity, false);
        } else {
            checkVersionAutomatically();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
        if (videoView != null) {
            // Suspend releases the player behind the view; onResume restarts it if the fragment
            // comes back.
            videoView.suspend();
        }

        // release dialog resource
        releaseDialogs();

        // Cleared before pending messages are removed so the callback can no longer post message 0
        // into a handler that is being emptied.
        VrDeviceManager.getInstance().setPairSuccessListener(null);
        // A null token removes every queued message and runnable, including delayed messages 1, 2
        // and 10 and the runnable from showPairedAnimation.
        handler.removeCallbacksAndMessages(null);

        releaseFirmwareListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * It returns early when the manager says it is not ready. Otherwise it posts message 10 after
     * 500 ms, which runs the same checkFirmwareVersion path as a user click, and it also starts a
     * direct check. If that direct check is still running when message 10 arrives,
     * checkFirmwareVersion skips it. With a null manager, message 10 is still posted and
     * checkFirmwareVersion stops at its null check.
     */
    public final void checkVersionAutomatically() {
        if (versionCheckManager != null && !versionCheckManager.isReady(activity)) {
            LogUtil.info(TAG, () -> "not allow to auto-check version, skip");
            return;
        }
        handler.sendEmptyMessageDelayed(10, 500);
        if (versionCheckManager != null) {
            versionCheckManager.check(activity);
        }
    }

    /**
     * Chooses one of four icons from two inputs: whether a newer version should be hinted and
     * whether the device is Android 10 or above. The isAdded guard avoids touching the action bar
     * while the fragment is detached.
     */
    public final void updateNewVersionHint() {
        boolean hasNewVersion = VersionCheckUtil.shouldShowNewVersionTip(activity);
        LogUtil.info(TAG, () -> "checkNewVersionHint, new version exist = " + hasNewVersion);

        if (actionBar != null && isAdded()) {
            final int resId;
            if (hasNewVersion) {
                resId = isQDevice ? R.drawable.icon_firmware_has_update_for_q
                        : R.drawable.icon_firmware_has_update_for_p;
            } else {
                resId = isQDevice ? R.drawable.ic_icon_download_firmware_for_q
                        : R.drawable.icon_download_firmware_for_p;
            }
            actionBar.setRightButtonImage(resId);
        }
    }

    /**
     * The upgrade item starts the firmware check and returns true. The about item opens
     * SettingAboutActivity and falls through to return true. Any other item goes to
     * onContextItemSelected and returns false so other handlers can take it.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_settings_item_cable:
                LogUtil.infoMessage(TAG, "onOptionsItemSelected, user click to action_settings_item_cable.");
                processUpgradeClick();
                return true;
            case R.id.action_settings_item_about:
                LogUtil.infoMessage(TAG, "onOptionsItemSelected, user click to retry action_settings_item_about.");
                Intent intent = new Intent(activity, SettingAboutActivity.class);
                StringUtils.startActivitySafely(activity, intent, false);
                break;
            default:
                LogUtil.infoMessage(TAG, "onOptionsItemSelected, switch default case, abnormal but not warning.");
                onContextItemSelected(item);
                return false;
        }
        return true;
    }

    /**
     * A manual click goes through the same guards as the automatic check, including the one-second
     * repeat filter.
     */
    public final void processUpgradeClick() {
        LogUtil.info(TAG, () -> "user click upgrade button");
        checkFirmwareVersion();
    }

    /**
     * Codes 11, 14 and 16 all end in showVersionCheckFailure. Message 13 must come first, because
     * onFirmwareInfoReceived drops its data and startFirmwareUpgrade returns while firmwareInfo is
     * null. A payload of the wrong type is silently ignored.
     */
    public final void handleVersionCheckMessage(Message msg) {
        switch (msg.what) {
            case 10:
                checkFirmwareVersion();
                break;
            case 12:
                onNoNewVersion();
                break;
            case 11:
                showVersionCheckFailure();
                break;
            case 13:
                if (msg.obj instanceof ServerVersionInfo) {
                    storeFirmwareInfo((ServerVersionInfo) msg.obj);
                }
                break;
            case 17:
                if (msg.obj instanceof String) {
                    startFirmwareUpgrade((String) msg.obj);
                }
                break;
            case 15:
                if (msg.obj instanceof OtaFileInfo) {
                    onFirmwareInfoReceived((OtaFileInfo) msg.obj);
                }
                break;
            case 14:
                handleVersionCheckFailedMsg();
                break;
            case 16:
                handleVersionCheckError();
                break;
            default:
                LogUtil.warn(TAG, () -> "handleFirmwareVersionCheckMsg, switch not firmware case");
                break;
        }

    }

    public final void handleVersionCheckError() {
        showVersionCheckFailure();
    }

    public final void handleVersionCheckFailedMsg() {
        showVersionCheckFailure();
    }

    /**
     * Merges the package details into the stored server info; they are discarded if message 13 has
     * not arrived yet.
     */
    public final void onFirmwareInfoReceived(OtaFileInfo info) {
        if (firmwareInfo != null && info != null) {
            firmwareInfo.setFirmwareInfo(info);
            firmwareVersionName = info.getVersionName();
        }
    }

    public final void onNoNewVersion() {
        // dismiss loading dialog when no new version found
        if (versionCheckDialog != null) {
            versionCheckDialog.dismissDialog();
        }
        if (activity != null) {
            Toast.makeText(activity, R.string.loadingdialog_no_new_version, Toast.LENGTH_SHORT).show();
        }

        updateNewVersionHint();
        // Unlike showVersionCheckFailure, this report is sent even when activity is null.
        ReportManager.getInstance().reportCableStatus(activity, 0);
    }

    /**
     * Shares the dismiss, toast and icon refresh steps with onNoNewVersion, but reports status 1
     * only when an activity is attached.
     */
    public final void showVersionCheckFailure() {
        // dismiss loading dialog when version check failed
        if (versionCheckDialog != null) {
            versionCheckDialog.dismissDialog();
        }
        if (activity != null) {
            Toast.makeText(activity, R.string.firmware_version_check_fail, Toast.LENGTH_SHORT).show();
        }

        updateNewVersionHint();
        if (activity != null) {
            ReportManager.getInstance().reportCableStatus(activity, 1);
        }
    }

    /**
     * The guards run in this order: activity, repeat click, network, manager, already running.
     * isRapidRepeatClick records the timestamp before the network test, so a request refused for
     * lack of network still starts the one-second window. Results come back as messages 11–17 on
     * handler, and cancelling the loading dialog stops the manager.
     */
    public final void checkFirmwareVersion() {
        if (activity == null) {
            LogUtil.warn(TAG, () -> "mActivity is null");
            return;
        }

        // filter re-clicking within short time
        if (isRapidRepeatClick()) {
            LogUtil.info(TAG, () -> "re-click in short time, ignore");
            return;
        }

        // check network firstly
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            LogUtil.info(TAG, () -> "no network, skip check");
            Toast.makeText(activity, activity.getString(R.string.no_network_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        // check manager
        if (versionCheckManager == null) {
            LogUtil.warn(TAG, () -> "check manager is null");
            return;
        }

        // if checking, return
        if (versionCheckManager.isRunning())  {
            LogUtil.info(TAG, () -> "during check, skip");
            return;
        }

        // begin to check
        GrsManager.getInstance().init(activity);
        versionCheckManager.checkWithHandler(activity, handler);

        versionCheckDialog = new LoadingDialog(activity);
        versionCheckDialog.setListener(new LoadingDialog.CancelListener() {
            @Override
            public void onStopChecking() {
                versionCheckManager.stop();
            }
        });
        versionCheckDialog.showDialog();

        ReportManager.getInstance().setOperationType(40);
    }

    public final void storeFirmwareInfo(ServerVersionInfo info) {
        firmwareInfo = info;
    }

    // firmware upgrade related
    public final void startFirmwareUpgrade(String changeLog) {
        // dismiss dialog firstly
        if (versionCheckDialog != null) {
            // The loading dialog is dismissed even when the method then returns without offering
            // an upgrade.
            versionCheckDialog.dismissDialog();
        }

        // start firmware upgrade
        if (firmwareInfo == null || activity == null || handler == null) {
            // Needs the server info from message 13; the change log from message 17 is otherwise
            // dropped.
            return;
        }

        updateNewVersionHint();
        firmwareInfo.setChangeLogFeature(changeLog);

        // show dialog
        upgradeDialog = new FirmwareNewVersionDialog(activity, handler);
        // The dialog receives handler so its own actions can post further messages into this
        // fragment.
        upgradeDialog.showDialog(firmwareInfo);

        ReportManager.getInstance().reportCableStatus(activity, 0);
        // bandVersion holds the value read in onCreateView or the latest one from
        // bandVersionCallback.
        ReportManager.getInstance().reportCableVersionChange(activity, bandVersion, firmwareVersionName);
    }

    /**
     * Covers codes 20–25; progress and failure read their value from arg1, and completion needs a
     * ServerVersionInfo payload.
     */
    public final void handleDownloadMessage(Message msg) {
        switch (msg.what) {
            case 25:
                showMobileDataDialog();
                break;
            case 20:
                startDownload();
                break;
            case 23:
                if (msg.obj instanceof ServerVersionInfo) {
                    onDownloadComplete((ServerVersionInfo) msg.obj);
                }
                break;
            case 22:
                onDownloadProgress(msg.arg1);
                break;
            case 21:
                onDownloadFailed(msg.arg1);
                break;
            default:
                LogUtil.warn(TAG, () -> "handleFirmwareDownloadMsg, switch not download case");
                break;
        }
    }

    /**
     * Any open download dialog is closed first so the two dialogs never overlap. Confirming posts
     * message 20, which runs startDownload; declining only logs and ends the flow.
     */
    public final void showMobileDataDialog() {
        // close download dialog before showing the confirm dialog
        if (downloadDialog != null) {
            downloadDialog.closeDialog();
        }

        if (activity == null || firmwareInfo == null) {
            return;
        }

        LogUtil.info(TAG, () -> "show mobile data dialog");

        mobileDataDialog = new MobileDataDialog(activity);
        mobileDataDialog.setListener(new MobileDataDialog.MobileDataListener() {
            @Override
            public void onUpdateConfirmed() {
                LogUtil.info(TAG, () -> "user confirm download by mobile data");
                handler.sendMessage(handler.obtainMessage(20));
            }

            @Override
            public void onUpdateDeclined() {
                LogUtil.info(TAG, () -> "user cancel download by mobile data");
            }
        });

        mobileDataDialog.showDialog(firmwareInfo);
    }

    /**
     * A fresh download dialog is created for each start; the manager reports progress, failure and
     * completion back through handler as messages 22, 21 and 23.
     */
    public final void startDownload() {
        if (activity == null || handler == null || firmwareInfo == null) {
            return;
        }

        downloadDialog = new DownloadDialog(activity);
        downloadDialog.showDialog(firmwareInfo);

        if (downloadManager != null) {
            downloadManager.start(activity, handler, firmwareInfo);
        }

        ReportManager.getInstance().setOperationType(41);
    }

    /**
     * The package is passed on as message 30 instead of calling beginUpgrade directly, so it goes
     * through handleUpgradeMessage and its type check.
     */
    public final void onDownloadComplete(ServerVersionInfo info) {
        if (downloadDialog != null) {
            downloadDialog.closeDialog();
        }

        ReportManager.getInstance().reportCableDownload(activity, 0, firmwareVersionName);

        // hand the downloaded package over to the upgrade
        handler.sendMessage(handler.obtainMessage(30, info));
    }

    public final void onDownloadProgress(int progress) {
        if (downloadDialog != null) {
            downloadDialog.updateProgress(progress);
        }
    }

    /**
     * The error code is only logged; the user sees one generic failure toast.
     */
    public final void onDownloadFailed(int errorCode) {
        LogUtil.warn(TAG, () -> "handleDownloadFail, fail reason = " + errorCode);
        if (activity != null) {
            Toast.makeText(activity, R.string.downloadfailed, Toast.LENGTH_SHORT).show();
        }

        if (downloadDialog != null) {
            downloadDialog.closeDialog();
        }

        ReportManager.getInstance().reportCableDownload(activity, 1, firmwareVersionName);
    }

    /**
     * Covers codes 30–33; install progress and failure read their value from arg1.
     */
    public final void handleUpgradeMessage(Message msg) {
        switch (msg.what) {
            case 30:
                if (msg.obj instanceof ServerVersionInfo) {
                    beginUpgrade((ServerVersionInfo) msg.obj);
                }
                break;
            case 31:
                onInstallFailed(msg.arg1);
                break;
            case 32:
                onUpgradeProgress(msg.arg1);
                break;
            case 33:
                onInstallSuccess();
                break;
            default:
                LogUtil.warn(TAG, () -> "handleFirmwareUpgradeMsg, switch not upgrade case");
                break;
        }
    }

    /**
     * Picks the launch target by the installed version code of the VR service package: at or above
     * the fixed threshold it opens that package's activity, below it the VR market's main
     * activity. If the start succeeds, message 2 shows the hidden buttons after 500 ms; otherwise
     * it shows them at once.
     */
    public final void startVrAppMarket() {
        // Start the VR app and show the buttons again afterwards.
        LogUtil.info(TAG, () -> "start vr appmarket");
        Intent intent = new Intent();
        long huaweiVrversionCode = StringUtils.getPackageVersionCode(activity, "com.huawei.vrservice");
        if (huaweiVrversionCode >= 110001304L) {
            ComponentName component = new ComponentName("com.huawei.vrservice",
                    "com.huawei.vrinstaller.activity.GlassesDegreeAdjustmentActivity");
            intent.setComponent(component);
        } else {
            ComponentName component = new ComponentName("com.huawei.appmarket.vr",
                    "com.huawei.hwmarket.vr.MainActivity");
            intent.setComponent(component);
        }
        if (StringUtils.startActivitySafely(activity, intent, true)) {
            handler.sendMessageDelayed(handler.obtainMessage(2), 500L);
        } else {
            handler.sendMessage(handler.obtainMessage(2));
        }
    }

    /**
     * Reached only through message 30. It opens a new install dialog, and the manager reports back
     * as messages 31–33.
     */
    public final void beginUpgrade(ServerVersionInfo info) {
        if (activity == null || handler == null || info == null) {
            return;
        }

        installDialog = new UpgradeDialog(activity);
        installDialog.showDialog();

        if (upgradeManager != null) {
            upgradeManager.start(activity, handler, info);
        }

        ReportManager.getInstance().setOperationType(42);
    }

    public final void onUpgradeProgress(int progress) {
        if (installDialog != null) {
            installDialog.updateProgress(progress);
        }
    }

    public final void onInstallSuccess() {
        if (activity != null) {
            Toast.makeText(activity, R.string.installingsuccess, Toast.LENGTH_SHORT).show();
        }

        if (installDialog != null) {
            installDialog.dismissDialog();
        }

        ReportManager.getInstance().reportCableFinish(activity, 0, firmwareVersionName);
    }

    public final void onInstallFailed(int errorCode) {
        if (activity != null) {
            // Error code 109002 selects the low-battery text; every other code gets the generic
            // install failure text.
            Toast.makeText(activity, errorCode == 109002
                            ? R.string.installingfailedLowBattery : R.string.installingfailed, Toast.LENGTH_SHORT)
                    .show();
        }

        if (installDialog != null) {
            installDialog.dismissDialog();
        }
        ReportManager.getInstance().reportCableFinish(activity, 1, firmwareVersionName);
    }

    /**
     * Called from onDestroy; it sends a final download report and a final finish report with
     * status 2 and the current version name, which may still be null.
     */
    public final void releaseFirmwareListeners() {
        ReportManager.getInstance().reportCableDownload(activity, 2, firmwareVersionName);
        ReportManager.getInstance().reportCableFinish(activity, 2, firmwareVersionName);
    }

    /**
     * Dismisses each dialog that was ever created; the disconnect flag is reset here too so it
     * cannot stay set past the dialog.
     */
    public final void releaseDialogs() {
        if (versionCheckDialog != null) {
            versionCheckDialog.dismissDialog();
        }

        if (upgradeDialog != null) {
            upgradeDialog.dismissDialog();
        }

        if (disconnectConfirmDialog != null) {
            disconnectConfirmDialog.dismissDialog();
            isDisconnectDialogShowing = false;
        }

        if (mobileDataDialog != null) {
            mobileDataDialog.dismissDialog();
        }

        if (downloadDialog != null) {
            downloadDialog.closeDialog();
        }

        if (installDialog != null) {
            installDialog.dismissDialog();
        }
    }

    /**
     * Called from onCreate. When actionBar is null, setHasOptionsMenu is skipped as well, so the
     * options menu callbacks are not enabled.
     */
    public final void setupActionBar() {
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "PairingSuccessFragment, mActionBar is null");
            return;
        }
        actionBar.setActionBarVisibility(View.VISIBLE);
        actionBar.setTitle(R.string.appname);
        actionBar.setLeftButtonVisibility(View.GONE);
        actionBar.setBlankAreaVisibility(View.GONE);
        actionBar.setRightButtonImage(isQDevice
                ? R.drawable.ic_icon_download_firmware_for_q
                : R.drawable.icon_download_firmware_for_p);
        setHasOptionsMenu(true);
    }

    public final void initVideoViews(View rootView) {
        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        // Putting the VideoView's surface on top keeps the clip visible above the rest of the
        // window.
        videoView.setZOrderOnTop(true);

        // size the video holder to half of the screen, pair animation at the top
        FrameLayout videoLayout = (FrameLayout) rootView.findViewById(R.id.image_pair_success_background_holder);
        StringUtils.setViewHalfOfScreen(activity, videoLayout);
        StringUtils.startVideo(activity, videoView, R.raw.pair_successed, false);

        backgroundImage = (ImageView) rootView.findViewById(R.id.image_pair_success_background);
        backgroundImage.setImageResource(R.drawable.pair_successed_first);
        // Hiding is scheduled on handler, so it uses the same queue that onDestroy clears.
        StringUtils.delayHideView(handler, activity, backgroundImage);

        // register listener
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // When the clip ends, control passes to showPairedAnimation.
                showPairedAnimation();
            }
        });

        // use fake bold text below Android 10
        TextView descriptionView = (TextView) rootView.findViewById(R.id.pair_success_description);
        // Only devices below Android 10 get the fake bold paint on the description text.
        if (!StringUtils.isAndroid10OrAbove()) {
            descriptionView.getPaint().setFakeBoldText(true);
        }
    }

    /**
     * Each factory call takes a fixed name string; all three managers are replaced on every
     * onCreate.
     */
    public final void initManagers() {
        versionCheckManager = HandlerFactory.createVersionCheckHandler("ValroViaVersionCheckManager");
        downloadManager = HandlerFactory.createDownloadHandler("ValroViaDownloadManager");
        upgradeManager = HandlerFactory.createUpgradeHandler("ValroViaUpgradeManager");
    }

    /**
     * Only accepted calls update lastClickTime, so the one-second window counts from the last
     * accepted click. For example, with lastClickTime 10000, a call at 10600 gives 600 and is
     * rejected, while a call at 11200 gives 1200 and is accepted. A zero or negative difference is
     * accepted.
     */
    public final boolean isRapidRepeatClick() {
        long currentTimeMillis = System.currentTimeMillis();
        long costTime = currentTimeMillis - lastClickTime;
        if ((costTime > 0) && (costTime < 1000L)) {
            return true;
        }
        lastClickTime = currentTimeMillis;
        return false;
    }

    /**
     * The flag blocks a second dialog until confirm, cancel or releaseDialogs clears it.
     */
    public final void processDisconnectEvent() {
        LogUtil.info(TAG, () -> "enter processDisconnectEvent, user click disconnect button");
        if (activity == null) {
            LogUtil.warn(TAG, () -> "mActivity is null");
            return;
        }

        LogUtil.info(TAG, () -> describeDisconnectState());
        if (isDisconnectDialogShowing)
            return;

        isDisconnectDialogShowing = true;

        disconnectConfirmDialog = new DisconnectDialog(activity);
        disconnectConfirmDialog.setCallback(new DisconnectDialog.DisconnectCallback() {
            @Override
            public void onConfirm() {
                LogUtil.info(TAG, () -> "disconnectVRConfirmDialog, user click to confirm disconnect");
                isDisconnectDialogShowing = false;
                // The device is disconnected before the jump to the launcher page.
                VrDeviceManager.getInstance().disconnectVrDevice();

                // jump over to launcher
                if (activity != null) {
                    PageJumper.getInstance().jumpToLauncherPage(activity);
                }
            }

            @Override
            public void onCancel() {
                LogUtil.info(TAG, () -> "disconnectVRConfirmDialog, user click to cancel disconnect");
                isDisconnectDialogShowing = false;
            }
        });
        disconnectConfirmDialog.showDialog();
    }

    private String describeDisconnectState() {
        return "mIsDisconnectDialogExist = " + isDisconnectDialogShowing;
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            LogUtil.warn(TAG, () -> "onClick, view is null");
            return;
        }
        // Only the two pairing buttons have handlers; any other view id is logged.
        switch (view.getId()) {
            case R.id.button_pair_disconnect:
                processDisconnectEvent();
                break;

            case R.id.button_pair_calibration:
                processCalibrationClick();
                break;

            default:
                LogUtil.warn(TAG, () -> "onClick, switch default case");
                break;
        }
    }

    /**
     * Hides the action bar's right button before opening the calibration page.
     */
    public final void processCalibrationClick() {
        LogUtil.info(TAG, () -> "enter processCalibrationEvent, user click calibration button");

        if (actionBar != null) {
            actionBar.setRightButtonVisibility(View.GONE);
        }
        if (activity != null) {
            PageJumper.getInstance().jumpToCalibrationPage(activity);
        }
    }

    /**
     * These are the two codes that arrive repeatedly: download progress 22 and install progress
     * 32.
     */
    public final boolean isProgressMessage(int msgId) {
        return msgId == 22 || msgId == 32;
    }

    /**
     * The paired image is first set as the video background, then after 200 ms the video is
     * removed and the same image is shown in backgroundImage. The runnable is posted on handler,
     * so onDestroy cancels it.
     */
    public final void showPairedAnimation() {
        videoView.setBackgroundResource(R.drawable.img_paired);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.setVisibility(View.GONE);
                backgroundImage.setVisibility(View.VISIBLE);
                backgroundImage.setImageResource(R.drawable.img_paired);
            }
        }, 200);
    }

    /**
     * Reached through message 2 after the app-market launch.
     */
    public final void showActionButtons() {
        if (disconnectButton != null)
            disconnectButton.setVisibility(View.VISIBLE);

        if (calibrationButton != null)
            calibrationButton.setVisibility(View.VISIBLE);
    }

    /**
     * The label and icon update only while an activity is attached; an empty version is logged and
     * ignored.
     */
    public final void refreshBandVersionUi(String version) {
        LogUtil.info(TAG, () -> "enter handleRefreshUi");
        if (TextUtils.isEmpty(version)) {
            LogUtil.warn(TAG, () -> "bandVersion is empty");
            return;
        }

        if (activity != null) {
            bandVersionView.setText(String.format(Locale.ROOT,
                    activity.getString(R.string.pairingsuccessactivity_band_version), version));

            // check whether need to display new version hint
            updateNewVersionHint();
        }
    }

    /**
     * Handles the three non-firmware codes: 0 refreshes the version label, 1 launches the app
     * market and 2 shows the buttons.
     */
    public final void handleCommonMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (msg.obj instanceof String) {
                    refreshBandVersionUi((String) msg.obj);
                }
                break;

            case 1:
                startVrAppMarket();
                break;

            case 2:
                showActionButtons();
                break;

            default:
                LogUtil.warn(TAG, () -> "handleCommonMsg, switch not common case");
                break;
        }
    }
}
