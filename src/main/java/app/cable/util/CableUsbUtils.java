package app.cable.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import app.util.LogUtil;

import com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.CableActivity;

import java.util.Map;

/**
 * <p>
 * the util used to check upgrade usb permission
 */
public class CableUsbUtils {
    public static final String logTag = CableUtils.generateCommonTag(CableUsbUtils.class.getSimpleName());

    // USB device param
    private static final int VID_BES = 0x2109;
    /**
     * Same IDs as VID_BES and PID_BES in CableUpgradeUtils, so the device granted permission here
     * is the one that class opens.
     */
    private static final int PID_BES = 0x0105;

    /**
     * <p>
     * request vli usb permission
     *
     * @param tag       tag
     * @param mContext  mContext
     * @return 0- pending for granted and grant, 1- has been granted
     */
    public static int requestUsbPermission(Context mContext, String tag) {
        // 0 covers both a pending request and nothing to ask for: bad arguments, no USB service or
        // no matching device.
        if (mContext == null || TextUtils.isEmpty(tag)) {
            LogUtil.warnMessage(tag, "doUpgradeProcess param null");
            return 0;
        }

        LogUtil.infoMessage(tag, "CableUsbPermission utils");
        UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            LogUtil.warn(tag, () -> "handleDownloadSuccess usb manager null");
            return 0;
        }

        Map<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        LogUtil.infoMessage(tag, "CableUsbPermissionChecker, listen for device plug" + deviceList.size());
        for (UsbDevice usbDevice : deviceList.values()) {
            LogUtil.infoMessage(tag, "mUsbManager.hasPermission: " + mUsbManager.hasPermission(usbDevice) + ", usbDevice : " + usbDevice);
            // A device matching both IDs that already has permission ends the scan with 1.
            if (usbDevice.getVendorId() == VID_BES && usbDevice.getProductId() == PID_BES
                    && mUsbManager.hasPermission(usbDevice)) {
                LogUtil.info(tag, () -> "mUsbManager usb permission already granted");
                return 1;
            }

            LogUtil.info(tag, () -> "mUsbManager usb permission popup");
            // The grant result arrives at CableActivity with this action. A request is sent only
            // for the device matching both IDs.
            Intent permissionIntent = new Intent(mContext, CableActivity.class);
            permissionIntent.setAction("com.huawei.norvovel.cable.usb");
            // Mutable, because the system adds the device and grant extras to this intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, permissionIntent,
                    PendingIntent.FLAG_MUTABLE);
            if (usbDevice.getVendorId() == VID_BES && usbDevice.getProductId() == PID_BES) {
                LogUtil.infoMessage(logTag, "Usb permission broadcast receiver traverse all device, find vid pid matched");
                mUsbManager.requestPermission(usbDevice, pendingIntent);
            }
        }

        return 0;
    }

    /**
     * <p>
     * check vli usb connection
     *
     * @param tag       tag
     * @param mContext  mContext
     * @return true if the vli device is connected, otherwise false
     */
    public static boolean isUsbConnected(Context mContext, String tag) {
        if (mContext == null || TextUtils.isEmpty(tag)) {
            LogUtil.warnMessage(tag, "usbIsConnection param null");
            return false;
        }

        LogUtil.infoMessage(tag, "isUsbConnected utils");
        UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            LogUtil.warn(tag, () -> "usbIsConnection usb manager null");
            return false;
        }

        Map<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        LogUtil.infoMessage(tag, "CableUsbIsConnection, listen for device plug" + deviceList.size());
        for (UsbDevice usbDevice : deviceList.values()) {
            // Checks presence only, not permission, so true does not mean the device can be
            // opened.
            if (usbDevice.getVendorId() == VID_BES && usbDevice.getProductId() == PID_BES) {
                LogUtil.infoMessage(logTag, "Usb connected all device, find vid pid matched");
                return true;
            }
        }

        return false;
    }
}
