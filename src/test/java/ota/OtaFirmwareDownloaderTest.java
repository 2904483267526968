/*
 * Runs OtaFirmwareDownloader against a local update server serving a 20,000-byte seeded random
 * image, with a partial or wrong file already in the app's files directory. offer() builds the
 * offer the way the app does: a version check, then a file-list lookup. The callback records only
 * the final outcome in result. The tests cover resuming a partial file, replacing a full-size file
 * with the wrong content, and rejecting and deleting a file whose finished content does not match.
 */
package ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.norvovel.grs.GrsManager;
import ota.handler.UpdateCallback;
import ota.version.info.RequestVersionInfo;
import ota.version.info.ServerVersionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import server.Firmware;
import server.UpdateServer;

/**
 * The firmware download (OtaFirmwareDownloader) against the stand-in update server: resume by Range and the
 * SHA-256 check of the whole file.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaFirmwareDownloaderTest {
    private static final String NAME = "HwCF20_4.0.12.bin";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Filled from Random(7) in startServer, so each run serves the same bytes.
     */
    private final byte[] firmware = new byte[20000];

    /**
     * The file the downloader ends up writing, which each test checks afterwards; tests fill it
     * beforehand to set up the resume or mismatch case.
     */
    private final File local = new File(context.getFilesDir(), NAME);

    private UpdateServer server;

    /**
     * Starts as none, so an assertion also catches a run that reported nothing; onProgress leaves
     * it untouched.
     */
    private String result = "none";

    private final UpdateCallback callback = new UpdateCallback() {
        @Override
        public void onFirmware(ServerVersionInfo versionInfo) {
            result = "done";
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onCancelled() {
            result = "cancelled";
        }

        @Override
        public void onError(int errorCode) {
            result = "error " + errorCode;
        }
    };

    @Before
    public void startServer() throws Exception {
        new Random(7).nextBytes(firmware);
        server = UpdateServer.start(Files.write(folder.getRoot().toPath().resolve(NAME), firmware));
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The offer as the app gets it: the version check, then the file list entry of the firmware. */
    private ServerVersionInfo offer() {
        GrsManager.getInstance().init(context);
        RequestVersionInfo request = new RequestVersionInfo();
        request.setPkgName(Firmware.CF20_PACKAGE);
        request.setVersionCode("4.0.11");
        ServerVersionInfo info = OtaVersionCheckUtil.requestVersionInfo(context, request).get();
        // The file-list entry is attached to the version info before the downloader starts,
        // because the downloader is given only info.
        info.setFirmwareInfo(new OtaRequestFileListHelper().requestFirmwareFileInfo(info).get());
        return info;
    }

    @Test
    public void resumesFromTheSavedBytes() throws Exception {
        ServerVersionInfo info = offer();
        // 8000 correct bytes leave 12000 to fetch; the request log must show a range starting at
        // 8000, and the finished file must equal the whole image.
        Files.write(local.toPath(), Arrays.copyOf(firmware, 8000));

        new OtaFirmwareDownloader(context, info, callback).run();

        assertEquals("done", result);
        assertTrue(server.requests().toString(),
            server.requests().contains("GET /firmware/1/full/" + NAME + " bytes=8000-"));
        assertArrayEquals(firmware, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void fullSizeFileThatDoesNotMatchIsDownloadedAgain() throws Exception {
        ServerVersionInfo info = offer();
        // Exactly 20000 zero bytes: the size matches but the content does not, and the run must
        // still end done with the real bytes.
        Files.write(local.toPath(), new byte[firmware.length]);

        new OtaFirmwareDownloader(context, info, callback).run();

        assertEquals("done", result);
        assertArrayEquals(firmware, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void corruptedDownloadIsRefusedAndDeleted() throws Exception {
        ServerVersionInfo info = offer();
        // 8000 zero bytes look like a partial download, so the finished file starts with wrong
        // data; the whole-file check then gives error 1 and the file is removed.
        Files.write(local.toPath(), new byte[8000]);

        new OtaFirmwareDownloader(context, info, callback).run();

        assertEquals("error 1", result);
        assertFalse(local.exists());
    }
}
