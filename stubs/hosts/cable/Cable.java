/*
 * Stand-in for the USB cable (a VIA Labs chip, vendor 0x2109, product 0x0105) and for what Android does with it,
 * under Robolectric. Plugging it in does what the phone would: the device joins UsbManager's list
 * (ShadowUsbManager), USB_DEVICE_ATTACHED is broadcast, and the app's activity whose manifest filter (meta-data
 * android.hardware.usb.action.USB_DEVICE_ATTACHED, <usb-device vendor-id product-id>) names the device is
 * opened with the device, which gives the app access to it once the user accepts. A permission request
 * (ShadowCableUsbManager) is answered as the user answers, through the app's PendingIntent with EXTRA_DEVICE
 * and EXTRA_PERMISSION_GRANTED. Control transfers on a connection opened to it (ShadowCableConnection) go to
 * its chip (VliChip), which keeps what is written to its flash. When the chip restarts it stops answering,
 * leaves the bus RESET_MILLIS later and enumerates again RE_ENUMERATE_MILLIS after that under a new name, without
 * access until granted anew.
 * System events reach the app on the main looper, as on a phone. Tests that use it need
 * {@code @Config(shadows = {ShadowCableUsbManager.class, ShadowCableConnection.class})}.
 */
package cable;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The USB cable: plug, unplug, the user's answer to USB dialogs, and what its chip holds and reports. */
public final class Cable {
    /** USB vendor id of the cable's chip. */
    public static final int VENDOR_ID = 0x2109;

    /** USB product id of the cable's chip. */
    public static final int PRODUCT_ID = 0x0105;

    /** Where a firmware image keeps its 4-byte version, most significant byte first. */
    public static final int VERSION_OFFSET = 0x100;

    /** How long after a restart request the chip drops off the bus. */
    public static final long RESET_MILLIS = 50;

    /** How long the device is off the bus when its chip restarts. */
    public static final long RE_ENUMERATE_MILLIS = 200;

    /** Version of the image a cable comes with unless told otherwise: shown by the app as 35.59.13.a0. */
    public static final int DEFAULT_VERSION = 0x355913A0;

    private static final Map<String, Cable> BY_DEVICE_NAME = new ConcurrentHashMap<>();

    private static final ScheduledExecutorService BUS = Executors.newSingleThreadScheduledExecutor(run -> {
        Thread thread = new Thread(run, "usb-bus");
        thread.setDaemon(true);
        return thread;
    });

    private static int lastAddress;

    private final Application app = RuntimeEnvironment.getApplication();

    private final Handler main = new Handler(Looper.getMainLooper());

    private final VliChip chip;

    private final ShadowCableUsbManager usb;

    private volatile boolean userAccepts = true;

    private boolean plugged;

    private boolean resetting;

    private UsbDevice device;

    /** A cable whose flash holds an image of DEFAULT_VERSION. */
    public Cable() {
        this(DEFAULT_VERSION);
    }

    /** A cable whose flash holds an image of the given version, running it. */
    public Cable(int version) {
        Object shadow = Shadow.extract(app.getSystemService(Context.USB_SERVICE));
        if (!(shadow instanceof ShadowCableUsbManager)) {
            throw new IllegalStateException(
                "needs @Config(shadows = {ShadowCableUsbManager.class, ShadowCableConnection.class})");
        }
        usb = (ShadowCableUsbManager) shadow;
        chip = new VliChip(image(version));
    }

    /**
     * A firmware image of the given version, as the chip boots it: 16 KiB, the version at VERSION_OFFSET.
     *
     * @param version the version, e.g. 0x355914A0 for 35.59.14.a0
     * @return the image bytes
     */
    public static byte[] image(int version) {
        byte[] image = new byte[0x4000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7 + (version >> 8));
        }
        for (int i = 0; i < 4; i++) {
            image[VERSION_OFFSET + i] = (byte) (version >> (24 - 8 * i));
        }
        return image;
    }

    /**
     * Writes an image of the given version into a folder under the name the update server reads as the cable
     * package ("HwC2C_<name version>.bin").
     *
     * @param folder the folder
     * @param version the version the image carries
     * @param nameVersion the version in the file name, as the server offers it
     * @return the file
     * @throws IOException when it cannot be written
     */
    public static Path writeImage(Path folder, int version, String nameVersion) throws IOException {
        Files.createDirectories(folder);
        return Files.write(folder.resolve("HwC2C_" + nameVersion + ".bin"), image(version));
    }

    /** Plugs the cable into the phone: it enumerates, and Android tells the app as it would. */
    public void plug() {
        synchronized (this) {
            if (plugged) {
                return;
            }
            plugged = true;
        }
        enumerate();
    }

    /** Pulls the cable out. */
    public void unplug() {
        synchronized (this) {
            plugged = false;
        }
        leaveBus();
    }

    /** What the user answers Android's USB dialogs (open the app for the device, allow access): yes by default. */
    public void userAccepts(boolean accepts) {
        userAccepts = accepts;
    }

    /** The device as Android lists it now, or null while it is off the bus. */
    public synchronized UsbDevice device() {
        return device;
    }

    /** The version the running firmware reports (as an int, e.g. 0x355914A0), or -1 in ROM code. */
    public int version() {
        return chip.runningVersion();
    }

    /** Whether the chip runs its ROM code (the mode for writing the flash). */
    public boolean inRomCode() {
        return chip.inRomCode();
    }

    /** A copy of the chip's 64 KiB flash. */
    public byte[] flash() {
        return chip.flash();
    }

    /** Makes one flash cell bad: it no longer takes what is programmed into it. */
    public void failCell(int address) {
        chip.failCell(address);
    }

    /** The cable a device (listed now or before) belongs to, or null. */
    static Cable of(UsbDevice device) {
        return device == null ? null : BY_DEVICE_NAME.get(device.getDeviceName());
    }

    /** A control transfer on a connection opened to the given device. */
    int transfer(UsbDevice opened, int requestType, int request, int value, int index, byte[] buffer, int offset,
        int length) {
        synchronized (this) {
            if (device == null || !device.equals(opened) || resetting) {
                return -1;
            }
            boolean[] restarted = new boolean[1];
            int result = chip.transfer(requestType, request, value, index, buffer, offset, length, restarted);
            if (restarted[0]) {
                resetting = true;
                BUS.schedule(() -> {
                    leaveBus();
                    BUS.schedule(this::enumerate, RE_ENUMERATE_MILLIS, TimeUnit.MILLISECONDS);
                }, RESET_MILLIS, TimeUnit.MILLISECONDS);
            }
            return result;
        }
    }

    /** The user's answer to a request for access to this cable, sent as Android would. */
    boolean userAnswer() {
        return userAccepts;
    }

    private void enumerate() {
        UsbDevice added;
        synchronized (this) {
            resetting = false;
            if (!plugged || device != null) {
                return;
            }
            String name;
            synchronized (Cable.class) {
                name = String.format("/dev/bus/usb/001/%03d", ++lastAddress);
            }
            device = newDevice(name);
            added = device;
        }
        BY_DEVICE_NAME.put(added.getDeviceName(), this);
        usb.attach(added);
        main.post(() -> {
            Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, added);
            app.sendBroadcast(attached);
            Intent open = activityFor(added);
            if (open != null && userAccepts) {
                usb.allow(added);
                app.startActivity(open);
            }
        });
    }

    private void leaveBus() {
        UsbDevice removed;
        synchronized (this) {
            removed = device;
            device = null;
        }
        if (removed == null) {
            return;
        }
        usb.detach(removed);
        main.post(() -> app.sendBroadcast(
            new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, removed)));
    }

    /** The intent Android opens for an attached device: the app activity whose USB device filter matches. */
    private Intent activityFor(UsbDevice attached) {
        Intent query = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(query, PackageManager.GET_META_DATA)) {
            Bundle meta = info.activityInfo.metaData;
            int filter = meta == null ? 0 : meta.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            if (filter != 0 && matches(filter, attached)) {
                return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .putExtra(UsbManager.EXTRA_DEVICE, attached)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        return null;
    }

    private boolean matches(int filterXml, UsbDevice attached) {
        try (XmlResourceParser parser = app.getResources().getXml(filterXml)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    int vendor = parser.getAttributeIntValue(null, "vendor-id", -1);
                    int product = parser.getAttributeIntValue(null, "product-id", -1);
                    if ((vendor == -1 || vendor == attached.getVendorId())
                        && (product == -1 || product == attached.getProductId())) {
                        return true;
                    }
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException | IOException e) {
            throw new IllegalStateException("bad USB device filter", e);
        }
        return false;
    }

    private UsbDevice newDevice(String name) {
        UsbInterface vendorInterface = new UsbInterface(0, 0, "VLI", 0xFF, 0, 0);
        vendorInterface.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "VLI", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {vendorInterface});
        return new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "VIA Labs, Inc.", "USB-C cable",
            "1.00", new UsbConfiguration[] {configuration}, "0000000000000001", false, false, false, false, false)
            .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "0000000000000001";
                }
            });
    }

}
