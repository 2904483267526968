/*
 * Drives the scan screen. The pair button starts a flow that makes sure Bluetooth is on, coarse
 * location permission is granted and, on Android Q, the location service is enabled; it then opens
 * a ScanningDialog whose chosen device is handed to BluetoothManager for connecting. If Bluetooth
 * is off, BluetoothManager is asked to turn it on and reports switch states through a binder
 * callback, which forwards them as messages to a main-looper handler. A permission answer comes
 * back through handleLocationPermission as another message. Two flags, set when a scan is
 * requested or a dialog opens and cleared by the dialog callbacks, gate the switch callbacks and
 * stop a second dialog opening.
 */
package com.huawei.norvovel.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.huawei.norvovel.BluetoothManager;
import com.huawei.norvovel.IBTSwitchStateAidl;
import com.huawei.norvovel.R;
import com.huawei.norvovel.commonui.ScanningDialog;
import com.huawei.norvovel.commonutil.CommonUtil;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.devicemanager.VrDeviceManager;

/**
 * Scan fragment
 *
 */
@SuppressLint("ValidFragment")
public class ScanFragment extends BaseFragment implements View.OnClickListener {
    /**
     * log tag
     */
    public static final String TAG = LogUtil.generateTag(ScanFragment.class.getSimpleName());

    /**
     * True from the scan button press until the scanning dialog reports a selection or cancel.
     * Bluetooth switch callbacks post UI messages only while it is set, and an early exit for
     * permission or location leaves it set.
     */
    private boolean mIsUserWantScan = false;
    /**
     * Set when a scanning dialog is opened and cleared by both of its callbacks. startScanDevice
     * refuses to open a second dialog while it is true.
     */
    private boolean mIsDuringScanning = false;

    /**
     * Moves work onto the main looper. Message 106 with arg1 3 continues the scan once Bluetooth
     * is on, 107 shows an opening toast, and 200 carries the permission result in arg1: 1 reruns
     * the scan checks and 0 is ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int messageWhat = msg.what;
            LogUtil.i(TAG, () -> "handleMessage, messageWhat = " + messageWhat);
            switch (messageWhat) {
                case 106:
                    if (msg.arg1 == 3) {
                        handleBluetoothSwitchOn();
                    }
                    break;
                case 107:
                    handleBluetoothOpening();
                    break;
                case 200:
                    if (msg.arg1 == 1) {
                        // allow
                        tryToStartScanDevice();
                    }
                    break;
                default:
                    LogUtil.w(TAG, () -> "handleMessage, switch default case");
                    break;
            }
        }
    };

    /**
     * Binder callback passed to enableBluetoothSwitch. It only logs states 1 and 2, and forwards
     * states 3 and 4 to mHandler, and only when the user asked to scan.
     */
    private IBTSwitchStateAidl.Stub mBluetoothSwitchStateAidlCallback = new IBTSwitchStateAidl.Stub() {
        @Override
        public void onBTSwitchStateCallBack(int switchState) {
            LogUtil.i(TAG, () -> "mBluetoothSwitchStateAidlCallback onBTSwitchStateCallBack, switchState = " + switchState);
            switch(switchState) {
                case 1:
                    LogUtil.i(TAG, () -> "STATE_OFF");
                    break;
                case 2:
                    LogUtil.i(TAG, () -> "STATE_TURNING_OFF");
                    break;
                case 3:
                    LogUtil.i(TAG, () -> "STATE_ON");
                    if (mIsUserWantScan) {
                        // arg1 repeats the state, so the handler checks it again before scanning;
                        // arg2 is not read.
                        mHandler.sendMessage(mHandler.obtainMessage(106, 3, -1));
                    }
                    break;
                case 4:
                    LogUtil.i(TAG, () -> "STATE_TURNING_ON");
                    if (mIsUserWantScan) {
                        mHandler.sendMessage(mHandler.obtainMessage(107));
                    }
                    break;
                default:
                    LogUtil.w(TAG, () -> "onBTSwitchStateCallBack, switch default case");
                    break;
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = false;
            if (CommonUtil.checkAidlPermission(getCallingUid()) == -1) {
                LogUtil.e(TAG, () -> "mBluetoothSwitchStateAidlCallback onTransact, check aidl permission fail");
                return result;
            }

            result = super.onTransact(code, data, reply, flags);
            return result;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG, () -> "enter onCreate");
        // The action bar is set up in onCreate, before the view exists. If mActionBar is null at
        // that point, initActionBar only logs a warning.
        initActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.i(TAG, () -> "enter onCreateView");
        View content = inflater.inflate(R.layout.activity_main_ui_scan, container, false);
        Button scanButton = content.findViewById(R.id.btn_vr_pair);
        scanButton.setOnClickListener(this);
        return content;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_vr_pair:
                startSearchBluetoothDevice();
                break;
            default:
                LogUtil.w(TAG, () -> "onClick, switch default case");
                break;
        }

    }

    private void initActionBar() {
        if (mActionBar == null) {
            LogUtil.w(TAG, () -> "ScanFragment, mActionBar is null");
            return;
        }

        mActionBar.setTitle(R.string.app_name);
        mActionBar.setLeftButtonVisibility(View.GONE);
        mActionBar.setRightButtonVisibility(View.GONE);
        mActionBar.setRedDotVisibility(View.GONE);
    }

    /**
     * Records the user's intent before anything else, so the switch callback knows to continue. If
     * the switch is already in state 3, the scan checks run at once. Any other state asks
     * BluetoothManager to turn Bluetooth on, and the scan resumes later from message 106.
     */
    private void startSearchBluetoothDevice() {
        int bluetoothSwitchState = BluetoothManager.getInstance().getBluetoothSwitchState();
        LogUtil.i(TAG, () -> "enter startSearchBluetoothDevice, bluetoothSwitchState = " + bluetoothSwitchState);
        mIsUserWantScan = true;

        if (bluetoothSwitchState != 3) {
            // start to on bluetooth
            BluetoothManager.getInstance().enableBluetoothSwitch(mBluetoothSwitchStateAidlCallback);
        } else {
            tryToStartScanDevice();
        }
    }

    /**
     * Hands the selected device to BluetoothManager. This fragment does not watch the result of
     * the connection.
     */
    private void startConnectDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.w(TAG, () -> "startConnectDevice, deviceInfo is null");
            return;
        }

        BluetoothManager.getInstance().connectVrDevice(deviceInfo);
    }

    private void handleBluetoothSwitchOn() {
        if (mActivity == null) {
            LogUtil.w(TAG, () -> "handleBluetoothSwitchOn, mActivity is null");
            return;
        }

        Toast.makeText(mActivity, R.string.bluetooh_scan, Toast.LENGTH_LONG).show();
        tryToStartScanDevice();
    }

    private void handleBluetoothOpening() {
        LogUtil.i(TAG, () -> "enter handleBluetoothOpening");
        if (mActivity == null) {
            LogUtil.w(TAG, () -> "mActivity is null");
            return;
        }

        Toast.makeText(mActivity, R.string.bluetooh_opening, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs the checks in order on every call. If the coarse location permission is missing, it is
     * requested, and the answer returns through handleLocationPermission to call this method
     * again. If the location service is off on Android Q, the settings prompt is shown. Only when
     * both checks pass does the dialog open.
     */
    private void tryToStartScanDevice() {
        // 1 android style permission, 2 location service
        if (!canStartScanDevices()) {
            // request scan permission
            requestScanPermission();
        } else if (needEnableLocation()) {
            // android Q, need enable location service
            notifyUserEnableLocation();
        } else {
            startScanDevice();
        }
    }

    private void startScanDevice() {
        LogUtil.i(TAG, () -> "enter startScanDevice");
        if (mActivity == null) {
            LogUtil.w(TAG, () -> "mActivity is null");
            return;
        }

        if (mIsDuringScanning) {
            LogUtil.i(TAG, () -> "already during scan, return");
            return;
        }

        // The scan list is emptied before the dialog is built, because ScanningDialog's
        // constructor binds its adapter to the current list.
        BluetoothManager.getInstance().clearScanningList();

        mIsDuringScanning = true;
        // Both callbacks reset the two flags, so the next button press can start a fresh scan.
        ScanningDialog scanningDialog = new ScanningDialog(mActivity);
        scanningDialog.setOnSelectDevice(new ScanningDialog.OnSelectDevice() {
            @Override
            public void onSelectDevice(DeviceInfo deviceInfo) {
                mIsUserWantScan = false;
                mIsDuringScanning = false;

                if (deviceInfo == null) {
                    LogUtil.w(TAG, () -> "onSelectDevice, deviceInfo is null");
                    return;
                }

                // Only a masked form of the identify is written to the log.
                LogUtil.i(TAG, () -> "onSelectDevice, identify = " + VrDeviceManager.getInstance().maskIdentify(
                    deviceInfo.getDeviceIdentify()));

                ScanFragment.this.startConnectDevice(deviceInfo);
            }

            @Override
            public void onScanCancel() {
                LogUtil.i(TAG, () -> "onScanCancel");
                mIsUserWantScan = false;
                mIsDuringScanning = false;
            }
        });
        scanningDialog.showScanningDialog(mActivity);
    }

    private boolean canStartScanDevices() {
        LogUtil.i(TAG, () -> "enter canStartScanDevices");
        if (mActivity == null) {
            LogUtil.w(TAG, () -> "mActivity is null");
            return false;
        }

        // Only ACCESS_COARSE_LOCATION is checked. A missing activity counts as not granted, which
        // sends tryToStartScanDevice to requestScanPermission, and that method then returns
        // without doing anything.
        return (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED);
    }

    private void requestScanPermission() {
        if (mActivity == null) {
            return;
        }

        // With an activity as target, the answer goes to the hosting activity's permission-result
        // callback, tagged with request code 2, not to this fragment.
        ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
    }

    /**
     * Returns true only on Android Q when a LocationManager reports location off. Other versions,
     * a null activity or a missing LocationManager all skip the location step.
     */
    private boolean needEnableLocation() {
        if (!CommonUtil.isAndroidQ()) {
            return false;
        }

        if (null == mActivity) {
            return false;
        }

        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && !locationManager.isLocationEnabled();
    }

    /**
     * The dialog cannot be dismissed by back press, so the user must pick one of its two buttons.
     * Neither button resumes the scan.
     */
    private void notifyUserEnableLocation() {
        if (null == mActivity) {
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        AlertDialog dialog = dialogBuilder.setMessage(mActivity.getString(R.string.hint_turn_on_location_service))
                .setPositiveButton(mActivity.getString(R.string.jump_to_turn_on_location_service),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // There is no interface to catch the return now, and the result can only be detected by manual user
                                Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Only opens the system location settings screen. Nothing reads a
                                // result back, so the scan has to be started again afterwards.
                                startActivity(locationIntent);
                            }
                        })
                .setNegativeButton(mActivity.getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Location permissions handle
     *
     * @param isAllowPermission if permission switch open return true, otherwise return false
     */
    public void handleLocationPermission(boolean isAllowPermission) {
        // Called from outside the fragment with the permission answer. Posting message 200 keeps
        // the retry on the main thread, and an arg1 of 1 for granted leads to
        // tryToStartScanDevice.
        mHandler.sendMessage(mHandler.obtainMessage(200, (isAllowPermission ? 1 : 0), -1));
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.i(TAG, () -> "enter onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, () -> "enter onDestroy");
    }
}
