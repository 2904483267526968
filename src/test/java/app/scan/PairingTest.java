package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import app.vr.VrDeviceManager;

import controller.Controller;
import controller.IConnectApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import phone.Phone;

/**
 * Pairing with the stand-in controller from the app's start, as a user does it, and the pages the
 * connection states lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private Phone phone;

    @Before
    public void allowScanning() {
        phone = new Phone();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // as the home screen does: the launcher activity by its name
        phone.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, "com.huawei.norvovel.activity.SplashActivity"));
        phone.click("Agree");
    }

    /** Taps Pair and lets the scanning page's intro clip play to its end, which starts the scan. */
    private void pair() {
        phone.click("Pair");
        endClips(phone.top().getWindow().getDecorView());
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

    @Test
    public void pairShowsTheControllerThenDisconnectLeadsToTheLauncherPage() {
        IConnectApp.install("AA:BB:CC:DD:EE:FF");
        Controller controller = new Controller().version("4.0.7").inRange();

        pair();
        waitFor(() -> phone.page().endsWith("PairingSuccessFragment") && shows("4.0.7"), 15000);
        assertTrue(phone.texts().toString(), shows(controller.name()));
        assertEquals("EE:FF", controller.phoneAddressTail());

        phone.click("Disconnect");
        phone.click("Disconnect");
        waitFor(() -> phone.page().endsWith("LauncherFragment") && !controller.isConnected(), 10000);
        assertEquals(0, controller.faults());
    }

    @Test
    public void controllerLostWhilePairingLeadsToTheFailedPage() {
        Controller controller = new Controller().inRange();

        pair();
        waitFor(() -> phone.page().endsWith("PairingFragment"), 5000);
        controller.outOfRange();
        waitFor(() -> phone.page().endsWith("PairingFailedFragment"), 120000);
        assertFalse(controller.isConnected());
    }
}
