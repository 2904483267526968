/*
 * Looks up attached USB devices through UsbManager by product and vendor id. getSpecificDevice
 * scans the manager's device list and returns the first match or null. isDeviceAttached wraps that
 * lookup as a logged boolean, and isDefaultDeviceAttached applies one fixed id pair. A null
 * context, a missing service or an empty device list all yield null, and so false.
 */
package app.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

public class UsbDeviceUtil {
    public static final String TAG = LogUtil.buildTag("Hw6dofUtil");

    /**
     * 查询指定USB设备
     *
     * @param context 应用程序上下文环境
     * @param productId 产品id
     * @param vendorId 供应商id
     * @return 指定USB设备
     */
    public static UsbDevice getSpecificDevice(Context context, int productId, int vendorId) {
        if (context == null) {
            LogUtil.warnMessage(TAG, "getSpecificDevice, context is null");
            return null;
        }
        Object systemService = context.getSystemService(Context.USB_SERVICE);
        // instanceof is false for null, so this also covers a missing service without a separate
        // null test.
        if (!(systemService instanceof UsbManager)) {
            LogUtil.warnMessage(TAG, "getSpecificDevice, usbManager is invalid");
            return null;
        }
        UsbManager usbManager = (UsbManager) systemService;

        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        if (usbDeviceList == null || usbDeviceList.size() == 0) {
            LogUtil.warnMessage(TAG, "getSpecificDevice, usbDeviceList is empty");
            return null;
        }

        // getDeviceList returns a HashMap with unspecified iteration order, so when several
        // attached devices share the ids, which one is returned is not fixed.
        for (Map.Entry<String, UsbDevice> usbDeviceEntry : usbDeviceList.entrySet()) {
            if (usbDeviceEntry == null) {
                continue;
            }
            UsbDevice usbDeviceTmp = usbDeviceEntry.getValue();
            if (isSpecificDevice(usbDeviceTmp, productId, vendorId)) {
                return usbDeviceTmp;
            }
        }
        return null;
    }

    /**
     * 查看默认的6dof设备是否存在
     *
     * @param context 应用程序上下文环境
     * @return 默认的6dof设备是否存在
     */
    public static boolean isDefaultDeviceAttached(Context context) {
        // The first constant is passed as the product id and the second as the vendor id, matching
        // isDeviceAttached's parameter order.
        return isDeviceAttached(context, 14857, 4817);
    }

    /**
     * 判断设备是否为特定productId和vendorId的设备
     *
     * @param device 设备
     * @param productId 产品id
     * @param vendorId 供应商id
     * @return 是否为特定设备
     */
    public static boolean isSpecificDevice(UsbDevice device, int productId, int vendorId) {
        if (device == null) {
            LogUtil.warnMessage(TAG, "isSpecificDevice, device is null");
            return false;
        }
        // Both ids must match; a device with the right vendor id but another product id is
        // rejected.
        return device.getProductId() == productId && device.getVendorId() == vendorId;
    }

    /**
     * 查询指定设备是否存在
     *
     * @param context 应用程序上下文环境
     * @param productId 产品id
     * @param vendorId 供应商id
     * @return 指定设备是否存在
     */
    public static boolean isDeviceAttached(Context context, int productId, int vendorId) {
        UsbDevice usbDevice = getSpecificDevice(context, productId, vendorId);
        boolean isDefinedDeviceFind = usbDevice != null;
        // Logs the ids and the outcome on every call, whether or not the device is found.
        LogUtil.infoMessage(TAG,
            "UsbDevice [pid = " + productId + ", " + "vid = " + vendorId + "] is" + (isDefinedDeviceFind ? "" : " not") + " attached");
        return isDefinedDeviceFind;
    }
}
