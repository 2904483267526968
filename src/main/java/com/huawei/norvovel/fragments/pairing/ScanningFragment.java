/*
 * Runs the controller scan screen: an intro video plays first, and when it completes, device
 * discovery starts and a frame animation replaces the video. The scan ends in one of four ways. A
 * found device is handed to VrDeviceManager to connect. A discovery timeout, Bluetooth turning off
 * or a user cancel (button or back key) each clear the scanned devices, cancel discovery, notify
 * the ScanningFragmentCallback if one is set, and report durations. A Bluetooth state receiver is
 * registered when the view is built and unregistered in onDestroy, with receiverRegistered keeping
 * both calls idempotent.
 */
package com.huawei.norvovel.fragments.pairing;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import report.ReportManager;
import app.util.LogUtil;
import app.util.StringUtils;
import app.scan.DiscoveryController;
import app.scan.BluetoothDeviceManager;
import app.vr.VrDeviceManager;

import com.huawei.secure.android.common.intent.SafeIntent;
import com.huawei.norvovel.R;
import com.huawei.norvovel.callback.ScanningFragmentCallback;
import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.fragments.BaseFragment;

/**
 * 扫描设备显示界面
 *
 */
@SuppressLint("ValidFragment")
public class ScanningFragment extends BaseFragment implements View.OnClickListener {
    public static final String LOG_TAG = LogUtil.buildTag("ScanningFragment");

    /**
     * 配对前动画
     */
    public VideoView videoView;

    /**
     * 配对中动画
     */
    public ImageView pairingImage;

    /**
     * 标记广播是否已注册，用于注销广播
     */
    public boolean receiverRegistered = false;

    /**
     * 用于延迟切换到配对中动画
     */
    public Handler handler = new Handler();

    /**
     * 取消扫描设备回调
     */
    public ScanningFragmentCallback scanCallback;

    /**
     * 显示扫描动画
     */
    public final void showScanAnimation() {
        // Sets the final intro frame as the video view's background, so that frame stays on screen
        // for the 200 ms before the runnable below hides the video view.
        videoView.setBackgroundResource(R.drawable.pair_start_last);

        // After 200 ms the runnable swaps the video for the pairing image and starts its frame
        // animation; it is posted on the same handler that onCreateView passes to
        // StringUtils.delayHideView.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.setVisibility(View.GONE);
                pairingImage.setVisibility(View.VISIBLE);
                pairingImage.setImageResource(R.drawable.pairing_animation);
                Drawable drawable = pairingImage.getDrawable();
                // start() is only called when the resource resolves to an AnimationDrawable; any
                // other drawable is just shown as a still image.
                if (drawable instanceof AnimationDrawable) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                    animationDrawable.start();
                }
            }
        }, 200);
    }

    /**
     * 避免重复取消注册广播异常
     */
    public final void unregisterStateReceiver() {
        // A null activity leaves the flag true, so a later call with an activity can still
        // unregister; after a successful unregister, the cleared flag turns repeat calls into
        // no-ops.
        if (receiverRegistered && activity != null) {
            activity.unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Registered with a filter holding only ACTION_STATE_CHANGED, so that action is the only one
     * it acts on; null intents and empty actions are dropped before the check.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            SafeIntent safeIntent = new SafeIntent(intent);
            String action = safeIntent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                handleBluetoothStateChange(safeIntent);
            }
        }
    };

    /**
     * 处理手机蓝牙状态变化，蓝牙关闭时取消扫描
     *
     * @param safeIntent 广播接收的intent
     */
    public final void handleBluetoothStateChange(SafeIntent safeIntent) {
        // A missing extra falls back to BluetoothAdapter.ERROR, which matches no state, so nothing
        // happens. Only STATE_OFF acts; transitional states such as STATE_TURNING_OFF are ignored.
        int state = safeIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_OFF) {
            LogUtil.info(LOG_TAG, () -> {
                return "bluetooth off, cancel scan";
            });
            // Same teardown as the discovery timeout in startScanDevice, and the host likewise
            // gets onScanTimeout, so through the callback it cannot tell Bluetooth off from a
            // timeout.
            VrDeviceManager.getInstance().clearScannedDevices();
            VrDeviceManager.getInstance().cancelVrDeviceDiscovery();
            if (scanCallback != null) {
                scanCallback.onScanTimeout();
            }

            ReportManager.getInstance().reportStatusDuration(activity, 4);
            ReportManager.getInstance().reportTypedDuration(activity, 4);
        }
    }

    /**
     * 设置ActionBar
     */
    public final void setupActionBar() {
        // actionBar comes from BaseFragment; when it is null the whole setup is skipped, including
        // setHasOptionsMenu.
        if (actionBar == null) {
            LogUtil.warn(LOG_TAG, () -> {
                return "ScanningFragment, mActionBar is null";
            });
            return;
        }

        actionBar.setActionBarVisibility(View.VISIBLE);
        actionBar.setTitle(R.string.appname);
        actionBar.setRightButtonVisibility(View.GONE);
        actionBar.setBlankAreaVisibility(View.GONE);

        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            LogUtil.warn(LOG_TAG, () -> {
                return "onClick, view is null";
            });
            return;
        }

        int id = view.getId();

        // onClick is only attached to the cancel button in onCreateView, so any other id falls
        // through and does nothing.
        if (id == R.id.btn_pairing_cancel) {
            LogUtil.info(LOG_TAG, () -> {
                return "onClick, user click to cancel scan";
            });
            cancelScan();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(LOG_TAG, () -> {
            return "enter onCreate";
        });

        setupActionBar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning null here skips everything below: no views, no receiver registration and no
        // intro video, so scanning never starts.
        if (inflater == null || container == null) {
            return null;
        }

        LogUtil.info(LOG_TAG, () -> {
            return "enter onCreateView";
        });

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.activity_main_ui_pairing, container, false);
        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        // Places the VideoView's surface above the window so the video draws over the other views.
        videoView.setZOrderOnTop(true);
        FrameLayout viewHolder = (FrameLayout) rootView.findViewById(R.id.image_pairing_holder);
        pairingImage = (ImageView) rootView.findViewById(R.id.image_pairing);
        StringUtils.setViewHalfOfScreen(activity, viewHolder);
        StringUtils.startVideo(activity, videoView, R.raw.pair_start, false);

        TextView pairingTitle = (TextView) rootView.findViewById(R.id.pairing);
        pairingTitle.setText(R.string.handle_scanning);

        TextView pairingHintText = (TextView) rootView.findViewById(R.id.pairing_hint);
        pairingHintText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Fake bold is applied to the title only below Android 10.
        if (!StringUtils.isAndroid10OrAbove()) {
            pairingTitle.getPaint().setFakeBoldText(true);
        }

        TextView pairingNoticeText = (TextView) rootView.findViewById(R.id.pairing_notice);
        pairingNoticeText.setText(R.string.handle_scanning);

        Button cancelScanButton = (Button) rootView.findViewById(R.id.btn_pairing_cancel);
        cancelScanButton.setOnClickListener(this);

        // Registration needs a non-null activity; if activity is null here the receiver is not
        // registered and Bluetooth-off is not handled on this screen.
        registerStateReceiver();
        // The image starts with the not-paired picture and is handed with the handler to
        // delayHideView; showScanAnimation later replaces the picture and makes the view visible
        // again.
        pairingImage.setImageResource(R.drawable.img_not_paired);
        StringUtils.delayHideView(handler, activity, pairingImage);

        // Discovery starts only when the intro video completes, and startScanDevice runs before
        // the animation swap. If the video never completes, no scan runs.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                startScanDevice();
                showScanAnimation();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(LOG_TAG, () -> {
            return "enter onDestroy";
        });

        // The null check covers the case where onCreateView returned before assigning videoView.
        if (videoView != null) {
            videoView.suspend();
        }

        unregisterStateReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.info(LOG_TAG, () -> {
            return "enter onResume";
        });

        // Resumes playback on every resume; on the first resume this follows the startVideo call
        // made in onCreateView.
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * 处理按键事件
     */
    public void handleBackKey(int keyCode) {
        // Only KEYCODE_BACK cancels; any other key code is ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.info(LOG_TAG, () -> {
                return "onClick, user click back key to exit";
            });

            cancelScan();
        }
    }

    /**
     * 取消扫描设备
     */
    public final void cancelScan() {
        // Devices are cleared before discovery is cancelled, the same order used by the timeout
        // and Bluetooth-off paths.
        VrDeviceManager.getInstance().clearScannedDevices();
        VrDeviceManager.getInstance().cancelVrDeviceDiscovery();
        if (scanCallback != null) {
            // A user cancel calls onScanCancelled. Timeout and Bluetooth off call onScanTimeout.
            // Each of the three paths also reports its own code: 3 here, 2 and 4 elsewhere.
            scanCallback.onScanCancelled();
        }

        ReportManager.getInstance().reportStatusDuration(activity, 3);
        ReportManager.getInstance().reportTypedDuration(activity, 3);
    }

    /**
     * set scan callback
     *
     * @param scanCallback scan callback
     */
    public void setScanCallback(ScanningFragmentCallback scanCallback) {
        // A null callback is accepted; every notification site checks for null before calling it.
        this.scanCallback = scanCallback;
    }

    /**
     * Guarded by the flag, so repeated calls register only once. A null activity leaves the flag
     * false so that a later call can still register.
     */
    public final void registerStateReceiver() {
        if (!receiverRegistered && activity != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            activity.registerReceiver(stateReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    public final void startScanDevice() {
        LogUtil.info(LOG_TAG, () -> {
            return "enter startScanDevice";
        });

        // With no activity, no discovery starts, nothing is reported and the callback is not
        // notified.
        if (activity == null) {
            LogUtil.warn(LOG_TAG, () -> {
                return "mActivity is null";
            });
            return;
        }

        VrDeviceManager.getInstance().clearScannedDevices();  // 清除缓存扫描到的设备

        // A new controller is made per call and no reference is kept, so the other paths stop
        // discovery through VrDeviceManager.cancelVrDeviceDiscovery instead.
        DiscoveryController discoveryController = new DiscoveryController();
        DiscoveryController.DiscoveryCallback discoveryCallback = new DiscoveryController.DiscoveryCallback() {
            @Override
            public void onFinished() {
                LogUtil.info(LOG_TAG, () -> {
                    return "onDiscoverTimeout";
                });
                VrDeviceManager.getInstance().clearScannedDevices();
                VrDeviceManager.getInstance().cancelVrDeviceDiscovery();
                if (scanCallback != null) {
                    scanCallback.onScanTimeout();
                }

                ReportManager.getInstance().reportStatusDuration(activity, 2);
                ReportManager.getInstance().reportTypedDuration(activity, 2);
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                // Discovery is cancelled on the first result, before the null check, so a null
                // result ends the scan with no connection attempt and no callback to the host.
                VrDeviceManager.getInstance().cancelVrDeviceDiscovery();
                if (deviceInfo == null) {
                    LogUtil.warn(LOG_TAG, () -> {
                        return "onConnectDiscoveredDevice, deviceInfo is null";
                    });
                    return;
                }

                // Only the last four characters of the device identifier are logged.
                LogUtil.info(LOG_TAG, () -> {
                    return "onConnectDiscoveredDevice, identify = "
                            + BluetoothDeviceManager.getInstance().getLastFourChars(deviceInfo.getDeviceIdentify());
                });
                // Connecting is handed to VrDeviceManager; this path neither notifies scanCallback
                // nor reports a duration.
                VrDeviceManager.getInstance().connectVrDevice(deviceInfo);
            }
        };

        discoveryController.setCallback(discoveryCallback);
        discoveryController.startDiscovery();
    }
}
