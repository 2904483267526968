/*
 * Carries scan callbacks between processes over Binder. A caller holding a Proxy writes an
 * interface token and the arguments into a Parcel and sends them under a transaction code. On the
 * receiving side, the Stub's onTransact checks the token, reads the arguments back in the same
 * order and calls the matching abstract method. asInterface chooses the path: within one process
 * it returns the Stub itself, so no parceling happens, and otherwise it wraps the binder in a
 * Proxy.
 */
package app.vr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.norvovel.datatype.DeviceInfo;

/**
 * Binder callback through which the device service reports a controller discovery (BLE scan).
 */
public interface BtDeviceDiscoverer extends IInterface {
    /**
     * onDeviceFound
     *
     * @param deviceInfo name and address of a device the scan found
     * @throws RemoteException exception
     */
    void onDeviceFound(DeviceInfo deviceInfo) throws RemoteException;

    /**
     * startScan: the scan has run its full time and finished.
     *
     * @throws RemoteException exception
     */
    void startScan() throws RemoteException;

    /**
     * stopScan: the scan was cancelled before its time was up.
     *
     * @throws RemoteException exception
     */
    void stopScan() throws RemoteException;

    /**
     * onStatusChanged: the scan failed.
     *
     * @param status error code
     * @param msg error text
     * @throws RemoteException exception
     */
    void onStatusChanged(int status, String msg) throws RemoteException;

    /**
     * Stub
     */
    abstract class Stub extends Binder implements BtDeviceDiscoverer {
        /**
         * Both sides must use the same descriptor. The Proxy writes it as the interface token, and
         * each Stub case checks it with enforceInterface, which throws on a mismatch.
         */
        private static final String DESCRIPTOR = "com.huawei.norvovel.IBTDeviceDiscoverAidl";

        /**
         * Codes 1 to 4 name the four calls, and a peer built separately must send the same
         * numbers.
         */
        private static final int TRANSACTION_ON_DEVICE_FOUND = 1;

        private static final int TRANSACTION_START_SCAN = 2;

        private static final int TRANSACTION_STOP_SCAN = 3;

        private static final int TRANSACTION_ON_STATUS_CHANGED = 4;

        /**
         * Stub
         */
        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it when caller and receiver share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface
         *
         * @param binder binder
         * @return BtDeviceDiscoverer, null for a null binder
         */
        public static BtDeviceDiscoverer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof BtDeviceDiscoverer) {
                return (BtDeviceDiscoverer) iInterface;
            }
            // No local BtDeviceDiscoverer is registered under the descriptor, so calls go through
            // a Proxy that parcels them.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's interface query with the descriptor, with no token
                    // check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_ON_DEVICE_FOUND:
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 or 1 marker comes before DeviceInfo so a null argument stays null.
                    DeviceInfo deviceInfo = null;
                    if (data.readInt() != 0) {
                        deviceInfo = DeviceInfo.CREATOR.createFromParcel(data);
                    }
                    onDeviceFound(deviceInfo);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_START_SCAN:
                    data.enforceInterface(DESCRIPTOR);
                    startScan();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_STOP_SCAN:
                    data.enforceInterface(DESCRIPTOR);
                    stopScan();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_ON_STATUS_CHANGED:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads status before msg, the order in which the Proxy's onStatusChanged
                    // writes them; changing the order on one side garbles both values.
                    onStatusChanged(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder, which handles its own system transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements BtDeviceDiscoverer {
            private final IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                if (deviceInfo != null) {
                    // For example, a found device is sent as the token, 1, then the DeviceInfo
                    // fields; a null one is sent as the token followed by 0.
                    data.writeInt(1);
                    deviceInfo.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_ON_DEVICE_FOUND, data);
            }

            @Override
            public void startScan() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_START_SCAN, data);
            }

            @Override
            public void stopScan() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_STOP_SCAN, data);
            }

            @Override
            public void onStatusChanged(int status, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(status);
                data.writeString(msg);
                call(TRANSACTION_ON_STATUS_CHANGED, data);
            }

            /**
             * Flags 0 make the call synchronous, so it blocks until the receiver's onTransact
             * returns.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // A receiver that refuses the caller returns false; then nothing is read back.
                    if (remote.transact(code, data, reply, 0)) {
                        // Rethrows an exception the receiver wrote into the reply; after
                        // writeNoException, it just consumes that marker.
                        reply.readException();
                    }
                } finally {
                    // Both parcels come from Parcel.obtain and go back to the pool here even when
                    // transact throws, so data must not be touched after call returns.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
