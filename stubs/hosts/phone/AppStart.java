/*
 * The start command of the README: runs the app on the stand-in phone (Robolectric). It launches the launcher
 * activity, or the entry named by -Dstart.entry, then does the steps of -Dstart.steps (texts to tap, or "back",
 * separated by "|"), printing after each the page shown and its visible texts and saving a PNG under target/.
 * Time passes between steps: 1 s on the phone's clock, 5 s with a controller. Once the app has left, the steps
 * stop. A step whose text is a link's words taps the link; one whose text is in a list row taps the row; "menu"
 * opens the page's options menu, whose items are then tapped by their titles; "allow" answers the app's
 * permission request as a user tapping "Allow".
 * -Dstart.server=<firmware file or folder> runs the stand-in update server (server.UpdateServer) meanwhile.
 * -Dstart.controller=in-range puts the stand-in VR controller in range first (firmware -Dstart.controller.version,
 * default 4.0.5); the step "away" takes it out of range, "near" brings it back and "minute" lets a minute pass;
 * "eight" and "place" make it draw a figure 8 and then lie still (calibration) while time passes; "volume-up" and
 * "volume-down" make it send its volume key reports, and the phone's media volume is printed.
 * -Dstart.controller=lost-while-pairing puts it in range but it leaves as the app connects to it.
 * -Dstart.iconnect=<phone address> installs the stand-in iConnect app, which gives the app the phone address for
 * its handshake with the controller; at the end the bond notices it received are printed.
 * -Dstart.bluetooth=off starts with the phone's Bluetooth off.
 * -Dstart.entry=usb plugs the stand-in cable (cable.Cable, 35.59.13.a0) instead of launching: Android opens the
 * activity that the manifest's USB filter names. Without -Dstart.server the server then offers a cable image
 * 35.59.14.a0; the steps "unplug" and "plug" pull the cable and put it back. The step "wait" lets 10 s pass, on
 * the phone's clock and in real time, background work (USB transfers, downloads) running meanwhile; "offline" and
 * "online" take the phone's network away and back.
 * The phone has the stand-in big-data service app (BigDataApp); at the end the usage reports it received are
 * printed, and with -Dstart.emui=25 or more those of the phone's HiView event log.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.huawei.android.app.HiViewEx;

import controller.Controller;
import controller.IConnectApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import cable.Cable;
import cable.ShadowCableConnection;
import cable.ShadowCableUsbManager;
import server.UpdateServer;

/** Starts the app as a user would and shows each page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowCableUsbManager.class, ShadowCableConnection.class, ShadowBluetoothSwitch.class})
public class AppStart {
    private NetworkInfo activeNetwork;

    /** Runs the start and the steps given on the command line. */
    @Test
    public void start() throws Exception {
        String firmware = System.getProperty("start.server", "");
        if ("usb".equals(System.getProperty("start.entry")) && firmware.isEmpty()) {
            firmware = Cable.writeImage(Paths.get(System.getProperty("start.out", "target"), "firmware"),
                0x355914A0, "14").toString();
        }
        UpdateServer server = firmware.isEmpty() ? null : UpdateServer.start(Paths.get(firmware));
        Controller controller = null;
        String controllerState = System.getProperty("start.controller", "");
        if ("in-range".equals(controllerState) || "lost-while-pairing".equals(controllerState)) {
            controller = new Controller().version(System.getProperty("start.controller.version", "4.0.5")).inRange();
            if ("lost-while-pairing".equals(controllerState)) {
                controller.leaveOnConnect();
            }
        }
        IConnectApp iConnect = null;
        if (!System.getProperty("start.iconnect", "").isEmpty()) {
            iConnect = IConnectApp.install(System.getProperty("start.iconnect"));
        }
        BigDataApp bigData = BigDataApp.install();
        Phone phone = new Phone();
        if ("off".equals(System.getProperty("start.bluetooth"))) {
            Controller.phoneBluetooth(false);
        }
        String entry = System.getProperty("start.entry", "launcher");
        Intent intent = null;
        Cable cable = new Cable();
        if ("usb".equals(entry)) {
            cable.plug();
        } else if ("launcher".equals(entry)) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), entry);
        }
        if (intent != null) {
            phone.launch(intent);
        }
        Controller.passTime(1000);
        phone.settle();
        phone.show("start");
        for (String step : System.getProperty("start.steps", "").split("\\|")) {
            if (step.isEmpty()) {
                continue;
            }
            if (phone.top() == null) {
                System.out.println("== " + step + ": the app has left, no more steps");
                break;
            }
            if ("back".equals(step)) {
                phone.back();
            } else if ("menu".equals(step)) {
                phone.openMenu();
            } else if ("wait".equals(step)) {
                for (int i = 0; i < 100; i++) {
                    Controller.passTime(100);
                    phone.settle();
                    Thread.sleep(100);
                }
            } else if ("away".equals(step) && controller != null) {
                controller.outOfRange();
            } else if ("near".equals(step) && controller != null) {
                controller.inRange();
            } else if (("eight".equals(step) || "place".equals(step)) && controller != null) {
                controller.move("eight".equals(step));
            } else if (step.startsWith("volume-") && controller != null) {
                controller.sendRaw(new byte[] {(byte) ("volume-up".equals(step) ? 1 : 0)});
            } else if ("minute".equals(step)) {
                Controller.passTime(60000);
                phone.settle();
            } else if ("allow".equals(step)) {
                phone.allow();
            } else if ("unplug".equals(step) || "plug".equals(step)) {
                if ("plug".equals(step)) {
                    cable.plug();
                } else {
                    cable.unplug();
                }
                phone.settle();
            } else if ("offline".equals(step) || "online".equals(step)) {
                ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                if ("offline".equals(step)) {
                    activeNetwork = network.getActiveNetworkInfo();
                }
                shadowOf(network).setActiveNetworkInfo("offline".equals(step) ? null : activeNetwork);
                phone.settle();
            } else {
                phone.click(step);
            }
            // time passes between taps: 5 s with a controller, else 1 s
            Controller.passTime(controller != null ? 5000 : 1000);
            phone.settle();
            phone.show(step);
            if (step.startsWith("volume-")) {
                AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.AUDIO_SERVICE);
                System.out.println("   media volume: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " of "
                    + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            }
        }
        if (iConnect != null) {
            System.out.println("== iConnect bond notices: " + iConnect.bondNotices().stream()
                .map(state -> state == BluetoothDevice.BOND_BONDED ? "bonded" : state == BluetoothDevice.BOND_NONE
                    ? "not bonded" : String.valueOf(state)).collect(Collectors.toList()));
        }
        List<String> reports = bigData.reports();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HiViewEx.TAG)) {
            reports.add("hiview " + item.msg);
        }
        System.out.println("== usage reports: " + reports);
        if (server != null) {
            System.out.println("== server reports: " + server.reports());
            server.close();
        }
    }
}
