/*
 * Hosts the launch screen that starts a Bluetooth device search. A scan or retry button calls
 * startSearchBluetoothDevice, which scans at once when the switch is on, asks the device manager
 * to enable Bluetooth, or on Android 10 and above first asks the user in a dialog. Switch-state
 * changes arrive on the binder callback, which posts messages to a main-looper handler; the
 * handler routes them through the static handle* helpers to instance methods, so toasts and scans
 * run on the UI thread. startScanDevices checks location permission, location service and switch
 * state, in that order, before calling the scan callback's onStart. The flags
 * isPreviousScanTimeout and autoStartScan are read in onCreateView, so their setters must be
 * called before the view is created.
 */
package com.huawei.norvovel.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.vr.BtSwitchStateListener;
import app.vr.VrDeviceManager;
import app.device.callback.StartStopCallback;
import report.ReportManager;
import app.util.LogUtil;
import app.util.PermissionGuideSettingDialog;
import app.util.StringUtils;

import com.huawei.norvovel.R;

import java.util.Locale;

/**
 * 主界面Fragment
 */

@SuppressLint("ValidFragment")
public class LauncherFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = LogUtil.buildTag("LauncherFragment");

    /**
     * Handler message code posted by the switch callback when the switch reports on during a
     * search; its arg1 carries SWITCH_ON.
     */
    private static final int MSG_HAND_BLUETOOTH_ENABLED = 106;

    /**
     * Handler message code posted while the switch is turning on during a search; it only leads to
     * a toast.
     */
    private static final int MSG_HAND_BLUETOOTH_OPENING = 107;

    /**
     * Handler message code used by postActionMessage; arg1 carries one of START_SCAN, EXIT_APP or
     * SHOW_PERMISSION_DIALOG.
     */
    private static final int MESSAGE_DELAY_HINT_ISSC_BLUETOOTH = 200;

    /**
     * Switch state values compared against getBluetoothSwitchState and onSwitchStateChanged; only
     * SWITCH_ON and SWITCH_TURNING_ON lead to handler messages, and only while a search is active.
     */
    private static final int SWITCH_OFF = 1;

    private static final int SWITCH_TURNING_OFF = 2;

    private static final int SWITCH_ON = 3;

    private static final int SWITCH_TURNING_ON = 4;

    /**
     * Action codes dispatched by handleActionCode; a code matching none of them is ignored.
     */
    private static final int START_SCAN = 0;

    private static final int EXIT_APP = 1;

    private static final int SHOW_PERMISSION_DIALOG = 2;

    /**
     * Request code sent with the coarse location permission request.
     */
    private static final int LOCATION_REQUEST_CODE = 2;

    public VideoView videoView;

    /**
     * Set true when a search starts and cleared when the switch reports turning off; while it is
     * false the switch-on and turning-on callbacks post nothing, so a switch change with no search
     * in progress never starts a scan.
     */
    public boolean isSearching = false;

    public StartStopCallback scanCallback;

    /**
     * Selects the retry layout (failed-pair video, retry button, failure texts) instead of the
     * first-pair layout; read only during view creation and reset in onDestroy.
     */
    public boolean isPreviousScanTimeout = false;

    /**
     * When true, onCreateView starts the search without a click, and startScanDevices records
     * operation type 20 instead of 10; reset in onDestroy.
     */
    public boolean autoStartScan = false;

    /**
     * Bound to the main looper so that binder callbacks, which can arrive on another thread, touch
     * views and show toasts only on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int messageWhat = msg.what;
            LogUtil.info(TAG, () -> "handleMessage, messageWhat = " + messageWhat);

            switch (messageWhat) {
                case MESSAGE_DELAY_HINT_ISSC_BLUETOOTH:
                    handleActionMessage(LauncherFragment.this, msg.arg1);
                    break;
                case MSG_HAND_BLUETOOTH_OPENING:
                    handleBluetoothOpeningMessage(LauncherFragment.this);
                    break;
                case MSG_HAND_BLUETOOTH_ENABLED:
                    // Only the switch-on value leads to a scan; any other arg1 on this message is
                    // dropped.
                    if (msg.arg1 == SWITCH_ON) {
                        handleSwitchOnMessage(LauncherFragment.this);
                    }
                    break;
                default:
                    LogUtil.warn(TAG, () -> "handleMessage, switch default case");
                    break;
            }
        }
    };

    /**
     * Receives switch-state changes once it is passed to enableBluetoothSwitch; it runs off the UI
     * thread, so it only sets the flag or posts messages.
     */
    public BtSwitchStateListener.Stub bluetoothSwitchCallback
            = new BtSwitchStateListener.Stub() {
        @Override
        public void onSwitchStateChanged(int switchState) {
            LogUtil.info(TAG, () -> "mBluetoothSwitchStateAidlCallback onBTSwitchStateCallBack, switchState = "
                    + switchState);
            switch (switchState) {
                case SWITCH_ON:
                    LogUtil.info(TAG, () -> "STATE_ON");
                    if (isSearching) {
                        handler.sendMessage(
                                handler.obtainMessage
                                        (MSG_HAND_BLUETOOTH_ENABLED, SWITCH_ON, -1));
                    }
                    break;
                case SWITCH_TURNING_ON:
                    LogUtil.info(TAG, () -> "STATE_TURNING_ON");
                    if (isSearching) {
                        handler.sendMessage(
                                handler.obtainMessage
                                        (MSG_HAND_BLUETOOTH_OPENING));
                    }
                    break;
                case SWITCH_OFF:
                    LogUtil.info(TAG, () -> "STATE_OFF");
                    break;
                case SWITCH_TURNING_OFF:
                    LogUtil.info(TAG, () -> "STATE_TURNING_OFF");
                    // Turning off ends the search, so a later switch-on does not restart scanning
                    // unless the user searches again.
                    isSearching = false;
                    break;
                default:
                    LogUtil.warn(TAG, () -> "onBTSwitchStateCallBack, switch default case");
                    break;
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A caller whose uid fails the permission check gets false before any callback method
            // is dispatched; otherwise the stub unmarshals and dispatches as usual.
            if (StringUtils.checkAidlPermission(Binder.getCallingUid()) == -1) {
                LogUtil.error(TAG, () -> "mBluetoothSwitchStateAidlCallback onTransact, check aidl permission fail");
                return false;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    };

    private String buildCreateViewLog() {
        return "enter onCreateView, mIsPreviousScanTimeout = " + isPreviousScanTimeout;
    }

    /**
     * Positive action of the permission guide dialog: opens this app's settings details page.
     */
    private void onJumpToSettingsClick(DialogInterface dialog, int which) {
        jumpToPermissionSettingsPage();
    }

    /**
     * Negative action of the permission guide dialog: dismisses it and finishes the host activity.
     */
    private void onExitClick(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }

        finishActivity();
    }

    /**
     * Checks whether the location service is switched off; only checked on Android 10 or above.
     */
    public final boolean isLocationServiceOff() {
        // Below Android 10 the service is reported as on, so the location check is skipped; a
        // missing activity or LocationManager is also treated as on.
        boolean isAndroidQOrAbove = StringUtils.isAndroid10OrAbove();
        if (!isAndroidQOrAbove) {
            return false;
        }

        if (activity != null) {
            LocationManager locationManager =
                    (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && !locationManager.isLocationEnabled()) {
                return true;
            }
        }
        return false;
    }

    public final void showLocationServiceDialog() {
        if (activity == null) {
            return;
        }
        // Non-cancelable dialog: the positive button opens the system location source settings,
        // the negative one only dismisses, and in both cases the scan must be started again
        // afterwards.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.hint_turn_on_location_service))
                .setPositiveButton(activity.getString(R.string.jump_to_turn_on_location_service),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                final Intent locationSettingIntent =
                                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                StringUtils.startActivitySafely(activity, locationSettingIntent, false);
                            }
                        }).setNegativeButton(activity.getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).setCancelable(false).create();

        // The dialog is built before this check but never shown for a finishing activity; a show
        // after the window token is gone raises BadTokenException, which is caught and only
        // logged.
        if (activity.isFinishing()) {
            LogUtil.warn(TAG, () -> "activity is finishing, cannot create location dialog");
            return;
        }
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            LogUtil.warn(TAG, () -> "create location dialog exception, msg = " + e.getMessage());
        }
    }

    /**
     * 设置蓝牙扫描监听类
     *
     * @param callback 回调
     */
    public void setScanCallback(StartStopCallback callback) {
        // Its onStart is called once startScanDevices passes every check; while it is null a
        // passing scan only records the operation type.
        scanCallback = callback;
    }

    /**
     * 动态申请定位权限
     */
    public final void requestLocationPermission() {
        if (activity != null) {
            // The result is delivered to the activity's onRequestPermissionsResult with request
            // code 2; nothing here retries the scan after a grant.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_REQUEST_CODE);
        }
    }

    /**
     * 自动扫描配置
     *
     * @param state 是否自动扫描
     */
    public void setAutoStartScan(boolean state) {
        this.autoStartScan = state;
    }

    /**
     * 设置上次扫描是否超时
     *
     * @param state 状态
     */
    public void setPreviousScanTimeout(boolean state) {
        this.isPreviousScanTimeout = state;
    }

    public final void showPermissionTipsDialog() {
        LogUtil.debug(TAG, () -> "showPermissionTipsDialog.");

        // Reached through handleActionCode with SHOW_PERMISSION_DIALOG; returns without a dialog
        // when the fragment has no activity.
        if (activity == null) {
            LogUtil.warn(TAG, () -> "mActivity is null.");
            return;
        }

        PermissionGuideSettingDialog permissionGuideDialog =
                new PermissionGuideSettingDialog(activity,
                        1,
                        (dialog, which) -> onJumpToSettingsClick(dialog, which),
                        (dialog, which) -> onExitClick(dialog, which));
        permissionGuideDialog.show();
    }

    /**
     * Marks the search active, then takes one of three paths: a switch already on scans now; below
     * Android 10 the device manager is asked to enable Bluetooth directly; on Android 10 and above
     * the user must first allow it in a dialog. In the last two paths the scan starts later, when
     * the switch callback reports on and the handler calls handleBluetoothSwitchOn.
     */
    public final void startSearchBluetoothDevice() {
        int bluetoothSwitchState = VrDeviceManager.getInstance().getBluetoothSwitchState();
        LogUtil.info(TAG, () -> "enter startSearchBluetoothDevice, bluetoothSwitchState = "
                + bluetoothSwitchState);
        // Set before any enable request so that the switch callbacks it triggers are acted on.
        isSearching = true;

        if (bluetoothSwitchState == SWITCH_ON) {
            startScanDevices();
            return;
        }

        if (!StringUtils.isAndroid10OrAbove()) {
            VrDeviceManager.getInstance()
                    .enableBluetoothSwitch(bluetoothSwitchCallback);
            return;
        }

        // This local activity comes from getActivity and hides the inherited field; with no
        // activity attached nothing is shown and isSearching stays true.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The title resource is a format string filled with the app name; Locale.ROOT keeps
            // the formatting from depending on the device locale.
            String title =
                    String.format(Locale.ROOT, getResources().getString(R.string.bluetooth_permission_title),
                            getResources().getString(R.string.appname));
            // Deny only dismisses and leaves isSearching true; allow dismisses and asks the device
            // manager to enable Bluetooth with the switch callback.
            new AlertDialog.Builder(activity)
                    .setMessage(title)
                    .setCancelable(false)
                    .setNegativeButton(R.string.bluetooth_permission_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                LogUtil.info(TAG, () -> "user deny to turn on bluetooth");
                                dialog.dismiss();
                            }
                        }
                    }).setPositiveButton(R.string.bluetooth_permission_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        LogUtil.info(TAG, () -> "user allow to turn on bluetooth");
                        dialog.dismiss();
                    }
                    VrDeviceManager.getInstance()
                            .enableBluetoothSwitch(bluetoothSwitchCallback);
                }
            }).create().show();
        }
    }

    /**
     * Each failed check triggers its own remedy and returns, so the user must start the scan again
     * afterwards: missing coarse location permission requests it, a location service that is off
     * shows the settings dialog, and Bluetooth that is not on shows a toast.
     */
    public final void startScanDevices() {
        if (!canStartScanDevices()) {
            requestLocationPermission();
            return;
        }

        if (isLocationServiceOff()) {
            showLocationServiceDialog();
            return;
        }

        // The switch is checked again because handleActionCode can call this method directly,
        // without going through startSearchBluetoothDevice.
        if (VrDeviceManager.getInstance().getBluetoothSwitchState()
                != SWITCH_ON && activity != null) {
            LogUtil.info(TAG, () -> "bluetooth not turned on, hint user");
            Toast.makeText(activity, activity.getResources().getString(R.string.hint_turn_on_bluetooth),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (scanCallback != null) {
            scanCallback.onStart();
        }

        // Records 20 for an automatically started scan and 10 for one started by the user.
        ReportManager.getInstance().setOperationType(autoStartScan ? 20 : 10);
    }

    /**
     * True only when the activity exists and coarse location is granted; with no activity it
     * returns false, and the permission request that follows also does nothing.
     */
    public final boolean canStartScanDevices() {
        LogUtil.info(TAG, () -> "enter canStartScanDevices");
        if (activity == null) {
            LogUtil.warn(TAG, () -> "mActivity is null");
            return false;
        }

        int permission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    public final void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Runs on the UI thread through MSG_HAND_BLUETOOTH_OPENING and only tells the user that
     * Bluetooth is opening.
     */
    public final void handleBluetoothOpening() {
        LogUtil.info(TAG, () -> "enter handleBluetoothOpening");
        if (activity == null) {
            LogUtil.warn(TAG, () -> "mActivity is null");
            return;
        }

        Toast.makeText(activity, R.string.bluetooh_opening, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs through MSG_HAND_BLUETOOTH_ENABLED once the switch is on during a search; after the
     * toast it goes through the full startScanDevices checks.
     */
    public final void handleBluetoothSwitchOn() {
        if (activity == null) {
            LogUtil.warn(TAG, () -> "handleBluetoothSwitchOn, mActivity is null");
            return;
        }

        Toast.makeText(activity, R.string.bluetooh_scan, Toast.LENGTH_SHORT).show();

        startScanDevices();
    }

    /**
     * A code that matches none of the three constants does nothing and logs nothing.
     */
    public final void handleActionCode(int actionCode) {
        if (actionCode == START_SCAN) {
            startScanDevices();
        } else if (actionCode == EXIT_APP) {
            finishActivity();
        } else if (actionCode == SHOW_PERMISSION_DIALOG) {
            showPermissionTipsDialog();
        }
    }

    /**
     * 发消息
     *
     * @param actionCode 操作指令
     */
    public void postActionMessage(int actionCode) {
        // Posting instead of calling directly runs the action on the main looper for callers on
        // any thread; arg2 is unused. For example, postActionMessage(1) reaches
        // handleActionCode(1) and finishes the activity.
        handler.sendMessage(handler.obtainMessage
                (MESSAGE_DELAY_HINT_ISSC_BLUETOOTH, actionCode, -1));
    }

    public final void initActionBar() {
        // Called from onCreate, so it depends on BaseFragment having set actionBar by then; when
        // it is null the options menu is not enabled either.
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "LauncherFragment, mActionBar is null");
            return;
        }

        actionBar.setActionBarVisibility(View.VISIBLE);
        actionBar.setTitle(R.string.appname);
        actionBar.setLeftButtonVisibility(View.GONE);
        actionBar.setBlankAreaVisibility(View.GONE);
        setHasOptionsMenu(true);
    }

    /**
     * Both buttons share this fragment as listener, and exactly one is visible, chosen by
     * isPreviousScanTimeout.
     */
    public final void initScanButtons(View view) {
        Button startButton = view.findViewById(R.id.button_scan);
        startButton.setOnClickListener(this);

        Button retryButton = view.findViewById(R.id.button_retry_scan);
        retryButton.setOnClickListener(this);

        if (isPreviousScanTimeout) {
            startButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setText(R.string.txt_retry);
        } else {
            retryButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            startButton.setText(R.string.mainactivity_pair);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Both buttons start the same search; only the log line differs.
        switch (view.getId()) {
            case R.id.button_retry_scan:
                LogUtil.info(TAG, () -> "user click to retry scan");
                startSearchBluetoothDevice();
                break;
            case R.id.button_scan:
                LogUtil.info(TAG, () -> "user click to scan");
                startSearchBluetoothDevice();
                break;
            default:
                LogUtil.warn(TAG, () -> "onClick, switch default case");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");

        initActionBar();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built, so the layout setup and any auto-start are
        // skipped.
        if (inflater == null || container == null) {
            return null;
        }

        LogUtil.info(TAG, () -> buildCreateViewLog());
        View view = inflater.inflate(R.layout.activity_main_ui_launcher,
                container, false);
        initPairViews(view);

        initScanButtons(view);

        // An auto-start here runs the whole search path during view creation, so its dialogs and
        // toasts can appear before the fragment resumes.
        if (autoStartScan) {
            startSearchBluetoothDevice();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
        // Suspending frees the video's playback resources; onResume's start call covers a return
        // to the screen.
        if (videoView != null) {
            videoView.suspend();
        }
        // Resets both flags so that a reused instance shows the first-pair layout and waits for a
        // click unless the setters are called again.
        setPreviousScanTimeout(false);
        setAutoStartScan(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");
        // Starts the video on every resume, including in the first-pair layout, where the video
        // view is hidden.
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * Builds the top half of the screen in two variants. After a timed-out scan it shows the
     * pair_failed video and an image that delayHideView later hides through the handler; otherwise
     * the video is hidden and the image runs the battery frame animation.
     */
    public final void initPairViews(View view) {
        videoView = (VideoView) view.findViewById(R.id.video_view);
        // Puts the video surface above the window so that other views do not cover it.
        videoView.setZOrderOnTop(true);

        FrameLayout imageHolder =
                (FrameLayout) view.findViewById(R.id.background_pair_holder);
        // Resizes the image holder to half the screen using the activity's metrics.
        StringUtils.setViewHalfOfScreen(activity, imageHolder);

        ImageView image = (ImageView) view.findViewById(R.id.background_pair);
        if (isPreviousScanTimeout) {
            image.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            StringUtils.startVideo(activity, videoView,
                    R.raw.pair_failed, false);
            image.setImageResource(R.drawable.pair_successed_first);
            StringUtils.delayHideView(handler, activity, image);
        } else {
            image.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            image.setImageResource(R.drawable.battery_animation);

            // The start call is guarded because the drawable may not be an AnimationDrawable; in
            // that case the image stays still.
            if (image.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) image.getDrawable()).start();
            }
        }

        TextView title = (TextView) view.findViewById(R.id.pair_preparation_title);
        title.setText(isPreviousScanTimeout ? R.string.scan_fail_notice : R.string.handle_pair);
        // Below Android 10 the title is drawn in fake bold through its paint.
        if (!StringUtils.isAndroid10OrAbove()) {
            title.getPaint().setFakeBoldText(true);
        }

        TextView description = (TextView) view.findViewById(R.id.pair_preparation_description);
        // Lets a long description scroll inside its view.
        description.setMovementMethod(ScrollingMovementMethod.getInstance());
        description.setText(isPreviousScanTimeout ? R.string.scan_fail_retry_hint :
                R.string.pairing_preparation_description2);
    }

    /**
     * Opens the system details settings page for this app's package; startActivitySafely returns
     * whether the launch succeeded, and that result is only logged.
     */
    public final void jumpToPermissionSettingsPage() {
        LogUtil.info(TAG, () -> "jumpToPermissionSettingsPage start.");

        if (activity == null) {
            LogUtil.warn(TAG, () -> "jumpToPermissionPage, mActivity is null");
            return;
        }

        String pkgName = activity.getPackageName();
        if (pkgName == null) {
            LogUtil.warn(TAG, () -> "jumpToPermissionPage, pkgName is null");
            return;
        }

        Uri packageUri = Uri.fromParts("package", pkgName, null);
        if (packageUri == null) {
            return;
        }

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(packageUri);
        boolean result = StringUtils.startActivitySafely(activity, intent,
                false);
        LogUtil.info(TAG, () -> "jump to permission page " + (result ? "success" : "fail"));
    }

    /**
     * 处理蓝牙已打开消息
     */
    public static void handleSwitchOnMessage(LauncherFragment fragment) {
        fragment.handleBluetoothSwitchOn();
    }

    /**
     * 处理操作指令消息
     */
    public static void handleActionMessage(LauncherFragment fragment, int actionCode) {
        fragment.handleActionCode(actionCode);
    }

    /**
     * 处理蓝牙正在打开消息
     */
    public static void handleBluetoothOpeningMessage(LauncherFragment fragment) {
        fragment.handleBluetoothOpening();
    }

    /**
     * The static accessors let callers holding an instance read or change the searching flag and
     * reach the handler and switch callback; setSearchingState returns the value it stored.
     */
    public static boolean getSearchingState(LauncherFragment fragment) {
        return fragment.isSearching;
    }

    public static boolean setSearchingState(LauncherFragment fragment, boolean searching) {
        fragment.isSearching = searching;
        return searching;
    }

    public static Handler getHandler(LauncherFragment fragment) {
        return fragment.handler;
    }

    public static BtSwitchStateListener.Stub getBluetoothSwitchCallback(LauncherFragment fragment) {
        return fragment.bluetoothSwitchCallback;
    }
}
