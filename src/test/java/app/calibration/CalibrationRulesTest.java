/*
 * Checks the calibration rules against fed packets: the bit-zero flag readers of
 * CalibrationDataChecks, and ControllerCalibration.processCalibration, which reports a finished
 * period to a callback. Each test sets the calibration state, feeds 20-byte packets with chosen
 * bytes 9 to 11, and moves Robolectric's system clock across the time windows, while the callback
 * records every reported period.
 */
package app.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.callback.DeviceDataCallback;
import app.util.ControllerCalibration;

import com.huawei.norvovel.datatype.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules of the calibration steps: the flags the new page reads, the periods the service reports. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationRulesTest {
    private final List<Integer> periodsDone = new ArrayList<>();

    /**
     * Each report must carry data type 3; only its period is kept, so an empty list means no step
     * finished.
     */
    private final DeviceDataCallback service = new DeviceDataCallback() {
        @Override
        public void onDataReceived(DeviceInfo deviceInfo, int period, byte[] data, int dataType) {
            assertEquals(3, dataType);
            periodsDone.add(period);
        }

        @Override
        public void onDeviceStatusChanged(DeviceInfo deviceInfo, int newStatus) {
        }
    };

    @Test
    public void onlyBitZeroOfATwentyBytePacketCounts() {
        byte[] packet = new byte[20];
        // 0x03 has bit zero set, while 0x02 has only bit one, so a reader of the whole byte would
        // wrongly call 12 set.
        packet[14] = 0x03;
        packet[12] = 0x02;
        assertTrue(CalibrationDataChecks.isFlagAt14Set(packet));
        assertTrue(CalibrationDataChecks.isFlagAt12Clear(packet));

        // One byte short, the packet is rejected even with both bits set.
        byte[] shorter = new byte[19];
        shorter[14] = 1;
        shorter[12] = 1;
        assertFalse(CalibrationDataChecks.isFlagAt14Set(shorter));
        assertEquals(-1, CalibrationDataChecks.getFlagAt12(shorter));
    }

    @Test
    public void theEightNeedsAllFourSwingsForMoreThanTenSeconds() {
        ControllerCalibration.setCalibrationState(1);
        feed(packet(7, 6, 7));
        pass(11000);
        // byte 9 never swung negative
        feed(packet(8, 7, 8));
        assertTrue(periodsDone.isEmpty());

        // Setting state 1 again starts a fresh eight before feeding both swings.
        ControllerCalibration.setCalibrationState(1);
        feed(packet(7, 6, 7));
        feed(packet(-8, 6, 7));
        pass(10000);
        feed(packet(-9, 6, 7));
        assertTrue(periodsDone.isEmpty());
        // After exactly 10000 ms nothing is reported; one more millisecond makes it more than ten
        // seconds, and the next packet reports period 2.
        pass(1);
        feed(packet(-9, 6, 7));
        assertEquals(List.of(2), periodsDone);
    }

    @Test
    public void placingNeedsTenSecondsOfStillPacketsAndAMoveRestartsThem() {
        ControllerCalibration.setCalibrationState(3);
        feed(packet(0, 0, 7));
        pass(6000);
        feed(packet(7, 6, 7));
        feed(packet(0, 1, 8));
        pass(6000);
        feed(packet(-1, 0, 7));
        assertTrue(periodsDone.isEmpty());

        // The packets at 345 restarted the still count, so 17000 ms after 343 gave nothing, but
        // 11000 ms after the restart period 4 comes.
        pass(5000);
        feed(packet(0, 0, 7));
        assertEquals(List.of(4), periodsDone);
    }

    private void feed(byte[] data) {
        ControllerCalibration.processCalibration(new DeviceInfo(), data, service);
    }

    private static void pass(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    private static byte[] packet(int byte9, int byte10, int byte11) {
        byte[] packet = new byte[20];
        packet[9] = (byte) byte9;
        packet[10] = (byte) byte10;
        packet[11] = (byte) byte11;
        return packet;
    }
}
