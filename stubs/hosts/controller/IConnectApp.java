/*
 * Stand-in for the iConnect app (package com.huawei.iconnect) on the phone: it is installed, and its wear
 * connect service, bound with the action com.huawei.iconnect.action.WEAR_CONNECT_SERVICE, answers
 * IWearConnectService with the phone's Bluetooth address, which the app puts in its handshake with the
 * controller; its message service takes the app's notices that a controller was bonded or unbonded.
 */
package controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.huawei.iconnect.IWearConnectService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import phone.Phone;

/** The iConnect app's wear connect service. */
public class IConnectApp extends IWearConnectService.Stub {
    public static final String PACKAGE = "com.huawei.iconnect";

    public static final String ACTION = "com.huawei.iconnect.action.WEAR_CONNECT_SERVICE";

    private final String phoneAddress;

    private IConnectApp(String phoneAddress) {
        this.phoneAddress = phoneAddress;
    }

    /** Installs iConnect on the phone, its service answering with the given phone address. */
    public static IConnectApp install(String phoneAddress) {
        IConnectApp service = new IConnectApp(phoneAddress);
        Phone.installApp(PACKAGE, ACTION, "WearConnectService", service);
        return service;
    }

    /** The bond states (BluetoothDevice.BOND_*) the app sent to iConnect's message service, in order. */
    public List<Integer> bondNotices() {
        List<Integer> states = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent : new ArrayList<>(shadowOf(app).getAllStartedServices())) {
            if ("com.huawei.iconnect.action.DEVICE_BOND_STATE_CHANGED".equals(intent.getAction())
                && intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                states.add(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1));
            }
        }
        return states;
    }

    @Override
    public String getHuaweiPhoneIndex() {
        return phoneAddress;
    }
}
