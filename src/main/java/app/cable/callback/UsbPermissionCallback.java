package app.cable.callback;

/**
 * CableUpgrade Usb Permission Callback
 */
public interface UsbPermissionCallback {
    /**
     * Action when get version
     *
     * @param version version
     */
    void onVersion(String version);

    /**
     * Action when the permission request is pending
     */
    void onPermissionPending();

    /**
     * Action when the permission is granted
     */
    void onPermissionGranted();
}
