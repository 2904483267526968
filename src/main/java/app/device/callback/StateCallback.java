/*
 * Single notification carrying an integer state value to the listener.
 */
package app.device.callback;

public interface StateCallback {
    void onState(int state);
}
