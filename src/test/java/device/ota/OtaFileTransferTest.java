/*
 * Feeds a fixed sequence of controller messages to OtaFileTransfer and checks both what it sends
 * back and what it reports to the callback. A 25-byte file with 10 data bytes per packet gives
 * three packets, and the repeated window request should bring back only the packet still missing.
 * Commands are captured by swapping deviceManager for a recorder, and callback events are stored
 * as strings, so both lists can be compared in order.
 */
package device.ota;

import static org.junit.Assert.assertEquals;

import app.device.callback.CommandCallback;
import app.scan.VrSdkApi;
import app.util.HexUtils;

import com.huawei.norvovel.datatype.DataOtaParameters;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The service side of the firmware transfer (OtaFileTransfer) answering the controller's requests.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaFileTransferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled with i*7 in the test, so each packet carries different bytes and a wrong offset shows
     * up in the hex.
     */
    private final byte[] file = new byte[25];

    private final List<String> sent = new ArrayList<>();

    private final List<String> results = new ArrayList<>();

    /**
     * Builds an expected data packet: 0904, the sequence number in upper-case hex, then the file
     * bytes from `from` up to but not including `to`.
     */
    private String data(int sn, int from, int to) {
        return "0904" + HexUtils.intToHex(sn).toUpperCase() + HexUtils.bytesToHex(Arrays.copyOfRange(file, from, to));
    }

    @Test
    public void windowIsCutIntoUnitsAndOnlyMissingPacketsAreSentAgain() throws Exception {
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        File firmware = folder.newFile("HwCF20_4.0.12.bin");
        Files.write(firmware.toPath(), file);
        OtaFileTransfer transfer = new OtaFileTransfer("E4:5F:01:2C:0A:1B");
        // Replaced before any message arrives, so every command the transfer sends lands in sent
        // as hex instead of going to a device.
        transfer.deviceManager = new VrSdkApi() {
            @Override
            public void sendDeviceCommand(VRDeviceCommand command) {
                sent.add(HexUtils.bytesToHex(command.getDataContent()));
            }
        };
        DataOtaParameters parameters = new DataOtaParameters();
        parameters.setWaitTimeout(30);
        parameters.setDeviceRestartTimeout(60);
        parameters.setOtaUnitSize(19); // 10 bytes of data per packet
        parameters.setAckEnable(1);
        transfer.startTransferOtaFile(firmware.getPath(), "E4:5F:01:2C:0A:1B", parameters, new CommandCallback() {
            @Override
            public void onCheckResult(int status) {
                results.add("checked " + status);
            }

            @Override
            public void onProgress(int code) {
                results.add("progress " + code);
            }

            @Override
            public void onFailed(int status, String message) {
                results.add("failed " + status);
            }
        });

        // The order matters: parameters first, then a window request, then the same request with
        // an extra field, then the closing message; the resend only makes sense once the first
        // window has gone out.
        transfer.parseOtaReceivedData(HexUtils.hexToBytes("09050104000000190204" + "00000000"));
        transfer.parseOtaReceivedData(HexUtils.hexToBytes("0903" + "010400000000" + "020400000019"));
        // the controller holds packets 0 and 2 and asks again (bitmap 0b101)
        transfer.parseOtaReceivedData(HexUtils.hexToBytes("0903" + "010400000000" + "020400000019" + "030105"));
        transfer.parseOtaReceivedData(HexUtils.hexToBytes("0906010100"));

        // Each 0903 request appears first, followed by the packets it asks for. The first window
        // gets all three packets (bytes 0-10, 10-20 and 20-25), the repeat gets only packet 1
        // (bytes 10-20), and the closing message is answered with 0906.
        assertEquals(Arrays.asList("0903010400000000020400000019", data(0, 0, 10), data(1, 10, 20), data(2, 20, 25),
            "0903010400000000020400000019030105", data(1, 10, 20), "0906"), sent);
        // Progress is reported as 100 twice before the check result of 0 arrives.
        assertEquals(Arrays.asList("progress 100", "progress 100", "checked 0"), results);
    }
}
