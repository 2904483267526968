/*
 * Defines a Binder interface with two calls, reportEvent and reportStatus, each taking strings and
 * ints. asInterface turns an IBinder into a BDService: it returns the local object directly when
 * the binder lives in this process, and otherwise wraps it in BDServiceProxy. The proxy writes the
 * arguments into a Parcel and sends a one-way transaction, using code 1 for reportEvent and code 2
 * for reportStatus. When transact returns false, the proxy repeats the call on the static
 * defaultImpl if one has been assigned.
 */
package app.bdservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BDService extends IInterface {

    abstract class BDServiceStub extends Binder implements BDService {

        public static class BDServiceProxy implements BDService {

            /**
             * Static, so every proxy shares it; it stays null unless something assigns it, and the
             * proxies use it only when transact returns false.
             */
            public static BDService defaultImpl;

            public IBinder remote;

            public BDServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void reportEvent(String s, int i, String s1, int i1) throws RemoteException {
                Parcel parcel = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken("com.huawei.bd.IBDService");
                    parcel.writeString(s);
                    parcel.writeInt(i);
                    parcel.writeString(s1);
                    parcel.writeInt(i1);
                    // FLAG_ONEWAY with a null reply means the caller does not wait and gets
                    // nothing back. The receiving side must read the fields in the order written
                    // here: token, string, int, string, int.
                    if (!this.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY) && BDServiceStub.getDefaultImpl() != null) {
                        getDefaultImpl().reportEvent(s, i, s1, i1);
                    }
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when a write or
                    // transact throws.
                    parcel.recycle();
                }

            }

            @Override
            public void reportStatus(String s, int i, int i1) throws RemoteException {
                Parcel parcel = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken("com.huawei.bd.IBDService");
                    parcel.writeString(s);
                    parcel.writeInt(i);
                    parcel.writeInt(i1);
                    // Code 2 tells the receiver to decode string, int, int for reportStatus, with
                    // the same defaultImpl fallback.
                    if (!this.remote.transact(2, parcel, null, IBinder.FLAG_ONEWAY) && BDServiceStub.getDefaultImpl() != null) {
                        getDefaultImpl().reportStatus(s, i, i1);
                    }
                } finally {
                    parcel.recycle();
                }

            }
        }

        /**
         * A null binder yields null. queryLocalInterface finds an object only when one was
         * registered under this descriptor in this process, which skips marshalling.
         */
        public static BDService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface localInterface = iBinder.queryLocalInterface("com.huawei.bd.IBDService");
                return localInterface != null && localInterface instanceof BDService ? (BDService) localInterface : new BDServiceProxy(iBinder);
            }
        }

        public static BDService getDefaultImpl() {
            return BDServiceProxy.defaultImpl;
        }
    }

    void reportEvent(String s, int i, String s1, int i1) throws RemoteException;

    void reportStatus(String s, int i, int i1) throws RemoteException;
}
