package app.cable.upgrade;

import android.content.Context;

import cable.upgrade.manager.CableUiPageManager;
import cable.upgrade.state.UpgradeState;
import app.cable.util.CableUpgradeUtils;
import app.cable.util.CableUtils;
import ota.handler.StatusListener;
import ota.FirmwareFileUtil;
import ota.version.info.ServerVersionInfo;
import app.util.LogUtil;

/**
 * Cable Firmware Upgrader
 */
public class FirmwareUpgrader implements Runnable {
    public static final String TAG = CableUtils.generateCommonTag("ValroViaFirmwareUpgrader_Thread");
    public StatusListener cableDevice;
    public Context context;
    /**
     * Guards only the running flag. isRunning reads it under the same lock, so another thread sees
     * the value run last set.
     */
    public final Object lock = new Object();
    public ServerVersionInfo firmwareSource;
    public CableUiPageManager pageManager;
    public boolean running = false;
    public boolean cancelled = false;

    /**
     * Firmware Upgrader Constructor
     *
     * @param context         context
     * @param cableDevice     cable device
     * @param firmwareSource  firmware source
     */
    public FirmwareUpgrader(Context context, StatusListener cableDevice, ServerVersionInfo firmwareSource) {
        this.context = context;
        this.cableDevice = cableDevice;
        this.firmwareSource = firmwareSource;
        pageManager = CableUiPageManager.getInstance();
    }

    //use this method to cancel the firmware upgrade process
    public void cancel() {
        LogUtil.infoMessage(TAG, "upgrade cancel, stop send delay upgrade fail message");
        // Only checked when the jump to ROM code fails, where it suppresses the
        // onError(0) report. It does not stop a ROM code write already under way.
        cancelled = true;
    }


    /**
     * change Cable Ui Page Type
     *
     * @param type page type
     */
    public final void changePageType(UpgradeState type) {
        // Without a page manager or context the page change is skipped and the upgrade carries on.
        if (pageManager == null || context == null) {
            LogUtil.warnMessage(TAG, "changeCablePageType, mCablePageManager and mContext is null");
            return;
        }
        pageManager.setCurrentPageRecord(type, context);
    }

    /**
     * delete the firmware image file
     *
     */
    public final void deleteFirmwareFile() {
        // The name is rebuilt from firmwareSource rather than taken as an argument, so this always
        // targets the image for this upgrader's source.
        String path = FirmwareFileUtil.getFirmwareFileName(firmwareSource);
        boolean result = FirmwareFileUtil.deleteFile(FirmwareFileUtil.getFirmwarePath(context, path));
        LogUtil.info(TAG, () -> "Upgrade is delete OK : " + result);
    }

    /**
     * if is running
     *
     * @return boolean if running
     */
    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    /**
     * Upgrade Rom Code
     *
     * @param path path
     */
    public final void upgradeRomCode(String path) {
        LogUtil.info(TAG, () -> "Now in ROM CODE, Do FW Upgrade");
        // onProgress(0) is sent before writing. Success then sends onProgress(100) and
        // onSuccess, and failure sends onError(0).
        cableDevice.onProgress(0);
        if (CableUpgradeUtils.doUpgrade(context, path, cableDevice)) {
            cableDevice.onProgress(100);
            cableDevice.onSuccess();
            LogUtil.info(TAG, () -> "Upgrade Firmware OK, delete bin next");
        } else {
            cableDevice.onError(0);
            LogUtil.warn(TAG, () -> "Upgrade Firmware status rom code failed");
        }
        // Runs on both outcomes, so the image file is removed after a failed write as well.
        deleteFirmwareFile();
    }


    /**
     * Start Running the Upgrade Process
     *
     */
    @Override
    public void run() {
        LogUtil.infoMessage(TAG, "CableFirmwareUpgrader run lock set");
        synchronized (lock) {
            running = true;
        }
        if (context == null || cableDevice == null || firmwareSource == null) {
            LogUtil.warn(TAG, () -> "run, param invalid");
            synchronized (lock) {
                running = false;
            }
            return;
        }
        // get firmware file name
        String firmwareFileName = FirmwareFileUtil.getFirmwareFileName(firmwareSource);
        LogUtil.infoMessage(TAG, "firmwareFileName : " + firmwareFileName);
        //get Cable Version
        int version = CableUpgradeUtils.fetchVersion(context);
        // The version packs four bytes, most significant first. The byte casts are signed, so a
        // part of 0x80 or above logs as negative; for example 0xA0 logs as -96.
        LogUtil.info(TAG, () -> "Current Version 0 = " + (byte) (version >> 24));
        LogUtil.info(TAG, () -> "Current Version 1 = " + (byte) (version >> 16));
        LogUtil.info(TAG, () -> "Current Version 2 = " + (byte) (version >> 8));
        LogUtil.info(TAG, () -> "Current Version 3 = " + (byte) version);
        int devStatus = CableUpgradeUtils.queryDeviceState(context);
        LogUtil.infoMessage(TAG, "devStatus 3 means need to change to rom code, 2 means is already rom code: " + devStatus);
        //if ROM_CODE, means device has already jumped to ROM CODE, you can right into the ROM CODE UPGRADE PROCESS
        if (devStatus == 2) {
            // change page type to upgrading
            changePageType(UpgradeState.DETAILED_UPGRADING);
            // Status 2 means the device is already in ROM code, so the image is written right
            // away. The file name, not a full path, is passed here.
            upgradeRomCode(firmwareFileName);
        } else {
            switch (devStatus) {
                case 3:
                    //if already in firmware code, switch to ROM CODE
                    LogUtil.info(TAG, () -> "now in firmware code, go to jump to rom code, and WAIT FOR THE USB PLUG BROADCAST");
                    changePageType(UpgradeState.DETAILED_FIRMWARE_TO_ROM_CODE);
                    // This branch only requests the jump. No image is written during this run, and
                    // running drops back to false once jumpToRom returns.
                    boolean result = CableUpgradeUtils.jumpToRom(context);
                    if (!result) {
                        if (!cancelled) {
                            cableDevice.onError(0);
                        }
                        LogUtil.warn(TAG, () -> "upgrade firmware status jumping to rom code failed");
                    } else {
                        LogUtil.info(TAG, () -> "jumped to rom succeed");
                    }
                    break;
                default:
                    // Any other status leaves the page and device untouched and just ends the run.
                    LogUtil.warnMessage(TAG, "CableFirmwareUpgrader, not jumping to rom code, not rom code, switch abnormal");
                    break;
            }
        }
        synchronized (lock) {
            running = false;
        }
        LogUtil.infoMessage(TAG, "CableFirmwareUpgrader run lock release");
    }

}
