/*
 * Shows a page that lets the user open system settings or retry a network check, closing itself
 * once the network is available. onCreate builds the title bar and views, then registers a
 * receiver that finishes the page when a USB device is detached. onDestroy unregisters that
 * receiver and passes the current network availability to the callback held by
 * NetworkCallbackHolder, if one is set. The receiverRegistered flag keeps registration and
 * unregistration paired across those two lifecycle calls.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.ui.networksetting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import cable.net.callback.NetworkCallbackHolder;
import app.ui.ActionBarController;
import app.util.StringUtils;
import app.util.LogUtil;
import app.util.NetworkUtil;

import com.huawei.secure.android.common.intent.SafeIntent;
import com.huawei.norvovel.R;

public class NetworkSettingActivity extends Activity implements View.OnClickListener {
    public static final String logTag = LogUtil.buildTag("NetworkSettingActivity");
    public ActionBarController titleBar;
    public LinearLayout tipsLayout;
    public RelativeLayout loadingLayout;
    public Button settingButton;
    /**
     * Ensures the receiver is registered at most once and unregistered only after a registration,
     * since unregistering an unknown receiver makes the framework throw IllegalArgumentException.
     */
    public boolean receiverRegistered = false;
    /**
     * Only a detach broadcast that carries a non-null "device" extra finishes the page; a null
     * context, intent or device is logged and ignored.
     */
    public BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.infoMessage(getLogTag(), "getCurrentPageIndex: NetworkSettingActivity");
            if (context == null || intent == null) {
                LogUtil.warnMessage(getLogTag(), "onReceive param null");
                return;
            }
            SafeIntent safeIntent = new SafeIntent(intent);
            UsbDevice usbDevice = safeIntent.getParcelableExtra("device");
            if (usbDevice == null) {
                LogUtil.warnMessage(getLogTag(), "usbDevice null");
                return;
            }
            String usbStatus = safeIntent.getAction();
            // The action is checked even though the filter adds only the detach action, so an
            // empty or different action leaves the page open.
            if (!TextUtils.isEmpty(usbStatus) && usbStatus.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                StringUtils.finishActivity(NetworkSettingActivity.this);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_setting);
        LogUtil.infoMessage(logTag, "enter onCreate");
        initTitleBar();
        initViews();
        // Registers with this activity as the context, matching the unregister call made with the
        // same context in onDestroy.
        registerUsbReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterUsbReceiver(this);
        // Runs however the page closes (back, title bar, USB detach or a successful retry) and
        // reports availability at that moment; with no callback set, nothing is reported.
        if (NetworkCallbackHolder.getInstance().getCallback() != null) {
            NetworkCallbackHolder.getInstance().getCallback()
                    .onResult(NetworkUtil.isNetworkAvailable(this));
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // The loading layout also uses this listener but has no case here, so a click on it only
        // logs through the default branch.
        switch (view.getId()) {
            case R.id.btn_setting:
                LogUtil.infoMessage(logTag, "jumpSystemSettingPage");
                openSystemSettings();
                break;
            case R.id.ll_tips:
                LogUtil.infoMessage(logTag, "check network state");
                checkNetwork();
                break;
            default:
                LogUtil.infoMessage(logTag, "jumpSystemSettingPage switch abnormal branch");
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item counts as handled and returns true without calling the superclass.
        if (item == null) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            LogUtil.infoMessage(logTag, "user click back button to exit NetworkSettingActivity");
            // Finishing does not return early; the superclass result is still returned.
            StringUtils.finishActivity(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public final void initTitleBar() {
        titleBar = new ActionBarController(this);
        titleBar.setTitle(R.string.cable_ui_menu_item_cable);
        titleBar.setLeftButtonVisibility(View.VISIBLE);
        // The left button closes the page the same way as the home item in onOptionsItemSelected.
        titleBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringUtils.finishActivity(NetworkSettingActivity.this);
            }
        });
    }

    public final void initViews() {
        tipsLayout = findViewById(R.id.ll_tips);
        tipsLayout.setOnClickListener(this);
        loadingLayout = findViewById(R.id.rl_loading);
        loadingLayout.setOnClickListener(this);
        settingButton = findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);
    }

    /**
     * Exactly one of the tips and loading layouts is visible after each call; the settings button
     * is not changed.
     */
    public final void setLoading(boolean enable) {
        if (enable) {
            tipsLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            tipsLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    public final void checkNetwork() {
        // Example: tapping the tips while offline hides them, shows the loading layout, and
        // restores the tips 300 ms later; tapping while online finishes the page, and onDestroy
        // then reports the network state to the callback.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            LogUtil.infoMessage(logTag, "no network, skip check");
            setLoading(true);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLoading(false);
                }
            }, 300);
        } else {
            StringUtils.finishActivity(this);
        }
    }

    public final void openSystemSettings() {
        // Opens the general system settings screen, not a specific network page.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        StringUtils.startActivitySafely(this, intent, false);
    }

    /**
     * register a check usb receiver, if usb is detached, this page will be finished
     *
     * @param context current activity
     */
    public final void registerUsbReceiver(Context context) {
        // A null context returns before the flag is touched, so a later call can still register.
        if (context == null) {
            LogUtil.warnMessage(logTag, "registerCheckUsbListener, context is null");
            return;
        }
        if (!receiverRegistered) {
            LogUtil.infoMessage(logTag, "register receiver");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(usbReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    /**
     * unregister check usb receiver
     *
     * @param context current activity
     */
    public final void unregisterUsbReceiver(Context context) {
        if (context == null) {
            LogUtil.warnMessage(logTag, "unregisterCheckUsbListener, context is null");
            return;
        }
        // The flag is reset only after a successful unregister, so a second call does nothing.
        if (receiverRegistered && usbReceiver != null) {
            LogUtil.infoMessage(logTag, "unregister receiver");
            context.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Returns the shared tag that the USB receiver uses for its log messages.
     */
    public static String getLogTag() {
        return logTag;
    }
}
