/*
 * Shows the pairing-failed screen with a background video and image, and offers cancel and retry.
 * Cancel stops the nearby background scan, disconnects the VR device and jumps to the launcher
 * page. Retry does the same stop and disconnect and then reports onStop to the StartStopCallback,
 * but only while Bluetooth is on; otherwise it asks for Bluetooth first, and once the AIDL switch
 * callback reports the on state for a request made here, the main-thread handler runs the retry.
 * From Android 10, a USB attach receiver also asks for Bluetooth when a glass device is plugged in
 * while it is off. mTurnOnByApp, mShowDialog and mRegisterRecever carry this state between the
 * callback, the dialog and the lifecycle methods.
 */
package com.huawei.norvovel.fragments.pairing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import app.vr.BtSwitchStateListener;
import app.vr.PageJumper;
import app.vr.VrDeviceManager;
import app.device.callback.StartStopCallback;
import report.ReportManager;
import app.util.LogUtil;
import app.util.StringUtils;

import com.huawei.secure.android.common.intent.SafeIntent;
import com.huawei.norvovel.R;
import com.huawei.norvovel.fragments.BaseFragment;

import java.util.Locale;

@SuppressLint("ValidFragment")
public class PairingFailedFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LogUtil.buildTag("PairingFailedFragment");

    /**
     * Action delivered when a USB device is attached; both the IntentFilter and onReceive match on
     * it.
     */
    private static final String UBS_PERMISSION_CHECK = "android.hardware.usb.action.USB_DEVICE_ATTACHED";

    /**
     * Receives onStop after a retry's stop and disconnect; null until setPairingListener runs, and
     * checked before each use.
     */
    private StartStopCallback mPairingListener;

    private VideoView mVideoView;

    /**
     * Set in onCreate; processCancelPair does nothing while it is null.
     */
    private PageJumper mPageJumpCallback;

    /**
     * True while the Bluetooth request dialog is showing, so a second request does not stack
     * another dialog; cleared by either dialog button or by onDestroy.
     */
    private boolean mShowDialog = false;

    /**
     * Tracks whether usbReceiver is registered and guards both calls, since unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean mRegisterRecever = false;

    private AlertDialog mBluetoothDialog;

    /**
     * Set when this fragment asks for Bluetooth to be switched on, and only then does an on state
     * start a retry. Cleared by the off and turning-off states and by each onCreateView, but not
     * after a retry runs.
     */
    private boolean mTurnOnByApp = false;

    /**
     * Receives Bluetooth switch states from the device manager: 1 and 2, off and turning off,
     * cancel a pending app request; 3, on, may start a retry; 4, turning on, is only logged.
     */
    private BtSwitchStateListener.Stub mBluetoothSwitchAidlCallback = new BtSwitchStateListener.Stub() {
        @Override
        public void onSwitchStateChanged(int switchState) {
            LogUtil.info(TAG, () -> "mBluetoothSwitchStateAidlCallback onBTSwitchStateCallBack, switchState = " + switchState);
            switch (switchState) {
                case 1:
                    LogUtil.info(TAG, () -> "STATE_OFF");
                    mTurnOnByApp = false;
                    break;
                case 2:
                    LogUtil.info(TAG, () -> "STATE_TURNING_OFF");
                    mTurnOnByApp = false;
                    break;
                case 3:
                    LogUtil.info(TAG, () -> "STATE_ON");
                    handleBluetoothOn();
                    break;
                case 4:
                    LogUtil.info(TAG, () -> "STATE_TURNING_ON");
                    break;
                default:
                    LogUtil.warn(TAG, () -> "switch default case");
                    break;
            }
        }

        // Checks the calling uid before the call is dispatched; when checkAidlPermission returns
        // -1 the transaction is refused with false and never reaches onSwitchStateChanged.
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (StringUtils.checkAidlPermission(Binder.getCallingUid()) == -1) {
                LogUtil.error(TAG, () -> "mBluetoothSwitchStateAidlCallback onTransact, check aidl permission fail");
                return false;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * Bound to the main looper, so handleMessage, and the toast and retry it starts, run on the
     * main thread whatever thread sends the message. The same handler is also passed to
     * StringUtils.delayHideView.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            final int messageWhat = message.what;
            LogUtil.info(TAG, () -> "handleMessage, messageWhat = " + messageWhat);
            switch (messageWhat) {
                // Message 106 carries the switch state in arg1, as sent by handleBluetoothOn; only
                // the on state, 3, starts a retry, and any other what value is only logged.
                case 106:
                    int switchState = message.arg1;
                    if (switchState == 3) {
                        handleRetryPair();
                    }
                    break;
                default:
                    LogUtil.warn(TAG, () -> "handleMessage, switch default case");
                    break;
            }
        }
    };

    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            SafeIntent safeIntent = new SafeIntent(intent);
            String action = safeIntent.getAction();
            // TextUtils.isEmpty also covers a null action, so equals is never called on null.
            if (!TextUtils.isEmpty(action) && action.equals(UBS_PERMISSION_CHECK)) {
                handleUsbAttachEvent(safeIntent);
            }
        }
    };

    // 蓝牙开启后，根据是否由app开启进行处理
    private void handleBluetoothOn() {
        if (!mTurnOnByApp) {
            LogUtil.info(TAG, () -> "user turn on bluetooth outside app, do not retry pair");
            return;
        }

        // 当从app入口打开蓝牙，通知主线程重新配对
        Message message = mHandler.obtainMessage(106, 3, -1);
        mHandler.sendMessage(message);
    }

    // 处理重新连接
    private void handleRetryPair() {
        if (mActivity == null) {
            LogUtil.warn(TAG, () -> "handleRetryPair, mActivity is null");
            return;
        }

        // The toast needs an activity context, so a null mActivity skips both the toast and the
        // retry.
        Toast.makeText(mActivity, R.string.bluetooh_scan, Toast.LENGTH_SHORT).show();
        retryPair();
    }

    private void handleUsbAttachEvent(SafeIntent intent) {
        final UsbDevice device = intent.getParcelableExtra("device");
        if (device == null) {
            LogUtil.warn(TAG, () -> "handleUsbAttachEvent, device is null");
            return;
        }

        // 连接的是VR眼镜device
        if (StringUtils.isGlassDevice(device)) {
            // 蓝牙未开启，弹出授权框
            if (!isBluetoothOn()) {
                LogUtil.info(TAG, () -> "vr connected but bluetooth not on, need show bluetooth dialog");
                // showBluetoothDialog ignores the call on Android 10 and above while a dialog is
                // already up.
                showBluetoothDialog();
            }
        }
    }

    private void setupActionBar() {
        if (mActionBar == null) {
            LogUtil.warn(TAG, () -> "PairingFailedFragment, mActionBar is null");
            return;
        }

        // Shows the bar with the app name as its title and hides the left button and blank area;
        // setHasOptionsMenu lets the fragment take part in the options menu.
        mActionBar.setActionBarVisibility(View.VISIBLE);
        mActionBar.setTitle(R.string.appname);
        mActionBar.setLeftButtonVisibility(View.GONE);
        mActionBar.setBlankAreaVisibility(View.GONE);
        setHasOptionsMenu(true);
    }

    public void setPairingListener(StartStopCallback pairingListener) {
        mPairingListener = pairingListener;
    }

    /**
     * Shared by the retry button and the Bluetooth-on path; the scan stop and disconnect are
     * requested before onStop is reported to the listener.
     */
    private void retryPair() {
        VrDeviceManager.getInstance().stopNearbyBackgroundScan();
        VrDeviceManager.getInstance().disconnectVrDevice();
        if (mPairingListener != null) {
            mPairingListener.onStop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");
        setupActionBar();
        // 获取 page jumper 实例
        mPageJumpCallback = PageJumper.getInstance();
        // The receiver is registered only from Android 10, matching the same version check around
        // the unregister in onDestroy.
        if (StringUtils.isAndroid10OrAbove()) {
            registerUsbReceiver(mActivity);
        }
        ReportManager.getInstance().reportStatusDuration(mActivity, 1);
        ReportManager.getInstance().reportTypedDuration(mActivity, 1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater == null || container == null) {
            return null;
        }
        LogUtil.info(TAG, () -> "enter onCreateView");
        // Each new view starts with no app-requested Bluetooth switch pending.
        mTurnOnByApp = false;
        View rootView = inflater.inflate(R.layout.activity_main_ui_pairing_failed, container, false);

        // background video
        mVideoView = rootView.findViewById(R.id.video_view);
        // VideoView is a SurfaceView, and placing its surface on top keeps the video from being
        // covered by the window's content.
        mVideoView.setZOrderOnTop(true);
        FrameLayout backgroundView = rootView.findViewById(R.id.image_pair_fail_background_holder);
        StringUtils.setViewHalfOfScreen(mActivity, backgroundView);
        StringUtils.startVideo(mActivity, mVideoView, R.raw.pair_failed, false);

        // background image
        ImageView backgroundImg = rootView.findViewById(R.id.image_pair_fail_background);
        backgroundImg.setImageResource(R.drawable.pair_successed_first);
        StringUtils.delayHideView(mHandler, mActivity, backgroundImg);

        // title and description
        TextView androidFailTitle = rootView.findViewById(R.id.pair_fail_title);
        TextView androidFailDescription = rootView.findViewById(R.id.pair_fail_description);
        // Lets a long failure description scroll inside its own TextView.
        androidFailDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
        if (!StringUtils.isAndroid10OrAbove()) {
            androidFailTitle.getPaint().setFakeBoldText(true);
        }

        // buttons
        Button cancelButton = rootView.findViewById(R.id.button_pair_fail_cancel);
        cancelButton.setOnClickListener(this);
        Button retryButton = rootView.findViewById(R.id.button_pair_fail_retry);
        retryButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");
        // The video is started on each resume and suspended in onDestroy, which releases its
        // player.
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
        if (mVideoView != null) {
            mVideoView.suspend();
        }
        if (StringUtils.isAndroid10OrAbove()) {
            unregisterUsbReceiver(mActivity);
        }
        // Only a dialog that is still open is dismissed, and the flag is reset so a later request
        // can show one again.
        if (mShowDialog && mBluetoothDialog != null) {
            LogUtil.info(TAG, () -> "need close bluetooth dialog if exist");
            mBluetoothDialog.dismiss();
            mShowDialog = false;
        }
    }

    private void registerUsbReceiver(Context context) {
        // With a null context nothing is registered and mRegisterRecever stays false, so onDestroy
        // will not try to unregister.
        if (context == null) {
            LogUtil.warn(TAG, () -> "registerVrReceiver, context is null");
            return;
        }

        if (!mRegisterRecever) {
            LogUtil.info(TAG, () -> "register receiver");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UBS_PERMISSION_CHECK);
            context.registerReceiver(usbReceiver, intentFilter);
            mRegisterRecever = true;
        }
    }

    private void unregisterUsbReceiver(Context context) {
        if (context == null) {
            LogUtil.warn(TAG, () -> "unregisterVrReceiver, context is null");
            return;
        }

        if (mRegisterRecever && usbReceiver != null) {
            LogUtil.info(TAG, () -> "unregister receiver");
            context.unregisterReceiver(usbReceiver);
            mRegisterRecever = false;
        }
    }

    private void processCancelPair() {
        LogUtil.info(TAG, () -> "enter processCancelPair");

        // Both are needed for the page jump; if either is missing, the scan and the connection are
        // also left untouched.
        if (mPageJumpCallback == null || mActivity == null) {
            LogUtil.warn(TAG, () -> "mPageJumpCallback or mActivity is null");
            return;
        }

        // main flow: stop nearby scan, disconnect device, back to launcher page
        VrDeviceManager.getInstance().stopNearbyBackgroundScan();
        VrDeviceManager.getInstance().disconnectVrDevice();
        mPageJumpCallback.jumpToLauncherPage(mActivity);
    }

    private void processRetryPair() {
        // main flow: retry pair
        LogUtil.info(TAG, () -> "enter processRetryPair");

        if (isBluetoothOn()) {
            LogUtil.info(TAG, () -> "bluetooth on, exec retry pair");
            retryPair();
        } else {
            // 蓝牙未开启时，需要先打开蓝牙开关，开启后再执行retryPair()
            LogUtil.info(TAG, () -> "bluetooth not on, show bluetooth dialog");
            showBluetoothDialog();
        }
    }

    // 判断蓝牙是否打开
    private boolean isBluetoothOn() {
        // The device manager reports the switch state as an int; 3 is the value the switch
        // callback logs as STATE_ON.
        int btState = VrDeviceManager.getInstance().getBluetoothSwitchState();
        return btState == 3;
    }

    /**
     * Below Android 10, Bluetooth is switched on directly with no dialog, and mTurnOnByApp is set
     * so the on callback retries. From Android 10, a dialog asks first: allow makes the same
     * switch-on request, and deny only closes it. mShowDialog is set before the dialog is built,
     * and stays false when there is no activity.
     */
    private void showBluetoothDialog() {
        if (!StringUtils.isAndroid10OrAbove()) {
            VrDeviceManager.getInstance().enableBluetoothSwitch(mBluetoothSwitchAidlCallback);
            mTurnOnByApp = true;
            return;
        } else if (mShowDialog) {
            LogUtil.info(TAG, () -> "bluetooth dialog already exist");
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        mShowDialog = true;
        String permissionText = String.format(Locale.ROOT, getResources().getString(R.string.bluetooth_permission_title),
            getResources().getString(R.string.appname));
        DialogInterface.OnClickListener denyListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    LogUtil.info(TAG, () -> "user deny to turn-on bluetooth");
                    dialog.dismiss();
                    mShowDialog = false;
                }
            }
        };
        DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.info(TAG, () -> "user allow to turn-on bluetooth");
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The flag is set before the switch-on request, so an on state reported while the
                // request runs is already treated as app-initiated.
                mTurnOnByApp = true;
                Toast.makeText(activity, R.string.bluetooh_opening, Toast.LENGTH_SHORT).show();
                // main flow: turn on bt switch
                VrDeviceManager.getInstance().enableBluetoothSwitch(mBluetoothSwitchAidlCallback);
                mShowDialog = false;
            }
        };

        // setCancelable(false) keeps back presses and outside taps from closing the dialog, so
        // mShowDialog is cleared only by a button or by onDestroy.
        mBluetoothDialog = new AlertDialog.Builder(activity)
            .setMessage(permissionText)
            .setCancelable(false)
            .setNegativeButton(R.string.bluetooth_permission_deny, denyListener)
            .setPositiveButton(R.string.bluetooth_permission_allow, allowListener)
            .create();
        mBluetoothDialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            LogUtil.warn(TAG, () -> "onClick, view is null");
            return;
        }

        switch (view.getId()) {
            case R.id.button_pair_fail_cancel:
                processCancelPair();
                break;
            case R.id.button_pair_fail_retry:
                processRetryPair();
                break;
            default:
                LogUtil.warn(TAG, () -> "onClick, switch default case");
                break;
        }
    }
}
