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
     * @param opertionCode opertionCode
     * @param reserveData reserveData
     * @param resultCode resultCode
     * @throws RemoteException exception
     */
    void sendDeviceData(DeviceInfo deviceInfo, int opertionCode, byte[] reserveData ,int resultCode) throws RemoteException;

    /**
     * Stub
     */
    abstract class Stub extends Binder implements DeviceStateAidl {
        /**
         * Stub
         */
        public Stub() {
            // Registers the descriptor so queryLocalInterface on this binder returns this object.
            // It must match the token the proxy writes and onTransact enforces.
            attachInterface(this, "com.huawei.norvovel.IVRDeviceStateAidl");
        }

        /**
         * asInterface
         *
         * @param binder binder
         * @return DeviceStateAidl
         */
        public static DeviceStateAidl asInterface(IBinder binder) {
            // A null binder yields null, not a proxy.
            if (binder == null) {
                return null;
            }
            // In the same process this finds the stub itself, so calls skip parceling. Otherwise a
            // proxy wraps the remote binder.
            IInterface iInterface = binder.queryLocalInterface("com.huawei.norvovel.IVRDeviceStateAidl");
            if (iInterface == null || !(iInterface instanceof DeviceStateAidl)) {
                return new Proxy2(binder);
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
            if (code != 1) {
                if (code != 2) {
                    // This is IBinder.INTERFACE_TRANSACTION. Replying with the descriptor lets a
                    // caller ask which interface this binder serves.
                    if (code == 1598968902) {
                        reply.writeString("com.huawei.norvovel.IVRDeviceStateAidl");
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
                } else {
                    data.enforceInterface("com.huawei.norvovel.IVRDeviceStateAidl");
                    // Reads must follow the proxy's write order: presence flag, DeviceInfo if the
                    // flag is nonzero, operation code, byte array, result code.
                    if (data.readInt() != 0) {
                        deviceInfo = DeviceInfo.CREATOR.createFromParcel(data);
                    }
                    // Java evaluates arguments left to right, so the three reads happen in parcel
                    // order. Splitting them into locals must keep that order.
                    sendDeviceData(deviceInfo, data.readInt(), data.createByteArray(),data.readInt());
                    reply.writeNoException();
                    return true;
                }
            } else {
                data.enforceInterface("com.huawei.norvovel.IVRDeviceStateAidl");
                if (data.readInt() != 0) {
                    deviceInfo = DeviceInfo.CREATOR.createFromParcel(data);
                }
                // Code 1 arrives one-way with no reply parcel, so nothing is written back.
                setDeviceState(deviceInfo, data.readInt());
                return true;
            }
        }

        public static DeviceStateAidl getDefault() {
            return Proxy2.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy2 implements DeviceStateAidl {
            public static DeviceStateAidl sDefaultImpl;
            public IBinder remote;

            /**
             * Proxy2
             *
             * @param binder binder
             */
            public Proxy2(IBinder binder) {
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
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.huawei.norvovel.IVRDeviceStateAidl");
                    // A 0 or 1 marker comes before DeviceInfo so the stub can rebuild a null
                    // argument as null.
                    if (deviceInfo != null) {
                        obtain.writeInt(1);
                        deviceInfo.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeInt(state);
                    // Flag 1 is IBinder.FLAG_ONEWAY: the call does not wait, and no remote
                    // exception comes back. If transact reports failure, the default
                    // implementation handles the call when one is set.
                    if (!remote.transact(1, obtain, null, 1) && Stub.getDefault() != null) {
                        Stub.getDefault().setDeviceState(deviceInfo ,state);
                    }
                } finally {
                    obtain.recycle();
                }
            }

            /**
             * sendDeviceData
             *
             * @param deviceInfo deviceInfo
             * @param opertionCode opertionCode
             * @param reserveData reserveData
             * @param resultCode resultCode
             * @throws RemoteException exception
             */
            @Override
            public void sendDeviceData(DeviceInfo deviceInfo, int opertionCode, byte[] reserveData, int resultCode) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.huawei.norvovel.IVRDeviceStateAidl");
                    if (deviceInfo != null) {
                        obtain.writeInt(1);
                        deviceInfo.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeInt(opertionCode);
                    obtain.writeByteArray(reserveData);
                    obtain.writeInt(resultCode);
                    // Synchronous call. On fallback to the default implementation the method
                    // returns before reading the unused reply.
                    if (!remote.transact(2, obtain, obtain2, 0) && Stub.getDefault() != null) {
                        Stub.getDefault().sendDeviceData(deviceInfo,opertionCode,reserveData,resultCode);
                        return;
                    }
                    // Rethrows an exception the remote side wrote into the reply.
                    obtain2.readException();
                } finally {
                    // Both parcels return to the pool even when transact throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
