package ota.handler;

/**
 * Listener for the success, error code and progress of a task.
 */
public interface StatusListener {
    void onSuccess();

    void onError(int errorCode);

    void onProgress(int progress);
}
