/*
 * Drives the app's launcher entry through Phone and checks three things. The first is the
 * agreement gate on first start. The second is which fragment each connection state reported to
 * VrDeviceManager leads to. The third is that the Bluetooth state read through NorvoVelService is
 * the same across a process boundary. Pages are compared as the activity and fragment names that
 * Phone reports.
 */
package com.huawei.norvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.norvovel.connection.VrConnectionManager;
import app.vr.NorvoVelService;
import app.vr.VrDeviceManager;

import controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/**
 * The app's start: the agreement gate, the page each connection state leads to, and the device service the
 * pages reach through its binder.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Phone phone = new Phone();

    private String start() {
        // Launches by the launcher intent limited to this package, so the app starts as from the
        // home screen, and returns the page shown.
        phone.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        return phone.page();
    }

    @Test
    public void agreementIsAskedUntilAgreedAndDisagreeingLeaves() {
        assertEquals("MainActivity / WelcomeFragment", start());
        // Disagreeing closes the app without storing consent, so the next start asks again.
        phone.click("Disagree");
        assertNull(phone.top());

        assertEquals("MainActivity / WelcomeFragment", start());
        phone.click("Agree");
        assertEquals("MainActivity / LauncherFragment", phone.page());
        phone.back();
        assertNull(phone.top());

        // Once the user has agreed, a start goes straight to the launcher page.
        assertEquals("MainActivity / LauncherFragment", start());
    }

    private String pageAfter(int connectionState) {
        // The state goes straight to the VrDeviceManager singleton, and settling lets the pages
        // react before the page is read.
        VrDeviceManager.getInstance().reportDeviceState(connectionState);
        phone.settle();
        return phone.page().replace("MainActivity / ", "");
    }

    @Test
    public void connectionStatesChooseThePage() {
        start();
        phone.click("Agree");
        // disconnected: the pairing page gives way to the failed page, the paired page to the launcher page
        assertEquals("LauncherFragment", pageAfter(3));
        assertEquals("PairingFragment", pageAfter(1));
        assertEquals("PairingFailedFragment", pageAfter(3));
        assertEquals("PairingSuccessFragment", pageAfter(2));
        assertEquals("PairingSuccessFragment", pageAfter(1));
        assertEquals("LauncherFragment", pageAfter(3));

        // a start while the controller is connected opens the paired page
        VrDeviceManager.getInstance().reportDeviceState(2);
        // The connected state stays set in the singleton across leaving and the new start.
        phone.back();
        assertEquals("MainActivity / PairingSuccessFragment", start());
    }

    @Test
    public void bluetoothStateComesThroughTheDeviceService() throws RemoteException {
        start();
        phone.click("Agree");
        // the screens' client and, as from another process, a proxy over the service's binder
        NorvoVelService service = VrConnectionManager.getInstance().getService();
        // Because queryLocalInterface returns null, asInterface builds the proxy class, so each
        // call is written to a Parcel and passed through onTransact to the service's binder, which
        // tests the marshalling.
        NorvoVelService proxy = NorvoVelService.Stub.asInterface(new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.asBinder().transact(code, data, reply, flags);
            }
        });
        assertEquals(3, VrDeviceManager.getInstance().getBluetoothSwitchState());
        // The screens' client and the proxy must agree both before and after the phone's Bluetooth
        // is turned off.
        assertEquals(3, proxy.getState());

        Controller.phoneBluetooth(false);
        assertEquals(1, VrDeviceManager.getInstance().getBluetoothSwitchState());
        assertEquals(1, proxy.getState());
        // With Bluetooth off, the service lists no devices.
        assertTrue(proxy.getDeviceList().isEmpty());
    }
}
