package app.device.callback;

/**
 * Results of a firmware transfer: the controller's check result, the progress, and a failure
 * with its code and text.
 */
public interface CommandCallback {
    void onCheckResult(int status);

    void onProgress(int progress);

    void onFailed(int status, String message);
}
