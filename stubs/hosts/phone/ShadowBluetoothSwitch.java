/*
 * Stand-in for the phone's Bluetooth switch under Robolectric (name it in @Config(shadows = ...)). When an app turns
 * Bluetooth on (BluetoothAdapter.enable, as after the user allowed it), the adapter goes through "turning on" to
 * "on" and the system broadcasts ACTION_STATE_CHANGED for each step, as Android does; Robolectric's own shadow only
 * sets the state, with no broadcast.
 */
package phone;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The Bluetooth adapter with the system's state broadcasts. */
@Implements(BluetoothAdapter.class)
public class ShadowBluetoothSwitch extends ShadowBluetoothAdapter {
    /** Turns Bluetooth on: "turning on" now, "on" a moment later, each with its broadcast. */
    @Implementation
    @Override
    protected boolean enable() {
        if (getState() == BluetoothAdapter.STATE_ON || getState() == BluetoothAdapter.STATE_TURNING_ON) {
            return true;
        }
        moveTo(BluetoothAdapter.STATE_TURNING_ON);
        new Handler(Looper.getMainLooper()).post(() -> moveTo(BluetoothAdapter.STATE_ON));
        return true;
    }

    private void moveTo(int state) {
        int previous = getState();
        setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
            .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
