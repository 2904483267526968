/*
 * Drives SendCommandHelper over Robolectric's Bluetooth against a Controller that answers like the
 * device, checking what the controller received and what reached the DeviceDataCallback. The
 * callback puts each reply in a list and keeps the last status in a field. Both are read from the
 * test thread while the callback fills them, so they are a copy-on-write list and a volatile
 * field. Most waits advance the Controller's own clock through waitFor and cost no real time. The
 * retry test sleeps for real instead.
 */
package app.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import app.device.callback.DeviceDataCallback;
import app.util.HandshakeUtil;
import app.util.HexUtils;

import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * SendCommandHelper against the stand-in controller: the GATT link, frames both ways, acks.
 */
@RunWith(RobolectricTestRunner.class)
public class SendCommandHelperTest {
    private final List<byte[]> replies = new CopyOnWriteArrayList<>();

    private volatile int state;

    private final DeviceDataCallback listener = new DeviceDataCallback() {
        @Override
        public void onDataReceived(DeviceInfo deviceInfo, int length, byte[] data, int dataType) {
            replies.add(data);
        }

        @Override
        public void onDeviceStatusChanged(DeviceInfo deviceInfo, int newStatus) {
            state = newStatus;
        }
    };

    /**
     * Builds a helper for the remote device at the controller's address, starts the connection and
     * waits up to 10,000 clock ms for status 2, the status these tests wait for before they send
     * anything.
     */
    private SendCommandHelper connect(Controller controller) {
        SendCommandHelper helper = new SendCommandHelper(RuntimeEnvironment.getApplication(),
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(controller.address()), listener);
        helper.connectBluetoothDevice();
        waitFor(() -> state == 2, 10000);
        return helper;
    }

    /** Command 9/1 (the update allow query), which waits for the controller's ack. */
    private static VRDeviceCommand commandNeedingAck() {
        VRDeviceCommand command = new VRDeviceCommand();
        command.setServiceId(9);
        command.setCommandId(1);
        command.setDataContent(new byte[] {9, 1, 1, 0});
        command.setDataLength(4);
        // Need-ack makes the helper wait for an answer and send again, as the retry test counts.
        command.setNeedAck(true);
        return command;
    }

    /**
     * Advances the Controller's clock in 100 ms steps until the condition holds or fakeMillis have
     * passed, then asserts the condition once more; a budget of 2000 gives at most 20 steps, and a
     * condition already true costs none.
     */
    private static void waitFor(BooleanSupplier condition, long fakeMillis) {
        for (long passed = 0; passed < fakeMillis && !condition.getAsBoolean(); passed += 100) {
            Controller.passTime(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void replyInSeveralFramesIsJoinedIntoOneMessage() {
        // 30-byte frames: the 32-byte answer goes out as two slices, the first in two notifications
        Controller controller = new Controller().version("4.0.5 build 20210305 release").maxFrameSize(30).inRange();
        SendCommandHelper helper = connect(controller);

        VRDeviceCommand query = HandshakeUtil.buildConfirmCommand();
        query.setIdentify(controller.address());
        helper.addCommand(query);
        waitFor(() -> !replies.isEmpty(), 2000);

        // The controller records the command bytes it took out of the frames, so its first entry
        // must be the bare 4-byte confirm command, and its fault count must stay zero.
        assertArrayEquals(new byte[] {1, 7, 7, 0}, controller.received().get(0));
        assertEquals(0, controller.faults());
        // A single reply shows the several notifications were joined before the callback ran.
        assertEquals(1, replies.size());
        assertEquals(controller.version(), HandshakeUtil.resolveDeviceVersionInfo(replies.get(0)));
    }

    @Test
    public void commandSkippedBeforeTheLinkIsUpDoesNotHoldBackLaterOnes() throws InterruptedException {
        Controller controller = new Controller().inRange();
        SendCommandHelper helper = new SendCommandHelper(RuntimeEnvironment.getApplication(),
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(controller.address()), listener);
        helper.addCommand(commandNeedingAck());
        // the helper's own thread finds no link and skips it
        Thread.sleep(500);

        helper.connectBluetoothDevice();
        waitFor(() -> state == 2, 10000);
        VRDeviceCommand query = HandshakeUtil.buildConfirmCommand();
        query.setIdentify(controller.address());
        helper.addCommand(query);
        waitFor(() -> !replies.isEmpty(), 2000);

        // Only the later confirm query reached the controller: the skipped command was never sent
        // and did not block the one queued after it.
        assertEquals(1, controller.received().size());
        assertEquals(controller.version(), HandshakeUtil.resolveDeviceVersionInfo(replies.get(0)));
    }

    @Test
    public void unansweredCommandIsSentThreeTimesThenReportedAsTimedOut() throws InterruptedException {
        // The controller ignores command 9/1 three times, so none of the helper's tries is
        // acknowledged.
        Controller controller = new Controller().ignore(9, 1, 3).inRange();
        SendCommandHelper helper = connect(controller);

        helper.addCommand(commandNeedingAck());
        // each try waits 10 s of real time (Object.wait) for the ack
        for (int waited = 0; waited < 40000 && replies.isEmpty(); waited += 200) {
            // Polls in real 200 ms sleeps for up to 40 s, which covers three tries of 10 s each
            // (30 s).
            Thread.sleep(200);
        }

        // Three copies reached the controller, and the single reply is the bare 9/1 command
        // header, compared as lowercase hex; that header is how the timeout is reported.
        assertEquals(3, controller.received().size());
        assertEquals(1, replies.size());
        assertEquals(HandshakeUtil.buildCommandHeader(9, 1).toLowerCase(), HexUtils.bytesToHex(replies.get(0)).toLowerCase());
    }
}
