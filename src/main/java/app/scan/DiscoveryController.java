/*
 * Runs a device discovery through VrDeviceManager and reports one connectable device to a
 * DiscoveryCallback. Listener events are posted to a main-looper Handler, so state changes and
 * callbacks happen on the main thread. Message 0 carries a found DeviceInfo, and message 1 signals
 * the end of discovery. A device not already in the manager's scan list is added to it, discovery
 * is cancelled, and the first entry of that list is reported. The callback is read only when each
 * message is handled, so set it before events arrive or they are lost.
 */
package app.scan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.vr.VrDeviceManager;
import app.util.LogUtil;

import com.huawei.norvovel.datatype.DeviceInfo;

import java.util.List;

/**
 * 扫描处理器
 */
public class DiscoveryController {
    public static final String TAG = LogUtil.buildTag("ScanningHandler");

    /**
     * Any other message code is logged and ignored. A message 0 whose obj is not a DeviceInfo is
     * dropped.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int messageWhat = msg.what;
            LogUtil.info(TAG, () -> "mHandler, messageWhat = " + messageWhat);
            switch (messageWhat) {
                case 0:
                    // 处理获取到的手柄信息
                    if (msg.obj instanceof DeviceInfo) {
                        DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
                        handleDiscoveredDevice(deviceInfo);
                    }
                    break;
                case 1:
                    notifyDiscoveryFinished();
                    break;
                default:
                    LogUtil.warn(TAG, () -> "handleMessage, switch default case");
                    break;
            }
        }
    };

    public DiscoveryCallback callback;

    /**
     * 扫描回调
     */
    public interface DiscoveryCallback {
        void onDeviceFound(DeviceInfo deviceInfo);

        void onFinished();
    }

    /**
     * 开始扫描
     */
    public void startDiscovery() {
        LogUtil.info(TAG, () -> "enter startDiscoverDevice");
        VrDeviceManager.getInstance().startVrDeviceDiscovery(new VrDeviceManager.DiscoverListener() {
            @Override
            public void onDiscoveryFinished() {
                handler.sendMessage(handler.obtainMessage(1));
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                handler.sendMessage(handler.obtainMessage(0, deviceInfo));
            }
        });
    }

    /**
     * Only a device for which checkDeviceExist returns false is added and triggers a report; any
     * other device is ignored.
     */
    public final void handleDiscoveredDevice(DeviceInfo deviceInfo) {
        if (!VrDeviceManager.getInstance().checkDeviceExist(deviceInfo)) {
            VrDeviceManager.getInstance().updateScanDeviceList(deviceInfo);
            notifyConnectableDevice();
        }
    }

    public final void notifyDiscoveryFinished() {
        if (null != callback) {
            callback.onFinished();
        }
    }

    /**
     * Reports the list's first entry, which need not be the device just added, as a fresh
     * DeviceInfo that carries only its identify and name values. Discovery is cancelled before the
     * list checks, so an empty or null list still stops the scan.
     */
    public final void notifyConnectableDevice() {
        VrDeviceManager.getInstance().cancelVrDeviceDiscovery();
        List<DeviceInfo> deviceInfoList = VrDeviceManager.getInstance().getScannedDevices();
        if (null == deviceInfoList) {
            LogUtil.warn(TAG, () -> "notifyConnectDiscoveredDevice, deviceInfoList is null");
            return;
        }
        if (0 == deviceInfoList.size()) {
            LogUtil.warn(TAG, () -> "notifyConnectDiscoveredDevice, device list length is 0");
            return;
        }

        // 停止扫描后取列表中的第一个手柄
        DeviceInfo deviceInfo = deviceInfoList.get(0);
        if (null == deviceInfo) {
            LogUtil.warn(TAG, () -> "notifyConnectDiscoveredDevice, deviceInfo is null");
            return;
        }

        DeviceInfo info = new DeviceInfo();
        info.setDeviceIdentify(deviceInfo.getDeviceIdentify());
        info.setDeviceName(deviceInfo.getDeviceName());

        if (null != callback) {
            callback.onDeviceFound(info);
        }
    }

    /**
     * 设置扫描回调
     *
     * @param callback 扫描回调，onDeviceFound回调当前扫描到的手柄，onFinished表示当前扫描结束
     */
    public void setCallback(DiscoveryCallback callback) {
        this.callback = callback;
    }
}
