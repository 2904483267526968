/*
 * Runs the whole cable upgrade from the user's side. An UpdateServer serves a firmware image from
 * a temporary folder, and a Phone drives CableActivity by the texts it shows. A Cable plays the
 * device, and BigDataApp collects the usage reports. Each step waits for a text on screen through
 * waitFor rather than for a fixed delay, except the cable's restart, which is waited out in real
 * time.
 */
package cable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.cable.util.CableData;
import app.util.SharedPreferenceUtil;
import cable.upgrade.manager.CableSaveVersionInfoManager;
import cable.upgrade.state.UpgradeState;

import com.huawei.norvovel.R;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.CableActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import phone.BigDataApp;
import phone.Phone;
import server.UpdateServer;

/** The cable job end to end: plug, access, local version, server check, download, ROM jump, flash, usage reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCableUsbManager.class, ShadowCableConnection.class})
public class CableUpgradeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CableData.getInstance().setCurrentPage(UpgradeState.PAGE_WAIT_FOR_PLUG);
        // CableData and the saved version info are singletons shared between tests, so both are
        // put back to a known state first.
        CableSaveVersionInfoManager.getInstance().reset();
        SharedPreferenceUtil.setSharedPreference(app, "10000", "vr_handle_user_agree", "agree");
    }

    /** Waits, settling the phone, until the page shows the text. */
    static void waitFor(Phone phone, String text) throws InterruptedException {
        // Up to 600 rounds of settling plus a 50 ms sleep, at least 30 s of real time, run before
        // the assertion; its message names the page and the texts shown.
        for (int i = 0; i < 600 && !phone.texts().contains(text); i++) {
            phone.settle();
            Thread.sleep(50);
        }
        assertTrue("\"" + text + "\" not shown: " + phone.page() + " " + phone.texts(), phone.texts().contains(text));
    }

    @Test
    public void pluggedCableIsUpdatedToTheServersFirmware() throws Exception {
        // The server offers an image for 0x355914A0 with new version "14" and closes when the try
        // block ends.
        try (UpdateServer server = UpdateServer.start(Cable.writeImage(folder.getRoot().toPath(), 0x355914A0, "14"))) {
            BigDataApp bigData = BigDataApp.install();
            Phone phone = new Phone();
            Cable cable = new Cable(0x355913A0);
            // The cable is plugged while access is declined; access is accepted only afterwards,
            // before the page is opened.
            cable.userAccepts(false);
            cable.plug();
            phone.settle();
            cable.userAccepts(true);
            phone.launch(new Intent(app, CableActivity.class));
            waitFor(phone, app.getString(R.string.cable_btn_download));
            // By the time the download button shows, the cable's old version has been read.
            assertEquals("35.59.13.a0", CableData.getInstance().getVersionName());

            phone.click(app.getString(R.string.cable_btn_download));
            // Downloading leads to a dialog with the unplug button, which the test presses to go
            // on.
            waitFor(phone, app.getString(R.string.cable_dialog_btn_unplug));
            phone.click(app.getString(R.string.cable_dialog_btn_unplug));
            waitFor(phone, app.getString(R.string.cable_ui_detail_success));
            // The real sleep lets the cable reset and re-enumerate after flashing before its
            // version and the page are checked.
            Thread.sleep(Cable.RESET_MILLIS + Cable.RE_ENUMERATE_MILLIS + 1000);
            phone.settle();

            assertEquals(0x355914A0, cable.version());
            assertTrue(phone.texts().contains(app.getString(R.string.cable_ui_detail_success)));
            // the usage reports of the check, the new version, the download and the update reach the big-data service
            List<String> reports = bigData.reports();
            // The check report must match exactly, with status 0 and version 14, while for event
            // 21 only the leading status is fixed.
            assertTrue(reports.toString(), reports.contains("event 20 {\"status\":0,\"newVersion\":\"14\"}"));
            assertTrue(reports.toString(),
                reports.stream().anyMatch(report -> report.startsWith("event 21 {\"status\":0")));
        }
    }
}
