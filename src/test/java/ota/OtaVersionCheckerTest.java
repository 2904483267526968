/*
 * Runs OtaVersionChecker against a local update server and checks which listener calls it makes,
 * and in what order, for a newer version, the same version, an unknown package and a badly named
 * file. Each listener method appends a tag to events, and the methods that carry data also keep it
 * in a field. A test can then compare the whole call sequence and inspect the offer, file entry
 * and change log. check() calls run() directly, so all callbacks have happened by the time it
 * returns.
 */
package ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.norvovel.grs.GrsManager;
import ota.handler.UpgradeStateListener;
import ota.version.info.OtaFileInfo;
import ota.version.info.RequestVersionInfo;
import ota.version.info.ServerVersionInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import server.Firmware;
import server.UpdateServer;

/**
 * The version check (OtaVersionChecker: check, file list, change log) against the stand-in update server.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaVersionCheckerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Tags in the order the listener was called; tests compare the whole list, so any extra or
     * missing call fails them.
     */
    private final List<String> events = new ArrayList<>();

    private ServerVersionInfo offered;

    private OtaFileInfo file;

    private String changeLog;

    private UpdateServer server;

    private final UpgradeStateListener listener = new UpgradeStateListener() {
        @Override
        public void onCheckFailed() {
            events.add("failed");
        }

        @Override
        public void onUpdateAvailable(ServerVersionInfo versionInfo) {
            events.add("available");
            offered = versionInfo;
        }

        @Override
        public void onFirmwareInfo(OtaFileInfo firmwareInfo) {
            events.add("file");
            file = firmwareInfo;
        }

        @Override
        public void onChangeLog(String version) {
            events.add("changeLog");
            changeLog = version;
        }

        @Override
        public void onChangeLogFailed() {
            events.add("noChangeLog");
        }

        @Override
        public void onAlreadyLatest() {
            events.add("latest");
        }

        @Override
        public void onServerResponse(ServerVersionInfo versionInfo) {
            events.add("ready");
        }

        @Override
        public void onFileListFailed() {
            events.add("noFile");
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Random bytes seeded with the size, so a given size always produces the same file and the
     * same hash.
     */
    private Path firmware(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return Files.write(folder.getRoot().toPath().resolve(name), bytes);
    }

    private void check(String packageName, String version) {
        GrsManager.getInstance().init(context);
        RequestVersionInfo request = new RequestVersionInfo();
        request.setDeviceName("CF20");
        request.setPkgName(packageName);
        request.setVersionName(version);
        // Name and code get the same value, for example 4.0.11, so whichever one the checker
        // compares gives the same result.
        request.setVersionCode(version);
        new OtaVersionChecker(context, request, listener).run();
    }

    @Test
    public void newerFirmwareIsOfferedWithItsFileAndChangeLog() throws Exception {
        Path bin = firmware("HwCF20_4.0.12.bin", 3000);
        // The server is given only this file; the expected version 4.0.12, size 3000 and hash
        // below all come from the file and its name.
        server = UpdateServer.start(bin);

        check(Firmware.CF20_PACKAGE, "4.0.11");

        // ready comes first; file and changeLog follow only because an update was offered.
        assertEquals(Arrays.asList("ready", "available", "file", "changeLog"), events);
        assertEquals("4.0.12", offered.getVersionName());
        // The download URL is the server's base plus /firmware/1/, while the file entry's path
        // holds only the file name.
        assertEquals(server.baseUrl() + "/firmware/1/", offered.getDownloadUrl());
        assertEquals("HwCF20_4.0.12.bin", file.getSourcePath());
        assertEquals("3000", file.getSize());
        assertEquals(Firmware.of(bin).sha256(), file.getSha256());
        assertTrue(changeLog, changeLog.startsWith("Firmware 4.0.12"));
    }

    @Test
    public void sameVersionIsTheNewestAndFetchesNoFileList() throws Exception {
        server = UpdateServer.start(firmware("HwC2C_13.bin", 100));

        check(Firmware.C2C_PACKAGE, "13");

        assertEquals(Arrays.asList("ready", "latest"), events);
        // A single request shows that the check stopped after the version answer without asking
        // for a file list.
        assertEquals(1, server.requests().size());
    }

    @Test
    public void unknownStatusFailsTheCheck() throws Exception {
        server = UpdateServer.start(firmware("HwCF20_4.0.12.bin", 100));

        // A package the server does not know produces only failed, with no ready before it.
        check("com.huawei.norvovel.other", "1");

        assertEquals(Arrays.asList("failed"), events);
    }

    @Test
    public void fileNotNamedAsFirmwareIsNotOffered() throws Exception {
        // Firmware.of is given the package directly; because the .img file does not follow the
        // firmware naming, the offer still arrives but the file lookup reports noFile.
        server = UpdateServer.start(Firmware.of(Firmware.CF20_PACKAGE, firmware("CF20_4.0.12.img", 100)));

        check(Firmware.CF20_PACKAGE, "4.0.11");

        assertEquals(Arrays.asList("ready", "available", "noFile"), events);
    }
}
