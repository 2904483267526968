package app.calibration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.norvovel.connection.VrConnectionManager;

import com.huawei.norvovel.R;

import controller.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import phone.Phone;

/**
 * Calibration from the paired page, as a user does it: the new page (controller firmware 4.0.5 and
 * later) and the old one, with the stand-in controller sending the sensor packets each step checks.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationPagesTest {
    private Phone phone;

    private Controller controller;

    @Before
    public void agree() {
        phone = new Phone();
        phone.startAgreed();
    }

    @After
    public void stopChecker() {
        // the new page's checker polls on a pool thread; a test that ends on it must not leave it running
        CalibrationManager.getInstance().cancelCalibration();
    }

    /** Pairs a controller with the given firmware and taps Calibrate on the paired page. */
    private void calibrate(String firmware) {
        controller = new Controller().version(firmware).inRange();
        phone.click("Pair");
        waitFor(() -> phone.page().endsWith("PairingSuccessFragment") && phone.shows(firmware), 15000, null);
        // the app turns the sensor channel on 500 ms after the link is up; a firmware check may run first
        Controller.passTime(1000);
        waitFor(() -> phone.shows("Calibrate"), 15000, null);
        phone.click("Calibrate");
        assertTrue(during());
    }

    /**
     * Lets time pass until the condition holds: the phone's clock for the posted steps, and real time too, as
     * the new page's checker measures its windows with the wall clock. {@code each} runs at every step.
     */
    private void waitFor(BooleanSupplier condition, long millis, Runnable each) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (each != null) {
                each.run();
            }
            Controller.passTime(500);
            phone.settle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(phone.page() + " " + phone.texts(), condition.getAsBoolean());
    }

    private static boolean during() {
        return ReflectionHelpers.getField(VrConnectionManager.getInstance(), "duringCalibration");
    }

    @Test
    public void newFirmwareDrawsTheEightThenPlacesTheControllerToTheFinishPanel() {
        calibrate("4.0.5");
        assertTrue(phone.page(), phone.page().endsWith("NewCalibrationFragment"));
        assertTrue(phone.texts().toString(), phone.shows("Draw a figure 8"));

        controller.sendCalibrationData(true, false);
        Controller.passTime(500);
        phone.settle();
        // an eight takes at least 2 s
        assertFalse(phone.texts().toString(), phone.shows("Figure 8 recognised"));
        waitFor(() -> phone.shows("Figure 8 recognised"), 10000, null);
        waitFor(() -> phone.shows("Place the controller"), 10000, null);

        controller.sendCalibrationData(true, true);
        waitFor(() -> phone.shows("Placement recognised"), 10000, null);
        waitFor(() -> phone.shows("Calibration complete"), 10000, null);
        phone.click("Done");
        assertTrue(phone.page(), phone.page().endsWith("PairingSuccessFragment"));
        assertFalse(during());
    }

    @Test
    public void anEightNeverDrawnFailsThenRetryAndBackWork() {
        calibrate("4.0.7");
        waitFor(() -> phone.shows("Figure 8 not recognised"), 13000, null);
        assertFalse(phone.texts().toString(), phone.shows("Done"));

        phone.click("Retry");
        assertTrue(phone.texts().toString(), phone.shows("Draw a figure 8"));
        controller.sendCalibrationData(true, false);
        waitFor(() -> phone.shows("Place the controller"), 8000, null);

        phone.back();
        assertTrue(phone.page(), phone.page().endsWith("PairingSuccessFragment"));
        assertFalse(during());
    }

    @Test
    public void oldFirmwareGetsTheOldPageThroughItsPeriods() {
        calibrate("4.0.4");
        assertTrue(phone.page(), phone.page().endsWith("/ CalibrationFragment"));
        assertTrue(phone.texts().toString(), phone.shows("Draw a figure 8"));

        // an eight: byte 9 swings 7 / -8, byte 10 in 6..8, byte 11 is 7, for more than 10 s
        byte[][] eight = {motion(7, 6, 7), motion(-8, 6, 7)};
        int[] sent = {0};
        waitFor(() -> phone.shows("Figure 8 recognised"), 20000, () -> controller.sendRaw(eight[sent[0]++ % 2]));
        waitFor(() -> phone.shows("Place the controller"), 10000, null);

        // lying still: byte 9 0, byte 10 0, byte 11 7, for more than 10 s
        waitFor(() -> phone.shows("Placement recognised"), 20000, () -> controller.sendRaw(motion(0, 0, 7)));
        waitFor(() -> phone.shows("Calibration complete"), 10000, null);
        phone.click("Done");
        assertTrue(phone.page(), phone.page().endsWith("PairingSuccessFragment"));
        assertFalse(during());
    }

    private static byte[] motion(int byte9, int byte10, int byte11) {
        byte[] packet = new byte[20];
        packet[9] = (byte) byte9;
        packet[10] = (byte) byte10;
        packet[11] = (byte) byte11;
        return packet;
    }
}
