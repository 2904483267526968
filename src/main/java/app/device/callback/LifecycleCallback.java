/*
 * Four no-argument notifications: begin, end, success and failure of some operation.
 */
package app.device.callback;

public interface LifecycleCallback {
    void onBegin();

    void onEnd();

    void onSuccess();

    void onFailure();
}
