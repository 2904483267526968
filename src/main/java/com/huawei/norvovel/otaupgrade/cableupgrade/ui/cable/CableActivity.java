/*
 * Hosts the USB cable upgrade flow, switching between an entry fragment and a detail fragment
 * according to the page record kept by a shared page manager. onCreate either hands off to the
 * user agreement screen or builds both fragments, restores or resets the page, and registers a
 * receiver for USB attach and detach. Broadcasts from one specific vendor and product ID pair, new
 * intents, resume and back presses are all routed through switches on the current page record.
 * Those switches update the record, show dialogs, call into the fragments or swap the visible
 * fragment under a lock. Fragments report back through one ProgressListener that can trigger a
 * back press or show the detail page.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cable.upgrade.manager.CableSaveVersionInfoManager;
import cable.upgrade.manager.CableUiPageManager;
import app.cable.callback.ProgressListener;
import cable.upgrade.state.UpgradeState;
import app.cable.util.CableAlertDialog;
import app.cable.util.CableUiUtils;
import app.cable.util.CableUsbUtils;
import app.cable.util.CableUtils;
import app.util.StringUtils;
import app.util.LogUtil;
import app.util.NetworkUtil;
import app.util.SharedPreferenceUtil;

import com.huawei.android.app.ActionBarEx;
import com.huawei.secure.android.common.intent.SafeIntent;
import com.huawei.norvovel.MainActivity;
import com.huawei.norvovel.R;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.detailfragment.CableDetailFragment;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.fragment.CableFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * USB 升级主页面
 *
 */
public class CableActivity extends FragmentActivity {
    public static final String TAG = CableUtils.generateCommonTag("CableActivity");

    /**
     * Static, so every instance of this activity serialises its fragment swaps in showFragment on
     * the same monitor.
     */
    public static final Object LOCK = new Object();

    /**
     * Set to this in onCreate before isAgreementNeeded runs, so the preference lookup and USB
     * checks get a non-null context.
     */
    public Context sActivityContext;
    /**
     * Seeded in onCreate from a direct USB check, then kept current by attach and detach
     * broadcasts; processExtraData only honours the custom cable action while this is true.
     */
    public boolean mIsCableUsbConnected = false;

    /**
     * 防止receiver被重复注册
     */
    public boolean mIsReceiverRegistered = false;

    public FragmentManager mFragmentManager;

    public CableUiPageManager mCablePageManager;

    /**
     * Filled only from the saved bundle in hasSavedState, where it is compared against the live
     * page record.
     */
    public String mCurrentPageType;

    public Fragment mCurrentFragment = null;

    /**
     * Key into mFragmentMap; written by showFragment and hasSavedState and saved in
     * onSaveInstanceState, so a recreated activity can show the same fragment again.
     */
    public String mCurrentFragmentTag;

    /**
     * Holds exactly two entries after initViews, keyed by each fragment's TAG; resetToCablePage
     * and restorePage resolve mCurrentFragmentTag through it.
     */
    public Map<String, Fragment> mFragmentMap = new HashMap<>(5);

    public CableFragment mCableFragment = null;

    public CableDetailFragment mCableDetailFragment = null;

    /**
     * Shared by both fragments; it dereferences mCableDetailFragment directly, so it must only
     * fire after initViews has run.
     */
    public ProgressListener mFragmentCallback = new ProgressListener() {
        @Override
        public void onStart() {
            /* 返回按钮点击事件 */
            LogUtil.infoMessage(TAG, "onReturnButtonClicked");
            // A start event is treated as the in-page return button and takes the same
            // page-record-driven path as the system back key.
            onBackPressed();
        }

        @Override
        public void onMessage(String tag, Object passingData) {
            if (passingData == null) {
                LogUtil.infoMessage(TAG, "CableFragmentCallback passingData is null, return");
                return;
            }
            // Messages with a payload are forwarded unchanged to onError with no extra data, so
            // both callbacks end in the same switch to the detail page.
            onError(tag, passingData, null);
        }

        @Override
        public void onError(String tag, final Object passingData, Object extraData) {
            if (passingData == null) {
                LogUtil.infoMessage(TAG, "CableFragmentCallback passingData is null");
                return;
            }
            // The detail fragment is shown only after its previous view has been torn down; while
            // the old view still exists the request is dropped rather than queued.
            if (!mCableDetailFragment.isViewDestroyed()) {
                LogUtil.infoMessage(TAG, "onFragmentSwitching CableDetailFragment not onDestroy");
                return;
            }
            LogUtil.infoMessage(TAG, "onFragmentSwitching CableDetailFragment onDestroy finish");
            showFragment(mCableDetailFragment);
        }
    };

    /**
     * Registered only for attach and detach actions; the page record is logged before the null
     * checks, so mCablePageManager must already be set when a broadcast arrives.
     */
    public BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.infoMessage(TAG, "RECEIVING broadcast, only listen to usb permission " +
                    "plug in or out or custom usb request, PageManager getCurrentPageIndex: " +
                    mCablePageManager.getCurrentPageRecord(sActivityContext));
            if (context == null || intent == null) {
                LogUtil.warnMessage(TAG, "onReceive param null");
                return;
            }
            // Wraps the intent so extras are read through SafeIntent; a broadcast with no
            // UsbDevice extra is ignored before any vendor or product check.
            SafeIntent safeIntent = new SafeIntent(intent);
            UsbDevice usbDevice = safeIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                LogUtil.warnMessage(TAG, "usbDevice null");
                return;
            }
            checkVidPidMatch(context, safeIntent, usbDevice);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The action bar background is set before super.onCreate so it is in place before any
        // content is inflated.
        initActionBar();
        /*
         * 移除已保存的Fragment状态，避免重复添加Fragment
         */
        if (savedInstanceState != null) {
            try {
                // Dropping the saved fragment state before super.onCreate stops the
                // FragmentManager from re-adding old fragment instances next to the new ones that
                // initViews creates.
                savedInstanceState.remove("android:support:fragments");
            } catch (BadParcelableException e) {
                LogUtil.warn(TAG, () -> "savedInstanceState remove exception, msg = " + e.getMessage());
            }
        }
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");
        // Must come before isAgreementNeeded, which reads preferences through this context.
        sActivityContext = this;
        /*
         * 检查vrhandle版本用户协议
         * 如果同意过直接进入CableFragment页面
         */
        if (isAgreementNeeded()) {
            LogUtil.info(TAG, () -> "norvovel agreement not agreed, need jump user agreement page");
            // Returns before initViews and registerUsbListener, so on this path the page manager,
            // fragments and receiver are never set up; the registration flag keeps onDestroy from
            // unregistering.
            jumpToAgreement();
            return;
        }
        setContentView(R.layout.activity_main_activity);
        CableUiUtils.checkTurnToMainActivity(this, TAG);
        initViews();
        // Runs after initViews because it needs mFragmentMap, mCableFragment and
        // mCablePageManager.
        restorePage(savedInstanceState);
        registerUsbListener(this);
        // Sampled last so the flag reflects the cable state after the first page has been chosen;
        // later broadcasts overwrite it.
        mIsCableUsbConnected = CableUsbUtils.isUsbConnected(sActivityContext, TAG);
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.infoMessage(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // setIntent makes getIntent in processExtraData return this new intent instead of the one
        // that first launched the activity.
        setIntent(intent);
        processExtraData();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.info(TAG, () -> "enter onStart");
    }

    @Override
    public void onResume() {
        LogUtil.info(TAG, () -> "enter onResume");
        super.onResume();
        // 根据当前页面状态刷新页面
        onResumeUpdate();
    }

    /**
     * Page records with ordinals 0 to 7 leave the page untouched on resume; any higher ordinal is
     * passed to onResumeExtension, which switches on the named states.
     */
    public final void onResumeUpdate() {
        // 按页面状态的序号判断，序号0到7的页面无需处理
        switch (mCablePageManager.getCurrentPageRecord(this).ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                break;
            default:
                LogUtil.infoMessage(TAG, "onResumeUpdate switch default, abnormal");
                onResumeExtension();
                break;
        }
    }

    /**
     * Only two states act on resume: a download with no network falls back to the entry page, and
     * the auto-plug state rechecks ROM code USB permission on the detail page.
     */
    public final void onResumeExtension() {
        switch (mCablePageManager.getCurrentPageRecord(this)) {
            case DETAILED_UPGRADING:
            case DETAILED_BEFORE_UPDATE:
            case DETAILED_IS_LATEST:
            case DETAILED_UPDATE_SUCCESS:
                break;
            case DETAILED_DOWNLOADING:
                // While the network is up the download page is left as is; only a lost network
                // rewrites the record.
                if (NetworkUtil.isNetworkAvailable(sActivityContext)) {
                    return;
                }
                // 网络断开，返回从插入设备页面
                mCablePageManager.setCurrentPageRecord(mCableFragment.getPageState(), sActivityContext);
                // The record is set to the entry fragment's own state before the swap, so the next
                // resume or back press sees the entry page.
                showCableFragment();
                break;
            case DETAILED_DEVICES_AUTO_PLUG:
                LogUtil.infoMessage(TAG, "enter onResume DETAILED_DEVICES_AUTO_PLUG");
                refreshDetailPage();
                break;
            default:
                LogUtil.infoMessage(TAG, "onResumeExtension switch default, abnormal");
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // With a null bundle neither super nor the custom keys are saved, so hasSavedState on
        // recreation finds nothing and the page is reset.
        if (outState == null) {
            LogUtil.warnMessage(TAG, "onSaveInstanceState, outState is null");
            return;
        }
        super.onSaveInstanceState(outState);
        // The page record is stored by its toString form, and hasSavedState later turns it back
        // into an UpgradeState with valueOf.
        outState.putString("current_fragment_tag", mCurrentFragmentTag);
        outState.putString("current_page_type",
                mCablePageManager.getCurrentPageRecord(sActivityContext).toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.info(TAG, () -> "enter onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.info(TAG, () -> "enter onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
        // Safe on the agreement path as well, because unregisterUsbListener checks the
        // registration flag first.
        unregisterUsbListener(this);
    }

    @Override
    public void onBackPressed() {
        // 按页面状态的序号处理返回事件
        switch (mCablePageManager.getCurrentPageRecord(sActivityContext).ordinal()) {
            // Ordinal 11 only shows a confirmation dialog and keeps the current page.
            case 11:
                CableAlertDialog.getInstance().showMobileDataDialog(this, TAG, R.string.cable_dialog_ui_unplug_title,
                        R.string.cable_dialog_ui_return_description, R.string.cable_dialog_btn_unplug);
                break;
            // Ordinal 6 returns to the entry fragment without touching the page record.
            case 6:
                showCableFragmentAfterFailure();
                break;
            // These ordinals go through resetToCablePage, which leaves the activity if the entry
            // fragment is current and otherwise steps back to it.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 13:
                resetToCablePage();
                break;
            // Ordinal 12 also clears stored version info and starts a fresh device check when a
            // cable is present.
            case 12:
                resetToCablePageAndCheck();
                break;
            // Ordinal 10 and any value above 13 are only logged, so back presses on those pages do
            // nothing.
            default:
                LogUtil.infoMessage(TAG, "onBackPressed switch default, abnormal");
                break;
        }
    }

    /**
     * A permission result is acted on only while the page record is PAGE_WAIT_FOR_PLUG; in every
     * other state it is ignored.
     */
    public final void handleUsbPermissionResult(SafeIntent safeIntent, UpgradeState pageState) {
        if (pageState != UpgradeState.PAGE_WAIT_FOR_PLUG) {
            return;
        }
        // A missing extra counts as granted, and if reading it throws, the value stays true, so a
        // failed read is treated as granted.
        boolean permission = true;
        try {
            permission = safeIntent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        } catch (BadParcelableException e) {
            LogUtil.warnMessage(TAG, "get usb permission grant result exception, msg = " + e.getMessage());
        }
        // When granted, any open dialog is closed and the entry fragment reruns its USB check;
        // when refused, the flow falls back through resetToCablePage.
        if (permission) {
            LogUtil.infoMessage(TAG, "usb permission granted for device");
            CableAlertDialog.getInstance().dismissDialog();
            refreshCableFragment();
        } else {
            LogUtil.infoMessage(TAG, "usb permission disallowed for device");
            resetToCablePage();
        }
    }

    /**
     * 刷新当前页面，重新检查设备
     */
    public final void refreshCableFragment() {
        if (mCableFragment != null) {
            LogUtil.infoMessage(TAG, "mCableFragment exists");
            mCableFragment.startUsbCheck();
        }
    }

    /**
     * An attach only matters during the firmware-to-ROM-code step: the detail fragment's pending
     * delayed message is cancelled and the record moves to DETAILED_DEVICES_AUTO_PLUG.
     */
    public final void handleUsbAttached(UpgradeState pageState) {
        switch (pageState) {
            case DETAILED_FIRMWARE_TO_ROM_CODE:
                mCableDetailFragment.removeDelayMessage();
                mCablePageManager.setCurrentPageRecord(UpgradeState.DETAILED_DEVICES_AUTO_PLUG, sActivityContext);
                break;
            default:
                break;
        }
    }

    /**
     * Called on resume in the auto-plug state so the detail fragment rechecks USB permission for
     * the re-enumerated device.
     */
    public final void refreshDetailPage() {
        if (mCableDetailFragment == null) {
            LogUtil.warnMessage(TAG, "mCableDetailFragment is null");
            return;
        }
        mCableDetailFragment.checkRomCodeUsbPermission();
    }

    /**
     * Handles both onNewIntent and the intent currently set on the activity; the page manager null
     * check covers calls made before initViews has run.
     */
    public final void processExtraData() {
        Intent intent = getIntent();
        if (intent == null) {
            LogUtil.warnMessage(TAG, "processExtraData from intent intent is null");
            return;
        }
        if (mCablePageManager == null) {
            LogUtil.warnMessage(TAG, "processExtraIntent mCablePageManager is null");
            return;
        }

        SafeIntent safeIntent = new SafeIntent(intent);
        UpgradeState pageRecord = mCablePageManager.getCurrentPageRecord(sActivityContext);
        LogUtil.infoMessage(TAG, "processExtraData, pageRecordButNotUi = " + pageRecord + ", mIsCableUsbConnected is = "
            + mIsCableUsbConnected);
        String intentAction = safeIntent.getAction();
        // The custom cable USB action is read as a permission result only while the cable is
        // flagged connected; otherwise the intent falls through to the page switch below.
        if (intentAction != null
                && intentAction.equals("com.huawei.norvovel.cable.usb")
                && mIsCableUsbConnected) {
            LogUtil.infoMessage(TAG, "received permission grant result from pending intent");
            handleUsbPermissionResult(safeIntent, pageRecord);
            return;
        }
        switch (pageRecord) {
            case DETAILED_DEVICES_AUTO_PLUG:
                // The record moves to DETAILED_UPGRADING before the firmware handoff, so a later
                // resume or detach sees the upgrading state even if the detail fragment is null.
                mCablePageManager.setCurrentPageRecord(UpgradeState.DETAILED_UPGRADING, sActivityContext);
                if (mCableDetailFragment != null) {
                    CableAlertDialog.getInstance().dismissDialog();
                    // The firmware upgrade uses the server version info held by
                    // CableSaveVersionInfoManager from the earlier version check.
                    mCableDetailFragment.handleUpgradeFirmware(
                            CableSaveVersionInfoManager.getInstance().getServerVersionInfo());
                }
                break;
            // While waiting for a plug, a new intent closes any dialog and starts a fresh USB
            // check on the entry fragment.
            case PAGE_WAIT_FOR_PLUG:
                if (mCableFragment != null) {
                    CableAlertDialog.getInstance().dismissDialog();
                    mCableFragment.startUsbCheck();
                }
                break;
            default:
                LogUtil.infoMessage(TAG, "onResume switch default, abnormal");
                break;
        }
    }

    /**
     * Builds both fragments once per activity and wires each to mFragmentCallback; restorePage and
     * the USB receiver rely on these fields, so this must run first.
     */
    public final void initViews() {
        mFragmentManager = getSupportFragmentManager();
        mCablePageManager = CableUiPageManager.getInstance();
        mCableFragment = new CableFragment();
        mCableFragment.setPageCallback(mFragmentCallback);
        mCableDetailFragment = new CableDetailFragment();
        mCableDetailFragment.registerLauncherCallback(mFragmentCallback);
        // 将需要两个fragment放进mFragmentMap
        mFragmentMap.put(CableFragment.TAG, mCableFragment);
        mFragmentMap.put(CableDetailFragment.TAG, mCableDetailFragment);
    }

    public final void showCableFragment() {
        showFragment(mCableFragment);
    }

    /**
     * @param fragment 切换的fragment
     */
    public final void showFragment(Fragment fragment) {
        // The tag is updated before the lock and before the same-fragment check, so it tracks the
        // requested fragment even when no swap happens.
        if (fragment == null) {
            LogUtil.warn(TAG, () -> "switchFragment, fragment is null");
            return;
        }
        if (fragment instanceof CableFragment) {
            mCurrentFragmentTag = CableFragment.TAG;
        } else if (fragment instanceof CableDetailFragment) {
            mCurrentFragmentTag = CableDetailFragment.TAG;
        } else {
            LogUtil.warn(TAG, () -> "showFragmentDirectly, fragment err");
        }
        LogUtil.warn(TAG, () -> "showFragmentDirectly, set mCurrentFragmentTag");
        // The identity check and swap happen together under LOCK so two callers cannot both see
        // the old fragment and commit competing transactions.
        synchronized (LOCK) {
            if (mCurrentFragment == fragment) {
                LogUtil.info(TAG, () -> "same fragment, no need switch");
                return;
            }

            // Entry fragment uses in_left/out_right and detail fragment the mirror pair, so
            // forward and backward moves slide in opposite directions.
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            if (fragment instanceof CableFragment) {
                fragmentTransaction.setCustomAnimations(R.animator.in_left, R.animator.out_right, R.animator.in_right, R.animator.out_left);
            } else if (fragment instanceof CableDetailFragment) {
                fragmentTransaction.setCustomAnimations(R.animator.in_right, R.animator.out_left, R.animator.in_left, R.animator.out_right);
            } else {
                LogUtil.warn(TAG, () -> "showFragmentDirectly, fragment is not CableDetailFragment or CableFragment");
                return;
            }
            // The outgoing fragment is removed in the same transaction that adds the new one.
            if (mCurrentFragment != null) {
                fragmentTransaction.remove(mCurrentFragment);
                mCurrentFragment = null;
            }
            // The transaction is committed only when the target is not already added;
            // commitAllowingStateLoss lets swaps triggered by broadcasts or dialogs run after
            // state has been saved.
            if (!fragment.isAdded()) {
                fragmentTransaction.replace(R.id.fragment, fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            LogUtil.warn(TAG, () -> "showFragmentDirectly, replace fragment");
            // Recorded under the lock even when nothing was committed, so a repeat call for the
            // same fragment returns early.
            mCurrentFragment = fragment;
        }
    }

    /**
     * 重置页面，到initial页面
     */
    public final void resetPage() {
        // Resets the shared page record only; no fragment is swapped here.
        mCablePageManager.resetPageRecord(this);
    }

    /**
     * 回到插入设备页面，并且判断内部状态是否需要重头再来
     */
    public final void resetToCablePage() {
        // With no tag yet recorded, for example before any fragment was shown, back navigation is
        // ignored.
        if (mCurrentFragmentTag == null) {
            return;
        }
        if (mFragmentMap.get(mCurrentFragmentTag) instanceof CableFragment) {
            // From the entry fragment the default back behaviour runs, which leaves this activity.
            super.onBackPressed();
            LogUtil.infoMessage(TAG, "backStackRemainCount back to other activity");
        } else {
            // From the detail page a connected cable keeps progress by stepping the record back
            // one page, while an unplugged cable restarts from the initial record.
            if (isUsbConnected()) {
                mCablePageManager.goBackCurrentPage(sActivityContext);
            } else {
                mCablePageManager.resetPageRecord(sActivityContext);
            }
            LogUtil.infoMessage(TAG, "finish go back ; current page :" + mCablePageManager.getCurrentPageRecord(sActivityContext));
            showCableFragment();
        }
    }

    /**
     * @param context 上下文
     */
    public final void registerUsbListener(Context context) {
        if (context == null) {
            LogUtil.warn(TAG, () -> "registerCheckUsbListener, context is null");
            return;
        }
        // The flag keeps the receiver from being registered twice and lets unregisterUsbListener
        // skip contexts that never registered.
        if (!mIsReceiverRegistered) {
            LogUtil.info(TAG, () -> "register receiver");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Only attach and detach are filtered here. The "com.huawei.norvovel.cable.usb" action
            // arrives as an activity intent and is handled in processExtraData.
            context.registerReceiver(mUsbPermissionReceiver, intentFilter);
            // Set only after registerReceiver returns, so a failed registration leaves the flag
            // false.
            mIsReceiverRegistered = true;
        }
    }

    /**
     * @param context 上下文
     */
    public final void unregisterUsbListener(Context context) {
        if (context == null) {
            LogUtil.warn(TAG, () -> "unregisterCheckUsbListener, context is null");
            return;
        }
        // Unregisters only when this instance registered, avoiding the exception Android throws
        // for an unknown receiver.
        if (mIsReceiverRegistered && mUsbPermissionReceiver != null) {
            LogUtil.info(TAG, () -> "unregister receiver");
            context.unregisterReceiver(mUsbPermissionReceiver);
            mIsReceiverRegistered = false;
        }
    }

    /*
     * 用户未同意过用户协议时，需要跳转到用户协议页面
     */
    public final boolean isAgreementNeeded() {
        // The agreement page is needed unless the stored preference value equals "agree"; a
        // missing value also counts as not agreed.
        return !"agree".equals(SharedPreferenceUtil.getSharedPreferenceValue(sActivityContext,
                Integer.toString(10000), "vr_handle_user_agree"));
    }

    public final boolean isUsbConnected() {
        return CableUsbUtils.isUsbConnected(sActivityContext, TAG);
    }

    /**
     * Used for back from ordinal 12: resets the page record and stored version info, shows the
     * entry fragment, then starts a device check only if a cable is present.
     */
    public final void resetToCablePageAndCheck() {
        mCablePageManager.resetPageRecord(sActivityContext);
        CableSaveVersionInfoManager.getInstance().reset();
        showFragment(mCableFragment);
        if (CableUsbUtils.isUsbConnected(sActivityContext, TAG)) {
            refreshCableFragment();
        }
    }

    /**
     * Filters broadcasts down to one device: vendor ID 8457 with product ID 261 passes, while a
     * device with matching vendor ID and product ID 262 is dropped.
     */
    public final void checkVidPidMatch(Context context, SafeIntent safeIntent, UsbDevice usbDevice) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            LogUtil.warnMessage(TAG, "usbManager is null, returns");
            return;
        }
        LogUtil.infoMessage(TAG, "checkVidPidMatch, usbDevice vendorId:" + usbDevice.getVendorId()
                + "usbDevice productId:" + usbDevice.getProductId());
        // Both IDs must match; any other device is logged and ignored without touching the
        // connection flag.
        if (usbDevice.getVendorId() == 8457
                && usbDevice.getProductId() == 261) {
            LogUtil.infoMessage(TAG, "Usb permission broadcast receiver traverse all device, find vid pid matching");
        } else {
            LogUtil.infoMessage(TAG, "Usb permission broadcast receiver traverse all device, no find vid pid matching");
            return;
        }
        // The action is read from the wrapped intent and handed on together with the device.
        String action = safeIntent.getAction();
        handleUsbAction(safeIntent, action, usbDevice);
    }

    /**
     * Updates mIsCableUsbConnected from the action before dispatching on the page record read at
     * entry.
     */
    public final void handleUsbAction(SafeIntent safeIntent, String action, UsbDevice usbDevice) {
        if (action == null) {
            LogUtil.warnMessage(TAG, "checkPermission action null. returns");
            return;
        }
        UpgradeState pageState = mCablePageManager.getCurrentPageRecord(sActivityContext);
        LogUtil.infoMessage(TAG, "broadcast received action is : " + action + ", page : " + pageState);
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                mIsCableUsbConnected = true;
                handleUsbAttached(pageState);
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                mIsCableUsbConnected = false;
                // Any pending check-fail delay on the entry fragment is cancelled before the
                // unplug is handled; this assumes initViews has created mCableFragment.
                mCableFragment.removeCheckFailDelay();
                handleDeviceUnplugged(usbDevice, pageState);
                break;
            default:
                LogUtil.warnMessage(TAG, "checkPermission switch abnormal branch");
                break;
        }
    }

    /**
     * 设备拔出时，判断当前页面，展示弹框或者重头来过
     *
     * @param usbDevice 设备
     * @param pageState 页面状态
     */
    public final void handleDeviceUnplugged(UsbDevice usbDevice, UpgradeState pageState) {
        LogUtil.infoMessage(TAG, "mUsbPermissionReceiver unplugged: " + usbDevice);
        switch (pageState) {
            // During entry-page version checks an unplug only resets that fragment's display; the
            // page record is left for the fragment to handle.
            case PAGE_VERSION_NEWEST:
            case PAGE_NEW_FOUND:
            case PAGE_UPDATE_CHECKING:
            case PAGE_PLUGGED_VERSION_CHECKING:
                mCableFragment.onDisplayReset();
                break;
            case DETAILED_BEFORE_UPDATE:
                // An unplug warning is shown only if some dialog is already visible, and the page
                // then falls back through resetToCablePage.
                if (CableAlertDialog.getInstance().isDialogShowing()) {
                    CableAlertDialog.getInstance().showMobileDataDialog(sActivityContext, TAG,
                            R.string.cable_dialog_ui_unplug_title, R.string.cable_dialog_ui_unplug, R.string.cable_btn_ok);
                }
                resetToCablePage();
                break;
            case DETAILED_DOWNLOADING:
                LogUtil.infoMessage(TAG, "devices detached, download cancel");
                // The download is cancelled first so no more data arrives after the warning.
                mCableDetailFragment.cancelDownload();
                CableAlertDialog.getInstance().showMobileDataDialog(sActivityContext, TAG,
                        R.string.cable_dialog_ui_unplug_title, R.string.cable_dialog_ui_unplug, R.string.cable_btn_ok);
                break;
            case DETAILED_UPGRADING:
            // Upgrading and final-failure pages only warn; the page and record are left unchanged.
            case PAGE_UPDATE_FINAL_FAILED:
                CableAlertDialog.getInstance().showMobileDataDialog(sActivityContext, TAG,
                        R.string.cable_dialog_ui_unplug_title, R.string.cable_dialog_ui_unplug, R.string.cable_btn_ok);
                break;
            case DETAILED_DOWNLOAD_SUCCESS:
                // The detail fragment is told about the detach before the warning dialog is shown.
                mCableDetailFragment.onDetachedDownloadSuccess();
                CableAlertDialog.getInstance().showMobileDataDialog(sActivityContext, TAG,
                        R.string.cable_dialog_ui_unplug_title, R.string.cable_dialog_ui_unplug, R.string.cable_btn_ok);
                break;
            case DETAILED_IS_LATEST:
                // Already-latest pages return straight to the entry fragment with no dialog.
                resetToCablePage();
                break;
            case DETAILED_DEVICES_AUTO_PLUG:
                // A detach in the auto-plug state is reported to the detail fragment as an upgrade
                // failure.
                mCableDetailFragment.sendDetachedUpgradeFailed();
                CableAlertDialog.getInstance().showMobileDataDialog(sActivityContext, TAG,
                        R.string.cable_dialog_ui_unplug_title, R.string.cable_dialog_ui_unplug, R.string.cable_btn_ok);
                break;
            case DETAILED_FIRMWARE_TO_ROM_CODE:
                // In the firmware-to-ROM-code step a detach is expected, so only the detail
                // fragment's delayed timeout is sent and no dialog appears.
                mCableDetailFragment.sendDelayedTimeout();
                break;
            default:
                LogUtil.warn(TAG, () -> "handleMessage, switch default case");
                break;
        }
    }

    /**
     * getActionBar may return null depending on the window theme, so the background is applied
     * only when a bar exists.
     */
    public final void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            ActionBarEx.setAppbarBackground(actionBar, new ColorDrawable(this.getColor(R.color.color_sub_bg)));
        }
    }

    /**
     * Shows the entry fragment without resetting the record, so the failure state stays stored.
     */
    public final void showCableFragmentAfterFailure() {
        LogUtil.infoMessage(TAG, "showFragmentAfterUpgradeFailed devices detached, change view");
        showCableFragment();
    }

    /**
     * Returns true only when the bundle holds a non-empty fragment tag and page type, and the
     * saved type equals the manager's current record.
     */
    public final boolean hasSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            LogUtil.infoMessage(TAG, "onCreate, savedInstanceState is null");
            return false;
        }
        // Both fields are assigned even when the method then returns false, so mCurrentFragmentTag
        // may keep an empty string afterwards.
        mCurrentFragmentTag = savedInstanceState.getString("current_fragment_tag", "");
        mCurrentPageType = savedInstanceState.getString("current_page_type", "");
        if (mCurrentFragmentTag == null || TextUtils.isEmpty(mCurrentFragmentTag)) {
            return false;
        }
        if (mCurrentPageType == null || TextUtils.isEmpty(mCurrentPageType)) {
            return false;
        }
        // Turns the string written by onSaveInstanceState back into an enum so it can be compared
        // with the record the page manager reports.
        UpgradeState state = UpgradeState.valueOf(mCurrentPageType);
        if (state != mCablePageManager.getCurrentPageRecord(sActivityContext)) {
            return false;
        }
        return true;
    }

    /**
     * A matching saved state reopens the saved fragment; anything else resets the record and shows
     * the entry fragment.
     */
    public final void restorePage(Bundle savedInstanceState) {
        if (hasSavedState(savedInstanceState)) {
            showFragment(mFragmentMap.get(mCurrentFragmentTag));
        } else {
            resetPage();
            showFragment(mCableFragment);
        }
    }

    public final void jumpToAgreement() {
        Intent intent = new Intent(this, MainActivity.class);
        // The boolean extra marks the jump as coming from this flow for MainActivity.
        intent.putExtra("agreement_page_jumped_from_c2c", true);
        StringUtils.startActivitySafely(sActivityContext, intent, false);
        // Finished right after starting the agreement page, so this activity does not stay in the
        // back stack half initialised.
        finish();
    }
}
