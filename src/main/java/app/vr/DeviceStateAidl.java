/*
 * Defines a Binder interface with two calls that each carry an optional device record: a one-way
 * state update (transaction 1) and a data delivery that waits for a reply (transaction 2). Stub is
 * the receiving side. It checks the interface token, reads the arguments in the same order that
 * Proxy writes them, and dispatches to the abstract methods. Proxy is the sending side. It writes
 * a presence flag before the optional record, then the remaining arguments, and hands the call to
 * a process-wide default implementation when transact returns false. asInterface returns the local
 * object when the binder is in the same process, and otherwise wraps the binder in a Proxy.
 */
package app.vr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.norvovel.datatype.DeviceInfo;

/**
 * DeviceStateAidl
 */
public interface DeviceStateAidl extends IInterface
{
    /**
     * setDeviceState
     *
     * @param deviceInfo deviceInfo
     * @param state state
     * @throws RemoteException exception
     */
    void setDeviceState(DeviceInfo deviceInfo, int state) throws RemoteException;

    /**
     * sendDeviceData
     *
     * @param deviceInfo deviceInfo
     * @param operationCode operationCode
     * @param reserveData reserveData
     * @param resultCode resultCode
     * @throws RemoteException exception
     */
    void sendDeviceData(DeviceInfo deviceInfo, int operationCode, byte[] reserveData ,int resultCode) throws RemoteException;

    /**
     * Stub
     */
    abstract class Stub extends Binder implements DeviceStateAidl {
        /**
         * Stub
         */
        public Stub() {
            // Registers this object under the descriptor, so a queryLocalInterface call with the
            // same string in this process returns the object itself instead of a Proxy.
            attachInterface(this, "com.huawei.norvovel.IVRDeviceStateAidl");
        }

        /**
         * asInterface
         *
         * @param binder binder
         * @return DeviceStateAidl
         */
        public static DeviceStateAidl asInterface(IBinder binder) {
            // A null binder gives a null interface, so callers must check the result.
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.huawei.norvovel.IVRDeviceStateAidl");
            // A local object that does not implement this interface is treated like a remote
            // binder and gets wrapped.
            if (iInterface == null || !(iInterface instanceof DeviceStateAidl)) {
                return new Proxy(binder);
            }
            return (DeviceStateAidl) iInterface;
        }

        /**
         * onTransact
         *
         * @param code code
         * @param data data
         * @param reply reply
         * @param flags flags
         * @return boolean
         * @throws RemoteException exception
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            DeviceInfo deviceInfo = null;
            // Code 1 goes to setDeviceState, code 2 to sendDeviceData, and INTERFACE_TRANSACTION
            // answers with the descriptor; any other code goes to Binder's own handling.
            if (code != 1) {
                if (code != 2) {
                    if (code == INTERFACE_TRANSACTION) {
                        reply.writeString("com.huawei.norvovel.IVRDeviceStateAidl");
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
                } else {
                    // Rejects a parcel whose token does not match; after this check, fields must
                    // be read in exactly the order Proxy.sendDeviceData wrote them.
                    data.enforceInterface("com.huawei.norvovel.IVRDeviceStateAidl");
                    // A flag of 0 means no record follows and deviceInfo stays null; any other
                    // value means a DeviceInfo is parcelled next.
                    if (data.readInt() != 0) {
                        deviceInfo = DeviceInfo.CREATOR.createFromParcel(data);
                    }
                    // Java evaluates the arguments left to right, so the reads take operationCode,
                    // then the byte array, then resultCode, which matches the write order.
                    sendDeviceData(deviceInfo, data.readInt(), data.createByteArray(),data.readInt());
                    // Marks the reply as successful, so the caller's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
            } else {
                data.enforceInterface("com.huawei.norvovel.IVRDeviceStateAidl");
                if (data.readInt() != 0) {
                    deviceInfo = DeviceInfo.CREATOR.createFromParcel(data);
                }
                // No reply is written here, because the proxy sends code 1 one-way with a null
                // reply parcel.
                setDeviceState(deviceInfo, data.readInt());
                return true;
            }
        }

        /**
         * Returns null unless some code has assigned Proxy.sDefaultImpl.
         */
        public static DeviceStateAidl getDefault() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements DeviceStateAidl {
            /**
             * Fallback target used by both proxy methods when transact returns false; it stays
             * null until assigned.
             */
            public static DeviceStateAidl sDefaultImpl;
            public IBinder remote;

            /**
             * Proxy
             *
             * @param binder binder
             */
            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * setDeviceState
             *
             * @param deviceInfo deviceInfo
             * @param state state
             * @throws RemoteException exception
             */
            @Override
            public void setDeviceState(DeviceInfo deviceInfo, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.norvovel.IVRDeviceStateAidl");
                    // Writes the presence flag that onTransact checks: 1 followed by the record,
                    // or 0 alone.
                    if (deviceInfo != null) {
                        data.writeInt(1);
                        deviceInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(state);
                    // FLAG_ONEWAY makes transact return without waiting for the remote method, so
                    // no reply parcel is used; the default implementation is called only when
                    // transact returns false and a default is set.
                    if (!remote.transact(1, data, null, IBinder.FLAG_ONEWAY) && Stub.getDefault() != null) {
                        Stub.getDefault().setDeviceState(deviceInfo ,state);
                    }
                } finally {
                    // Hands the parcel back to the pool even if writing or transact throws.
                    data.recycle();
                }
            }

            /**
             * sendDeviceData
             *
             * @param deviceInfo deviceInfo
             * @param operationCode operationCode
             * @param reserveData reserveData
             * @param resultCode resultCode
             * @throws RemoteException exception
             */
            @Override
            public void sendDeviceData(DeviceInfo deviceInfo, int operationCode, byte[] reserveData, int resultCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.norvovel.IVRDeviceStateAidl");
                    if (deviceInfo != null) {
                        data.writeInt(1);
                        deviceInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(operationCode);
                    data.writeByteArray(reserveData);
                    data.writeInt(resultCode);
                    // This call is synchronous and fills reply; on the fallback path the method
                    // returns before readException, because reply was never filled.
                    if (!remote.transact(2, data, reply, 0) && Stub.getDefault() != null) {
                        Stub.getDefault().sendDeviceData(deviceInfo,operationCode,reserveData,resultCode);
                        return;
                    }
                    // Rethrows any exception the remote side recorded; after writeNoException it
                    // returns normally.
                    reply.readException();
                } finally {
                    // Both parcels are recycled on every path, including the fallback return.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
