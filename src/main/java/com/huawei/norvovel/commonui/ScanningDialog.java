/*
 * Shows a non-cancelable single-choice dialog that lists Bluetooth devices while a discovery runs,
 * and reports the user's pick or cancel to an OnSelectDevice listener. The constructor binds the
 * adapter to the scan list held by BluetoothManager, and showScanningDialog builds the dialog and
 * then starts discovery. Each discovered device is posted to a main-looper handler, which adds it
 * to BluetoothManager's scan list if it is new and refreshes the adapter. An item click or the
 * cancel button stops discovery and closes the dialog; cancel also clears the scan list.
 */
package com.huawei.norvovel.commonui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.norvovel.BluetoothManager;
import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.ui.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide display scanning device dialog
 *
 */
public class ScanningDialog {
    private static final String TAG = LogUtil.generateTag(ScanningDialog.class.getSimpleName());

    /**
     * When click item, listener can receive the selected device
     */
    public interface OnSelectDevice {
        /**
         * listener method
         *
         * @param deviceInfo is selected device info
         */
        void onSelectDevice(DeviceInfo deviceInfo);

        /**
         * listener method, just use set data flag because of user cancel operation
         */
        void onScanCancel();
    }

    /**
     * Adapter over the scan list. It stays null when the constructor gets a null context, and the
     * refresh step then skips the notify.
     */
    private DeviceListAdapter mDeviceListAdapter = null;

    /**
     * Runs on the main looper, so devices reported by the discovery callback are added and shown
     * on the UI thread whatever thread that callback uses. Message 1 carries a DeviceInfo in obj,
     * and any other obj type is dropped.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj instanceof DeviceInfo) {
                        DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
                        handleRefreshUi(deviceInfo);
                    }
                    break;
                default:
                    LogUtil.w(TAG, () -> "handleMessage, switch default case");
                    break;
            }
        }
    };

    /**
     * Set through setOnSelectDevice. While it is null, a click or cancel is still handled, but no
     * one is notified.
     */
    private OnSelectDevice mDeviceSelectListener = null;

    /**
     * constructor
     *
     * @param context the current application context
     */
    public ScanningDialog(Context context) {
        if (context == null) {
            LogUtil.w(TAG, () -> "ScanningDialog, context is null");
            return;
        }

        // A null list from BluetoothManager is replaced by an empty list, so the adapter always
        // gets a non-null list.
        List<DeviceInfo> scanDeviceList = BluetoothManager.getInstance().acquireScanningList();
        if (scanDeviceList == null) {
            scanDeviceList = new ArrayList<>(0);
        }
        mDeviceListAdapter = new DeviceListAdapter(context, scanDeviceList);
    }

    /**
     * show scanning dialog
     *
     * @param context the current application context
     */
    public void showScanningDialog(Context context) {
        LogUtil.i(TAG, () -> "enter showScanningDialog");

        if (context == null) {
            LogUtil.w(TAG, () -> "context is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alertdialog_title);
        // Item 0 starts as the checked position. A click on any row goes straight to
        // processClickChoiceItem, which closes the dialog, so no separate confirm step exists.
        builder.setSingleChoiceItems(mDeviceListAdapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                processClickChoiceItem(dialog, which);
            }
        });
        // The positive button carries the cancel label and ends the scan rather than confirming a
        // choice.
        builder.setPositiveButton(R.string.alertdialog_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                processCancelDialog(dialog);
            }
        });

        final AlertDialog dialog = builder.create();
        // With cancelable off, back press and outside touches do not close the dialog, so it
        // closes only through an item click or the cancel button.
        dialog.setCancelable(false);

        // show dialog and start scan, discovered devices are shown through the handler
        dialog.show();
        // Discovery starts only after the dialog is shown. Each found device is wrapped in a
        // message with what 1 and handed to mHandler instead of touching the adapter from the
        // callback.
        BluetoothManager.getInstance().startVrDeviceDiscovery(1, new BluetoothManager.DiscoverListener() {
            @Override
            public void onDiscoverDevice(DeviceInfo deviceInfo) {
                mHandler.sendMessage(
                    mHandler.obtainMessage(1, deviceInfo));
            }
        });
    }

    /**
     * set select device callback listener
     *
     * @param deviceSelectListener reference to a {@link OnSelectDevice} object
     */
    public void setOnSelectDevice(OnSelectDevice deviceSelectListener) {
        mDeviceSelectListener = deviceSelectListener;
    }

    /**
     * Cancels discovery and dismisses the dialog before reading BluetoothManager's scan list,
     * where which is the clicked row's index. With 3 devices, rows 0 to 2 pass and row 3 fails the
     * size check, which returns without notifying the listener.
     */
    private void processClickChoiceItem(DialogInterface dialog, int which) {
        BluetoothManager.getInstance().cancelVrDeviceDiscovery();

        // close dialog
        if (dialog != null) {
            dialog.dismiss();
        }

        // get choice device
        List<DeviceInfo> deviceInfoList = BluetoothManager.getInstance().acquireScanningList();
        if (deviceInfoList == null) {
            LogUtil.w(TAG, () -> "deviceInfoList is null");
            return;
        }

        int listSize = deviceInfoList.size();
        if ((listSize == 0) || (which > (listSize - 1))) {
            LogUtil.w(TAG, () -> "Click item position invalid");
            return;
        }

        DeviceInfo choiceDeviceInfo = deviceInfoList.get(which);
        if (choiceDeviceInfo == null) {
            LogUtil.w(TAG, () -> "deviceInfo is null");
            return;
        }

        // pass a copy of identify and name of the chosen device
        DeviceInfo seletedDeviceInfo = new DeviceInfo();
        seletedDeviceInfo.setDeviceIdentify(choiceDeviceInfo.getDeviceIdentify());
        seletedDeviceInfo.setDeviceName(choiceDeviceInfo.getDeviceName());
        if (mDeviceSelectListener != null) {
            mDeviceSelectListener.onSelectDevice(seletedDeviceInfo);
        }
    }

    /**
     * Dismisses the dialog and tells the listener first, then clears BluetoothManager's scan list
     * and cancels discovery. Unlike an item click, this discards the collected devices.
     */
    private void processCancelDialog(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }

        if (mDeviceSelectListener != null) {
            mDeviceSelectListener.onScanCancel();
        }

        BluetoothManager.getInstance().clearScanningList();
        BluetoothManager.getInstance().cancelVrDeviceDiscovery();
    }

    /**
     * Discovery may report the same device more than once. checkDeviceExist filters these repeats,
     * so a device already stored is neither added again nor triggers a refresh.
     */
    private void handleRefreshUi(DeviceInfo deviceInfo) {
        // Add discovered device to list adapter
        if (!BluetoothManager.getInstance().checkDeviceExist(deviceInfo)) {
            BluetoothManager.getInstance().updateScanDeviceList(deviceInfo);
            // refresh list
            if (mDeviceListAdapter != null) {
                mDeviceListAdapter.notifyDataSetChanged();
                LogUtil.i(TAG, () -> "mDeviceListAdapter.notifyDataSetChanged()");
            }
        }
    }
}
