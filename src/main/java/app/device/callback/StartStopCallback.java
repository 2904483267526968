/*
 * Two no-argument notifications, one on start and one on stop.
 */
package app.device.callback;

public interface StartStopCallback {
    void onStart();

    void onStop();
}
