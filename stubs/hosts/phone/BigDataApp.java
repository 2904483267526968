/*
 * Stand-in for the phone's big-data service app (package com.huawei.bd): it is installed, and its service, bound
 * with the action com.huawei.bd.action.BDSERVICE, takes the calls of the app's binder client app.bdservice.BDService
 * (reportEvent, code 1; reportStatus, code 2) from their parcels and keeps what it receives.
 */
package phone;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/** The big-data service app: its service's binder. */
public class BigDataApp extends Binder {
    public static final String PACKAGE = "com.huawei.bd";

    public static final String ACTION = "com.huawei.bd.action.BDSERVICE";

    private static final String DESCRIPTOR = "com.huawei.bd.IBDService";

    private final List<String> reports = new ArrayList<>();

    /** Installs the big-data app on the phone, its service answering binds to its action. */
    public static BigDataApp install() {
        BigDataApp service = new BigDataApp();
        Phone.installApp(PACKAGE, ACTION, "BDService", service);
        return service;
    }

    /** What the service received, in order: "event <id> <content>" and "status <id> <value>". */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        data.readString(); // the reporting app's package
        int eventId = data.readInt();
        String report = code == 1 ? "event " + eventId + " " + data.readString()
            : "status " + eventId + " " + data.readInt();
        synchronized (this) {
            reports.add(report);
        }
        return true;
    }
}
