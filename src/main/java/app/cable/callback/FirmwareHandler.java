package app.cable.callback;

import cable.upgrade.state.UpgradeState;

/**
 * Firmware Handler
 */
public interface FirmwareHandler {

    /**
     * Set the Cable UI page type
     *
     * @param state CableUpgradeState
     */
    void setPageType(UpgradeState state);

    /**
     * Start transfer firmware
     *
     * @param startProgress       start progress
     * @param object              Object
     * @param transferCallback TransferCallback
     */
    void startTransfer(int startProgress, Object object, TransferCallback transferCallback);

    /**
     * Handle the device status
     *
     * @param status device status
     */
    void onStatus(int status);
}
