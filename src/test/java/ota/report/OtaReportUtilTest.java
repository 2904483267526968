/*
 * Sends one upgrade status report through OtaReportUtil and checks the JSON body the local update
 * server received. The fields set on OtaReportInfo come back under other keys: operateType at the
 * top level, and versionID, dlSize and interrupt inside updateLog.
 */
package ota.report;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.norvovel.grs.GrsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;

import server.UpdateServer;

/**
 * The upgrade status report (OtaReportUtil) reaching the stand-in update server.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaReportUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UpdateServer server;

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void downloadResultIsPostedToTheServer() throws Exception {
        server = UpdateServer.start(Files.write(folder.getRoot().toPath().resolve("HwCF20_4.0.12.bin"), new byte[10]));
        Context context = RuntimeEnvironment.getApplication();
        GrsManager.getInstance().init(context);
        OtaReportInfo info = OtaReportUtil.createBaseReportInfo();
        info.setOperateType(2);
        info.setVersionId("1");
        info.setDownloadSize("10");

        OtaReportUtil.reportOtaStatus(context, info);

        // Waits up to 10000 ms for exactly one report rather than reading the server's list at
        // once.
        List<JSONObject> reports = server.awaitReports(1, 10000);
        assertEquals(1, reports.size());
        assertEquals("2", reports.get(0).getString("operateType"));
        JSONObject log = reports.get(0).getJSONObject("updateLog");
        assertEquals("1", log.getString("versionID"));
        assertEquals("10", log.getString("dlSize"));
        // interrupt is never set in this test, so the expected 0 comes from the base report info
        // or the reporting code.
        assertEquals("0", log.getString("interrupt"));
    }
}
