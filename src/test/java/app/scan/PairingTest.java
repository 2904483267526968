package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import controller.Controller;
import controller.IConnectApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import phone.Phone;
import phone.ShadowBluetoothSwitch;

/**
 * Pairing with the stand-in controller from the app's start, as a user does it, and the pages the
 * connection states and the scan's end lead to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBluetoothSwitch.class)
public class PairingTest {
    private Phone phone;

    @Before
    public void allowScanning() {
        phone = new Phone();
        phone.startAgreed();
    }

    @Test
    public void pairShowsTheControllerThenDisconnectLeadsToTheLauncherPage() {
        IConnectApp iConnect = IConnectApp.install("AA:BB:CC:DD:EE:FF");
        Controller controller = new Controller().version("4.0.7").inRange();

        phone.click("Pair");
        phone.waitFor(() -> phone.page().endsWith("PairingSuccessFragment") && phone.shows("4.0.7"), 15000);
        assertTrue(phone.texts().toString(), phone.shows(controller.name()));
        // the handshake goes out 200 ms after iConnect gave the phone address, which may be after the page
        phone.waitFor(() -> "EE:FF".equals(controller.phoneAddressTail()), 2000);
        phone.waitFor(() -> iConnect.bondNotices().contains(BluetoothDevice.BOND_BONDED), 1000);

        // the controller's volume keys turn the phone's media volume up and down (its key reports come on
        // the SDK channel, whose notifications the app turns on 500 ms after the link is up)
        Controller.passTime(1000);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        controller.sendRaw(new byte[] {1});
        phone.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 4, 1000);
        controller.sendRaw(new byte[] {0});
        controller.sendRaw(new byte[] {0});
        phone.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 2, 1000);

        phone.click("Disconnect");
        phone.click("Disconnect");
        phone.waitFor(() -> phone.page().endsWith("LauncherFragment") && !controller.isConnected(), 10000);
        phone.waitFor(() -> iConnect.bondNotices().equals(
            Arrays.asList(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE)), 1000);
        assertEquals(0, controller.faults());
    }

    @Test
    public void controllerLostWhilePairingLeadsToTheFailedPageAndOncePairedToTheLauncherPage() {
        Controller controller = new Controller().leaveOnConnect().inRange();

        phone.click("Pair");
        phone.waitFor(() -> phone.page().endsWith("PairingFailedFragment"), 120000);
        assertFalse(controller.isConnected());

        controller.inRange();
        phone.click("Retry");
        phone.waitFor(() -> phone.page().endsWith("PairingSuccessFragment") && controller.isConnected(), 15000);

        // once paired, a controller that goes away leads to the launcher page, as Disconnect does
        controller.outOfRange();
        phone.waitFor(() -> phone.page().endsWith("LauncherFragment"), 60000);
    }

    @Test
    public void scanCancelledOrFindingNothingEndsOnTheLauncherPage() throws InterruptedException {
        phone.click("Pair");
        assertTrue(phone.page(), phone.page().endsWith("ScanningFragment"));
        phone.click("Cancel");
        assertTrue(phone.page(), phone.page().endsWith("LauncherFragment") && phone.shows("Pair"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        phone.click("Pair");
        // no controller in range: the scan gives up after 15 s of real time (a sleeping thread)
        for (int waited = 0; waited < 40000 && !phone.page().endsWith("LauncherFragment"); waited += 200) {
            Thread.sleep(200);
            phone.settle();
        }
        assertTrue(phone.texts().toString(), phone.shows("No controller found") && phone.shows("Retry"));
    }

    @Test
    public void bluetoothOffIsTurnedOnWhenAllowedAndTurningItOffEndsTheScan() {
        Controller.phoneBluetooth(false);

        phone.click("Pair");
        assertTrue(phone.texts().toString(), phone.shows("wants to turn on Bluetooth"));
        phone.click("Allow");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(phone.page(), phone.page().endsWith("ScanningFragment"));

        Controller.phoneBluetooth(false);
        phone.settle();
        assertTrue(phone.page() + " " + phone.texts(), phone.page().endsWith("LauncherFragment") && phone.shows("Retry"));
    }
}
