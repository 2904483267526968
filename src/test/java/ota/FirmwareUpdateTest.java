package ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Parcel;

import app.bdservice.BigDataSdk;
import app.util.HexUtils;

import com.huawei.norvovel.R;

import controller.Controller;
import controller.IConnectApp;
import controller.OtaDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import phone.Phone;
import server.UpdateServer;

/**
 * The controller firmware update as a user does it: pair, check on the update server, read the change log,
 * download, send the file to the controller over Bluetooth, see the controller's new version; and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private Phone phone;

    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /** A firmware image: its header's bytes 4 to 7 hold the size after the 256-byte header, little-endian. */
    private static byte[] image(int size) {
        byte[] image = new byte[size];
        new Random(size).nextBytes(image);
        ByteBuffer.wrap(image, 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(size - 256);
        return image;
    }

    private void serve(String version, byte[] image) throws Exception {
        if (server != null) {
            server.close();
        }
        server = UpdateServer.start(
            Files.write(folder.newFolder().toPath().resolve("HwCF20_" + version + ".bin"), image));
    }

    /** Starts the app, accepts the agreement and pairs the controller (firmware 4.0.11). */
    private Controller pair() {
        phone = new Phone();
        phone.startAgreed();
        IConnectApp.install("AA:BB:CC:DD:EE:FF");
        Controller controller = new Controller().version("4.0.11").inRange();
        phone.click("Pair");
        phone.waitFor(() -> phone.page().endsWith("PairingSuccessFragment") && phone.shows("4.0.11"), 15000);
        return controller;
    }

    /** The phone's big-data service (com.huawei.bd): it keeps "event content" of what the app reports. */
    private List<String> bigDataService() {
        List<String> events = new CopyOnWriteArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.huawei.bd.IBDService");
                data.readString();
                events.add(data.readInt() + " " + data.readString());
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BigDataSdk.SERVICE_ACTION)
            .setPackage(BigDataSdk.SERVICE_PACKAGE), new ComponentName(BigDataSdk.SERVICE_PACKAGE, "BD"), service);
        return events;
    }

    /** Checks again from the menu (a second after the last tap) and takes the offered update. */
    private void checkAndDownload() throws InterruptedException {
        Thread.sleep(1000);
        shadowOf(phone.top()).clickMenuItem(R.id.action_settings_item_cable);
        phone.waitFor(() -> phone.shows("Update"), 10000);
        phone.click("Update");
        phone.waitFor(() -> phone.shows("Download"), 5000);
        phone.click("Download");
    }

    private void toast(String text, long fakeMillis) {
        phone.waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), fakeMillis);
    }

    @Test
    public void newFirmwareIsDownloadedAndInstalledOnTheController() throws Exception {
        byte[] image = image(3000);
        serve("4.0.12", image);
        List<String> events = bigDataService();
        Controller controller = pair();
        OtaDevice device = controller.ota().expect(image);

        // the automatic check after pairing offers the firmware with its change log
        phone.waitFor(() -> phone.shows("Update") && phone.shows("Firmware 4.0.12"), 10000);
        phone.click("Update");
        phone.waitFor(() -> phone.shows("Download"), 5000);
        phone.click("Download");
        toast("Firmware updated.", 30000);

        assertEquals("4.0.12", device.installed());
        assertEquals(0, device.faults());
        phone.waitFor(() -> phone.shows("Firmware version: 4.0.12"), 2000);
        // the allow query names the package: version 4.0.12 (TLV 1), size 3000 = 0x0BB8 (TLV 2), mode 0
        byte[] query = controller.received().stream().filter(m -> m[0] == 9 && m[1] == 1).findFirst().get();
        assertEquals("09010106342E302E313202020BB8030100", HexUtils.bytesToHex(query));
        // the big-data reports: the version change offered and the upgrade's end
        assertTrue(events.toString(), events.contains("15 {\"curVersion\":\"4.0.11\",\"newVersion\":\"4.0.12\"}"));
        assertTrue(events.toString(),
            events.stream().anyMatch(e -> e.startsWith("17 {\"status\":0,\"newVersion\":\"4.0.12\"")));
    }

    @Test
    public void refusedUpdatesSayWhy() throws Exception {
        serve("4.0.11", image(500));
        Controller controller = pair();
        controller.ota().battery(10);
        toast(app.getString(R.string.loadingdialog_no_new_version), 5000);

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        Thread.sleep(1000); // the page ignores a second tap within a second (of the wall clock)
        shadowOf(phone.top()).clickMenuItem(R.id.action_settings_item_cable);
        toast(app.getString(R.string.no_network_hint), 2000);
        shadowOf(network).setActiveNetworkInfo(active);

        serve("4.0.12", image(3000));
        checkAndDownload();
        toast(app.getString(R.string.installingfailedLowBattery), 15000);

        // charged, the user tries again: the kept download goes to the controller
        controller.ota().battery(80);
        checkAndDownload();
        toast("Firmware updated.", 30000);
        assertEquals("4.0.12", controller.ota().installed());
    }
}
