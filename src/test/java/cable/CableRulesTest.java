/*
 * Runs the cable-upgrade code against Cable, with ShadowCableUsbManager and ShadowCableConnection
 * installed. Each test starts from the wait-for-plug page with the agreement flag stored. plug,
 * readVersion and upgrade wrap the steps the tests repeat, and upgrade records what
 * FirmwareUpgrader reports in events. The flash tests need two upgrade runs: the first moves the
 * cable into ROM code, and the second writes and verifies the image.
 */
package cable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import app.cable.callback.UsbPermissionCallback;
import app.cable.upgrade.FirmwareUpgrader;
import app.cable.upgrade.UsbPermissionChecker;
import app.cable.util.CableUsbUtils;
import app.cable.util.CableData;
import app.util.SharedPreferenceUtil;
import cable.upgrade.manager.CableUiPageManager;
import cable.upgrade.state.UpgradeState;
import ota.handler.StatusListener;
import ota.version.info.OtaFileInfo;
import ota.version.info.ServerVersionInfo;

import com.huawei.norvovel.R;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.CableActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.Phone;

/** The cable rules: version parts, back by page state, the flash sequence and its verify. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCableUsbManager.class, ShadowCableConnection.class})
public class CableRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // CableData is a shared singleton, so its page is set back to wait-for-plug before each
        // test; the stored agree flag is the one AgreementUtils reads as consent.
        CableData.getInstance().setCurrentPage(UpgradeState.PAGE_WAIT_FOR_PLUG);
        SharedPreferenceUtil.setSharedPreference(app, "10000", "vr_handle_user_agree", "agree");
    }

    /** Plugs a cable; Android gives the app access as it opens the app for it. */
    private Cable plug(int version) {
        Cable cable = new Cable(version);
        cable.plug();
        // Idling the main looper lets the work posted by plugging run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return cable;
    }

    private String readVersion() {
        // A one-element array lets the anonymous callback hand back the version; it stays null if
        // onVersion is never called.
        String[] tag = new String[1];
        // The checker is run on the test thread, and the test expects the callback to have fired
        // by the time run returns.
        new UsbPermissionChecker(app, new UsbPermissionCallback() {
            @Override
            public void onVersion(String version) {
                tag[0] = version;
            }

            @Override
            public void onPermissionPending() {
            }

            @Override
            public void onPermissionGranted() {
            }
        }, "6").run();
        return tag[0];
    }

    @Test
    public void versionPartsAreHexWithTheThirdReadAsDecimal() {
        Cable cable = plug(0x355914A0);
        // 0x355914A0 splits into the bytes 35, 59, 14 and a0, each written as two hex digits; the
        // callback gets the last one, and the third is kept apart.
        assertEquals("a0", readVersion());
        assertEquals("35.59.14.a0", CableData.getInstance().getVersionName());
        assertEquals("14", CableData.getInstance().getThirdVersionPart());

        cable.unplug();
        // Unplugging and plugging another cable must replace the name read before.
        plug(0x35590DA0);
        readVersion();
        assertEquals("c.9.0.6", CableData.getInstance().getVersionName());
    }

    @Test
    public void accessToAnotherUsbDeviceDoesNotCountForTheCable() {
        UsbDevice mouse = new UsbDevice.Builder("/dev/bus/usb/002/001", 0x046D, 0xC077, 0, 0, 0, "Maker", "Mouse",
            "1.00", new UsbConfiguration[0], "1", false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "1";
                }
            });
        // The mouse is registered with access already granted, while the cable's user declines
        // below.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(mouse, true);
        Cable cable = new Cable();
        cable.userAccepts(false);
        cable.plug();
        shadowOf(Looper.getMainLooper()).idle();

        // The request made for the cable must still give 0, so the mouse's grant does not count
        // for the cable.
        assertEquals(0, CableUsbUtils.requestUsbPermission(app, "test"));
    }

    @Test
    public void backFollowsThePageState() {
        Phone phone = new Phone();
        Activity activity = phone.launch(new Intent(app, CableActivity.class));
        CableUiPageManager pages = CableUiPageManager.getInstance();

        // In the middle of an upgrade, back does not leave the page; it shows a dialog with the
        // return description, which the test closes with its unplug button.
        pages.setCurrentPageRecord(UpgradeState.DETAILED_UPGRADING, activity);
        phone.back();
        assertTrue(phone.texts().contains(app.getString(R.string.cable_dialog_ui_return_description)));
        phone.click(app.getString(R.string.cable_dialog_btn_unplug));

        pages.setCurrentPageRecord(UpgradeState.DETAILED_UPDATE_SUCCESS, activity);
        // After a successful update, back keeps the activity and sets the page record back to
        // wait-for-plug.
        phone.back();
        assertSame(activity, phone.top());
        assertEquals(UpgradeState.PAGE_WAIT_FOR_PLUG, pages.getCurrentPageRecord(activity));

        pages.setCurrentPageRecord(UpgradeState.PAGE_VERSION_NEWEST, activity);
        // On the newest-version page, back leaves the activity.
        phone.back();
        assertNotSame(activity, phone.top());
    }

    /** Runs the app's upgrader for the image in the app's files, recording what it reports. */
    private void upgrade(byte[] image) throws Exception {
        // The image is written into the app's files directory, and the source path names only the
        // file.
        Files.write(new File(app.getFilesDir(), "HwC2C_14.bin").toPath(), image);
        OtaFileInfo file = new OtaFileInfo();
        file.setSourcePath("HwC2C_14.bin");
        ServerVersionInfo source = new ServerVersionInfo();
        source.setFirmwareInfo(file);
        new FirmwareUpgrader(app, new StatusListener() {
            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onError(int code) {
                events.add("error " + code);
            }

            @Override
            public void onProgress(int percent) {
            }
        }, source).run();
        // The real sleep covers the cable's reset and re-enumeration times plus one second, and
        // idling the looper then runs what they posted.
        Thread.sleep(Cable.RESET_MILLIS + Cable.RE_ENUMERATE_MILLIS + 1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firmwareJumpsToRomCodeWhichWritesVerifiesAndRunsTheImage() throws Exception {
        Cable cable = plug(0x355913A0);
        byte[] image = Cable.image(0x355914A0);

        upgrade(image);
        // The first run only moves the cable into ROM code and reports nothing.
        assertTrue(cable.inRomCode());
        assertTrue(events.isEmpty());

        upgrade(image);
        assertEquals(Arrays.asList("success"), events);
        // Only the first image.length bytes of the flash are compared with the image.
        assertArrayEquals(image, Arrays.copyOf(cable.flash(), image.length));
        assertEquals(0x355914A0, cable.version());
    }

    @Test
    public void aWriteThatDoesNotReadBackFailsTheUpgrade() throws Exception {
        Cable cable = plug(0x355913A0);
        byte[] image = Cable.image(0x355914A0);
        upgrade(image);
        // A failing cell makes the second run's read-back differ from the image.
        cable.failCell(0x2345);

        upgrade(image);
        // The failed verify is reported as two errors, 33 then 0, and never as success.
        assertEquals(Arrays.asList("error 33", "error 0"), events);
    }
}
