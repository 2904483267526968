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
     * Action when attach
     */
    void onAttach();

    /**
     * Action when detach
     */
    void onDetach();
}
