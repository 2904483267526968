/*
 * Runnable that finds the local firmware file for the given version and asks the VR device manager
 * to install it, turning the device's upgrade callbacks into StatusListener calls.
 */
package app.valrovia.ota;

import android.content.Context;
import android.text.TextUtils;

import app.util.LogUtil;
import app.vr.VrDeviceManager;
import ota.FirmwareFileUtil;
import ota.handler.StatusListener;
import ota.version.info.ServerVersionInfo;

/**
 * 固件升级任务
 *
 */
public class FirmwareUpgrader implements Runnable {
    private static final String TAG = "ota_ValroViaFirmwareUpgrader";

    public StatusListener callback;

    public ServerVersionInfo firmwareInfo;

    public Context context;

    public FirmwareUpgrader(Context context, StatusListener callback, ServerVersionInfo firmwareInfo) {
        this.context = context;
        this.callback = callback;
        this.firmwareInfo = firmwareInfo;
    }

    @Override
    public void run() {
        if (context == null || callback == null || firmwareInfo == null) {
            LogUtil.warn(TAG, () -> "run, param invalid");
            return;
        }

        String fileName = FirmwareFileUtil.getFirmwareFileName(firmwareInfo);
        String firmwarePath = FirmwareFileUtil.getFirmwarePath(context, fileName);
        // With an empty path the method returns without calling the listener, so the manager sends
        // no UI message for this run.
        if (TextUtils.isEmpty(firmwarePath)) {
            LogUtil.warn(TAG, () -> "run, firmwarePath is empty");
            return;
        }
        VrDeviceManager.getInstance().upgradeFirmware(new VrDeviceManager.UpgradeCallback() {
            @Override
            public void onUpgradeSuccess() {
                callback.onSuccess();
                // The file is deleted only after a successful install and after the listener is
                // told; a failed delete is only logged.
                boolean isSuccess = FirmwareFileUtil.deleteFile(firmwarePath);
                LogUtil.info(TAG, () -> "upgrade success, delete firmware " + (isSuccess ? "success" : "fail"));
            }

            @Override
            public void onUpgradeFailed(int deltaValue) {
                // The device's value is passed through unchanged; the manager reports it as the
                // failure code.
                callback.onError(deltaValue);
            }

            @Override
            public void onUpgradeProgress(int deltaValue) {
                callback.onProgress(deltaValue);
            }
        }, firmwarePath, firmwareInfo.getVersionName());
    }
}
