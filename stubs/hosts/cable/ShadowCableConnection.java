/*
 * Stand-in for a UsbDeviceConnection to the stand-in cable (Cable): Robolectric's ShadowUsbDeviceConnection,
 * whose control transfers are carried to the cable's chip. As on Android, a buffer too short for the length is
 * refused, and a transfer fails (-1) once the connection is closed or the device has left the bus. Connections
 * to other devices behave as Robolectric's.
 */
package cable;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** A connection to the stand-in cable. */
@Implements(UsbDeviceConnection.class)
public class ShadowCableConnection extends ShadowUsbDeviceConnection {
    private Cable cable;

    private UsbDevice device;

    private volatile boolean closed;

    void open(Cable cable, UsbDevice device) {
        this.cable = cable;
        this.device = device;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
        int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
        int length, int timeout) {
        if (cable == null) {
            return super.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout);
        }
        int bufferLength = buffer == null ? 0 : buffer.length;
        if (length < 0 || offset < 0 || offset + length > bufferLength) {
            throw new IllegalArgumentException("Buffer start or length out of bounds.");
        }
        if (closed) {
            return -1;
        }
        return cable.transfer(device, requestType, request, value, index, buffer, offset, length);
    }
}
