package ota.handler;

/**
 * Listener for start, progress and error code of a task.
 */
public interface StatusListener {
    void onStart();

    void onProgressUpdate(int progress);

    void onStatusError(int errorCode);
}
