/*
 * Two no-argument notifications, one on open and one on close.
 */
package app.device.callback;

public interface OpenCloseCallback {
    void onOpen();

    void onClose();
}
