/*
 * Stand-in for the VR controller, a Bluetooth LE peripheral, under Robolectric. It advertises (a scan result of
 * ShadowBluetoothLeScanner) with a name the app accepts, takes GATT connections to its device (through the
 * ShadowBluetoothDevice connection interceptor) and offers the service the app looks for: a write
 * characteristic, a notify characteristic for link-layer frames and one for raw SDK data, each with its CCCD.
 * It reads the frames the app writes (LinkLayer, its own frame code), computes an answer to each command from
 * the request (version query 1/7, handshake 1/15, the firmware transfer of service 9 through OtaDevice, an ack
 * with the result code for any other command) and sends it back as frames cut into 20-byte notifications,
 * delivered through the app's BluetoothGattCallback on one "radio" thread, as a Bluetooth stack would. It also
 * sends raw calibration packets on demand, or motion reports while time passes (a figure 8 drawn, lying still),
 * and can go out of range.
 */
package controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** The VR controller: advertising, GATT service, command answers, raw data and link loss. */
public class Controller {
    public static final UUID SERVICE = UUID.fromString("622f5b2a-60da-4484-929a-69e3a9140258");

    public static final UUID WRITE = UUID.fromString("233827E4-09CC-45A4-A59B-4D024138CBBE");

    public static final UUID NOTIFY = UUID.fromString("233827E5-09CC-45A4-A59B-4D024138CBBE");

    public static final UUID SDK_NOTIFY = UUID.fromString("ffb4a651-c224-420b-a134-13d3aba313fb");

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Result code TLV the controller puts in its answers: type 0x7F, 4 bytes, 100000 (done). */
    private static final byte[] RESULT_OK = {0x7F, 0x04, 0x00, 0x01, (byte) 0x86, (byte) 0xA0};

    /** Bytes per notification: the ATT payload of the default MTU. */
    private static final int MTU_PAYLOAD = 20;

    /** Status of a link lost to distance (GATT_CONN_TIMEOUT). */
    private static final int LINK_LOSS_STATUS = 8;

    /** The radio: every event the controller sends reaches the app on this one thread, in order. */
    private static final ExecutorService RADIO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "controller-radio");
        thread.setDaemon(true);
        return thread;
    });

    private static final AtomicInteger RADIO_QUEUE = new AtomicInteger();

    /** The controller that is being moved (see move), or null. */
    private static volatile Controller moving;

    private final String address;

    private final String name;

    private final BluetoothDevice device;

    private volatile String version = "4.0.5";

    private volatile int maxFrame = 254;

    private volatile boolean inRange;

    private volatile Link link;

    private final Map<Integer, Integer> ignored = new ConcurrentHashMap<>();

    private final Map<Integer, Function<byte[], byte[]>> answers = new ConcurrentHashMap<>();

    private final List<byte[]> received = new CopyOnWriteArrayList<>();

    private volatile String phoneAddressTail;

    private volatile boolean leaveOnConnect;

    private volatile byte[][] motion;

    private int motionSent;

    private final OtaDevice ota = new OtaDevice(this);

    /** A controller with the name the app's filter accepts ("HUAWEI CF20" and the last four address digits). */
    public Controller() {
        this("E4:5F:01:2C:0A:1B", "HUAWEI CF20_0A1B");
    }

    /**
     * A controller with the given address (upper case, as Android gives it) and advertised name, not yet in
     * range. The phone's Bluetooth is turned on.
     */
    public Controller(String address, String name) {
        this.address = address;
        this.name = name;
        phoneBluetooth(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Sets the firmware version the controller reports (e.g. "4.0.5"; 4.0.5 and later support new calibration). */
    public Controller version(String firmwareVersion) {
        version = firmwareVersion;
        return this;
    }

    /** Sets the largest frame the controller sends; longer answers go out as slices (at least 8). */
    public Controller maxFrameSize(int bytes) {
        maxFrame = bytes;
        return this;
    }

    /** Leaves the next {@code times} commands sid/cid unanswered (for ack time-outs). */
    public Controller ignore(int serviceId, int commandId, int times) {
        ignored.put(key(serviceId, commandId), times);
        return this;
    }

    /** Answers commands sid/cid with what {@code answer} computes from the request (null: no answer). */
    public Controller answer(int serviceId, int commandId, Function<byte[], byte[]> answer) {
        answers.put(key(serviceId, commandId), answer);
        return this;
    }

    /** The firmware-transfer side (OTA): it answers service 9 as the controller's firmware does. */
    public OtaDevice ota() {
        return ota;
    }

    /** The advertised name. */
    public String name() {
        return name;
    }

    /** The Bluetooth address. */
    public String address() {
        return address;
    }

    /** The firmware version reported. */
    public String version() {
        return version;
    }

    /** Starts advertising and accepting connections: a running scan and later scans find it. */
    public Controller inRange() {
        inRange = true;
        ScanResult result = advertisement();
        ShadowBluetoothLeScanner scanner = scanner();
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null) {
                new Handler(Looper.getMainLooper()).post(
                    () -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
        return this;
    }

    /** Goes out of range: stops advertising and the link drops as a lost link does. */
    public void outOfRange() {
        inRange = false;
        Set<ScanResult> results = ReflectionHelpers.getField(scanner(), "scanResults");
        results.removeIf(result -> address.equals(result.getDevice().getAddress()));
        Link current = link;
        if (current != null) {
            current.lossStatus = LINK_LOSS_STATUS;
            radio(() -> shadowOf(current.gatt).notifyDisconnection(address));
        }
    }

    /**
     * Goes out of range when the app next opens a link to it, before the link comes up (a controller switched off
     * while pairing); inRange() brings it back.
     */
    public Controller leaveOnConnect() {
        leaveOnConnect = true;
        return this;
    }

    /** True while the app holds a GATT link to the controller. */
    public boolean isConnected() {
        Link current = link;
        return current != null && current.state == BluetoothProfile.STATE_CONNECTED;
    }

    /** Every command the app sent, decoded from its frames, in order. */
    public List<byte[]> received() {
        return received;
    }

    /** Frames the controller dropped (bad CRC, slice order, length) plus stray bytes between frames. */
    public int faults() {
        Link current = link;
        return current == null ? 0 : current.reader.faults;
    }

    /** The last five characters of the phone address the app sent in its handshake (1/15), or null. */
    public String phoneAddressTail() {
        return phoneAddressTail;
    }

    /** Sends a message (service id, command id, TLVs) in link-layer frames on the notify characteristic. */
    public void send(byte[] message) {
        for (byte[] frame : LinkLayer.frames(message, maxFrame)) {
            for (int from = 0; from < frame.length; from += MTU_PAYLOAD) {
                notifyApp(NOTIFY, Arrays.copyOfRange(frame, from, Math.min(frame.length, from + MTU_PAYLOAD)));
            }
        }
    }

    /** Sends raw bytes, unframed, on the SDK characteristic (sensor and key reports). */
    public void sendRaw(byte[] data) {
        notifyApp(SDK_NOTIFY, data.clone());
    }

    /**
     * Sends one 20-byte sensor packet whose calibration flags (bit 0 of byte 14: figure eight done, bit 0 of
     * byte 12: handle placed) are as given.
     */
    public void sendCalibrationData(boolean figureEightDone, boolean handlePlaced) {
        byte[] packet = new byte[20];
        packet[12] = (byte) (handlePlaced ? 1 : 0);
        packet[14] = (byte) (figureEightDone ? 1 : 0);
        sendRaw(packet);
    }

    /**
     * From now on, while time passes (passTime), sends a sensor packet every 100 ms as a controller does that is
     * drawing a figure 8 (true) or lying still (false): the motion that the old calibration page reads (byte 9
     * swinging 7 / -8, byte 10 6, byte 11 7; lying still 0, 0, 7) and the flags that the new page reads (byte 14
     * eight done; byte 12 placed), set as -1, the value the old page takes in those bytes.
     */
    public void move(boolean drawingEight) {
        motion = drawingEight ? new byte[][] {motion(7, 6, 7, 0, -1), motion(-8, 6, 7, 0, -1)}
            : new byte[][] {motion(0, 0, 7, -1, -1)};
        moving = this;
    }

    private static byte[] motion(int byte9, int byte10, int byte11, int byte12, int byte14) {
        byte[] packet = new byte[20];
        packet[9] = (byte) byte9;
        packet[10] = (byte) byte10;
        packet[11] = (byte) byte11;
        packet[12] = (byte) byte12;
        packet[14] = (byte) byte14;
        return packet;
    }

    /** Turns the phone's Bluetooth on or off (with the state broadcast) and gives the phone Bluetooth LE. */
    public static void phoneBluetooth(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int previous = adapter.getState();
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        if (previous != state) {
            shadowOf(adapter).setState(state);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
    }

    /**
     * Lets time pass on the phone in 100 ms steps: a moving controller sends its packet, the clock moves on, the
     * main looper runs what is due, and the app's background threads and the radio get the (real) time to finish
     * what that started.
     */
    public static void passTime(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            Controller controller = moving;
            if (controller != null) {
                byte[][] packets = controller.motion;
                controller.sendRaw(packets[controller.motionSent++ % packets.length]);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            waitForBackground();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForBackground() {
        long deadline = System.currentTimeMillis() + 500;
        do {
            sleep(5);
        } while (System.currentTimeMillis() < deadline && !backgroundIdle());
    }

    private static boolean backgroundIdle() {
        if (RADIO_QUEUE.get() > 0) {
            return false;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                return false;
            }
        }
        return true;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void radio(Runnable event) {
        RADIO_QUEUE.incrementAndGet();
        RADIO.execute(() -> {
            try {
                event.run();
            } finally {
                RADIO_QUEUE.decrementAndGet();
            }
        });
    }

    private static int key(int serviceId, int commandId) {
        return ((serviceId & 0xFF) << 8) | (commandId & 0xFF);
    }

    private static ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        return shadowOf(scanner);
    }

    /** Advertising data: flags (LE general discoverable, no BR/EDR) and the complete local name. */
    private ScanResult advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[3 + 2 + nameBytes.length];
        data[0] = 2;
        data[1] = 0x01;
        data[2] = 0x06;
        data[3] = (byte) (nameBytes.length + 1);
        data[4] = 0x09;
        System.arraycopy(nameBytes, 0, data, 5, nameBytes.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(data), -50, System.nanoTime());
    }

    private static BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : new UUID[] {NOTIFY, SDK_NOTIFY}) {
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
        }
        return service;
    }

    /** A connectGatt to this controller: out of range it never answers; in range the link comes up. */
    private void onNewGatt(BluetoothGatt gatt) {
        if (leaveOnConnect) {
            leaveOnConnect = false;
            outOfRange();
        }
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = buildService();
        shadow.addDiscoverableService(service);
        Link newLink = new Link(gatt, service, shadow.getGattCallback());
        shadow.setGattCallback(newLink);
        link = newLink;
        radio(() -> shadow.notifyConnection(address));
    }

    private void notifyApp(UUID characteristic, byte[] value) {
        Link current = link;
        if (current != null) {
            radio(() -> current.deliver(characteristic, value));
        }
    }

    /** Computes the answer to one command from the request and sends it. */
    private void onCommand(byte[] message) {
        received.add(message);
        if (message.length < 2) {
            return;
        }
        int key = key(message[0], message[1]);
        Integer left = ignored.get(key);
        if (left != null && left > 0) {
            ignored.put(key, left - 1);
            return;
        }
        byte[] reply;
        Function<byte[], byte[]> custom = answers.get(key);
        if (custom != null) {
            reply = custom.apply(message);
        } else if (key == key(1, 7)) {
            reply = versionAnswer(message);
        } else {
            if (key == key(1, 15)) {
                phoneAddressTail = tlvText(message, 7);
            }
            reply = join(Arrays.copyOf(message, 2), RESULT_OK);
        }
        if (reply != null) {
            send(reply);
        }
    }

    /** 1/7 asks with empty TLVs for values; the controller knows tag 7, its firmware version. */
    private byte[] versionAnswer(byte[] request) {
        byte[] answer = Arrays.copyOf(request, 2);
        for (int at = 2; at + 1 < request.length; at += 2 + (request[at + 1] & 0xFF)) {
            if (request[at] == 7) {
                byte[] text = version.getBytes(StandardCharsets.US_ASCII);
                answer = join(answer, new byte[] {7, (byte) text.length}, text);
            }
        }
        return answer;
    }

    private static String tlvText(byte[] message, int tag) {
        for (int at = 2; at + 1 < message.length; at += 2 + (message[at + 1] & 0xFF)) {
            int length = message[at + 1] & 0xFF;
            if (message[at] == tag && at + 2 + length <= message.length) {
                return new String(message, at + 2, length, StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    private static byte[] join(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] joined = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, joined, at, part.length);
            at += part.length;
        }
        return joined;
    }

    /**
     * One GATT link, seen from the controller: it stands between the shadow GATT and the app's callback. Writes
     * reach the controller here; state changes, discovery and descriptor results go to the app on the radio
     * thread, once per change (a real stack reports a disconnect once, however often disconnect() is called).
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;

        final BluetoothGattService service;

        final BluetoothGattCallback app;

        final LinkLayer.Reader reader = new LinkLayer.Reader();

        final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

        volatile int state = BluetoothProfile.STATE_DISCONNECTED;

        volatile int lossStatus;

        Link(BluetoothGatt gatt, BluetoothGattService service, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.service = service;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (this) {
                if (newState == state) {
                    return;
                }
                state = newState;
            }
            int reported = newState == BluetoothProfile.STATE_DISCONNECTED && lossStatus != 0 ? lossStatus : status;
            lossStatus = 0;
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying.clear();
            }
            radio(() -> app.onConnectionStateChange(g, reported, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())) {
                UUID characteristic = descriptor.getCharacteristic().getUuid();
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
                    notifying.add(characteristic);
                } else {
                    notifying.remove(characteristic);
                }
            }
            radio(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        /** The shadow reports a write on the writing thread; the controller reads the bytes written. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue();
            app.onCharacteristicWrite(g, characteristic, status);
            if (state == BluetoothProfile.STATE_CONNECTED && WRITE.equals(characteristic.getUuid())) {
                for (byte[] message : reader.read(written)) {
                    onCommand(message);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            radio(() -> app.onMtuChanged(g, mtu, status));
        }

        /** A notification: sent only on a live link and only where the app has enabled notifications. */
        void deliver(UUID uuid, byte[] value) {
            if (state != BluetoothProfile.STATE_CONNECTED || !notifying.contains(uuid)) {
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
