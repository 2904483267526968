/*
 * Stand-in for Android's USB service toward the app, for the stand-in cable (Cable): Robolectric's
 * ShadowUsbManager plus what Android does that it leaves out. openDevice gives a connection only to a device
 * that is attached and that the app may use (Android's UsbManager returns null otherwise), and binds it to the
 * cable's chip. requestPermission shows the "allow access" dialog: the user answers as the cable was told
 * (Cable.userAccepts), Android records the grant and sends the app's PendingIntent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED on the main looper (at once with true when access was already given). The device list
 * and grants are guarded, since the cable leaves and joins the bus from its own thread.
 */
package cable;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;

/** UsbManager as Android runs it, for the stand-in cable. */
@Implements(UsbManager.class)
public class ShadowCableUsbManager extends ShadowUsbManager {
    private static final Object LOCK = new Object();

    @Override
    @Implementation
    protected HashMap<String, UsbDevice> getDeviceList() {
        synchronized (LOCK) {
            return super.getDeviceList();
        }
    }

    @Override
    @Implementation
    protected boolean hasPermission(UsbDevice device) {
        synchronized (LOCK) {
            return super.hasPermission(device);
        }
    }

    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        Cable cable = Cable.of(device);
        if (cable == null) {
            return super.openDevice(device);
        }
        synchronized (LOCK) {
            if (!super.getDeviceList().containsKey(device.getDeviceName()) || !super.hasPermission(device)) {
                return null;
            }
        }
        UsbDeviceConnection connection = super.openDevice(device);
        ((ShadowCableConnection) Shadow.extract(connection)).open(cable, device);
        return connection;
    }

    /** The "allow access" dialog and its answer, sent back through the app's PendingIntent. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Cable cable = Cable.of(device);
            boolean granted;
            synchronized (LOCK) {
                granted = super.hasPermission(device)
                    || cable != null && cable.userAnswer() && super.getDeviceList().containsKey(device.getDeviceName());
                if (granted) {
                    grantPermission(device);
                }
            }
            Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                // The app cancelled its request: nobody to tell.
            }
        });
    }

    void attach(UsbDevice device) {
        synchronized (LOCK) {
            addOrUpdateUsbDevice(device, false);
        }
    }

    void detach(UsbDevice device) {
        synchronized (LOCK) {
            removeUsbDevice(device);
        }
    }

    void allow(UsbDevice device) {
        synchronized (LOCK) {
            grantPermission(device);
        }
    }
}
