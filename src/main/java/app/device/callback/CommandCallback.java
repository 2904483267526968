package app.device.callback;

/**
 * onMessage pairs a status with text; onCommand and onCode carry only an int.
 */
public interface CommandCallback {
    void onCommand(int status);

    void onCode(int code);

    void onMessage(int status, String message);
}
