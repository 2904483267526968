package com.huawei.iconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the iConnect app's wear connect service (bound with the action
 * "com.huawei.iconnect.action.WEAR_CONNECT_SERVICE" in package com.huawei.iconnect). The controller
 * handshake asks it for the phone's Bluetooth address.
 */
public interface IWearConnectService extends IInterface {
    /**
     * Gets the Bluetooth MAC address of the phone as iConnect knows it, e.g. "AA:BB:CC:DD:EE:FF".
     *
     * @return the address, or an empty string when iConnect has none
     * @throws RemoteException when the iConnect process is gone
     */
    String getHuaweiPhoneIndex() throws RemoteException;

    /**
     * Stub
     */
    abstract class Stub extends Binder implements IWearConnectService {
        private static final String DESCRIPTOR = "com.huawei.iconnect.IWearConnectService";

        private static final int TRANSACTION_GET_HUAWEI_PHONE_INDEX = 1;

        /**
         * Stub
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface
         *
         * @param binder binder
         * @return IWearConnectService, null for a null binder
         */
        public static IWearConnectService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IWearConnectService) {
                return (IWearConnectService) iInterface;
            }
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_GET_HUAWEI_PHONE_INDEX:
                    data.enforceInterface(DESCRIPTOR);
                    String result = getHuaweiPhoneIndex();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWearConnectService {
            private final IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getHuaweiPhoneIndex() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_GET_HUAWEI_PHONE_INDEX, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
