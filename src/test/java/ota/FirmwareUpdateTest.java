package ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import app.norvovel.connection.VrConnectionManager;
import app.scan.BluetoothDeviceManager;
import app.scan.VrSdkApi;
import app.vr.VrDeviceManager;

import com.huawei.norvovel.R;

import controller.Controller;
import controller.IConnectApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import phone.Phone;
import server.UpdateServer;

/**
 * The controller firmware update as a user does it: pair, check on the update server, download, hand the file to
 * the controller.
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

    private void waitFor(BooleanSupplier condition, long fakeMillis) {
        for (long passed = 0; passed < fakeMillis && !condition.getAsBoolean(); passed += 500) {
            Controller.passTime(500);
            phone.settle();
        }
        assertTrue(phone.page() + " " + phone.texts(), condition.getAsBoolean());
    }

    private boolean shows(String text) {
        return phone.texts().stream().anyMatch(shown -> shown.contains(text));
    }

    private static void endClips(View view) {
        if (view instanceof VideoView && shadowOf((VideoView) view).getOnCompletionListener() != null) {
            shadowOf((VideoView) view).getOnCompletionListener().onCompletion(null);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endClips(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void newFirmwareIsDownloadedAndOfferedToTheController() throws Exception {
        // a firmware image: bytes 4 to 7 hold its size, little-endian
        byte[] image = new byte[3000];
        new Random(3).nextBytes(image);
        image[4] = (byte) 0xB8;
        image[5] = 0x0B;
        image[6] = 0;
        image[7] = 0;
        server = UpdateServer.start(Files.write(folder.getRoot().toPath().resolve("HwCF20_4.0.12.bin"), image));
        ReflectionHelpers.setStaticField(VrConnectionManager.class, "instance", null);
        VrDeviceManager.INSTANCE = null;
        VrSdkApi.instance = null;
        VrSdkApi.deviceMap.clear();
        BluetoothDeviceManager.instance = null;
        phone = new Phone();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        phone.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, "com.huawei.norvovel.activity.SplashActivity"));
        phone.click("Agree");
        IConnectApp.install("AA:BB:CC:DD:EE:FF");
        Controller controller = new Controller().version("4.0.11").inRange();
        phone.click("Pair");
        endClips(phone.top().getWindow().getDecorView());
        waitFor(() -> phone.page().endsWith("PairingSuccessFragment") && shows("4.0.11"), 15000);

        shadowOf(phone.top()).clickMenuItem(R.id.action_settings_item_cable);
        waitFor(() -> shows("Update"), 10000);
        phone.click("Update");
        waitFor(() -> shows("Download"), 5000);
        phone.click("Download");
        waitFor(() -> controller.received().stream().anyMatch(m -> m[0] == 9 && m[1] == 1), 15000);

        File downloaded = new File(app.getFilesDir(), "HwCF20_4.0.12.bin");
        assertArrayEquals(image, Files.readAllBytes(downloaded.toPath()));
        // the allow query: version TLV 1, then TLV 2 with the image size 3000 (0x0BB8)
        byte[] query = controller.received().stream().filter(m -> m[0] == 9 && m[1] == 1).findFirst().get();
        String hex = new java.math.BigInteger(1, query).toString(16);
        assertTrue(hex, hex.contains("02020bb8"));
    }
}
