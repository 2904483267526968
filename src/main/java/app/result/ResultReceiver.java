/*
 * Defines a Binder callback with a single method, onResult, that passes an int result code and an
 * optional Bundle. Callers obtain a ResultReceiver through asInterface, which returns the local
 * stub in the same process and otherwise a proxy. The proxy marshals the call as a one-way
 * transaction with code 1. ResultReceiverStub.onTransact on the receiving side unmarshals that
 * transaction in the same field order and calls the subclass's onResult. Both sides must agree on
 * the descriptor string, the code and the field order.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultReceiver extends IInterface {

    abstract class ResultReceiverStub extends Binder implements ResultReceiver {

        public static class ResultReceiverProxy implements ResultReceiver {

            public static ResultReceiver defaultImpl;

            public IBinder remote;

            public ResultReceiverProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onResult(int resultCode, Bundle bundle) throws RemoteException {
                Parcel parcel = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    parcel.writeInt(resultCode);
                    // The 1/0 presence flag lets a null Bundle survive the trip; onTransact reads
                    // this int before deciding whether to build a Bundle.
                    if (bundle != null) {
                        parcel.writeInt(1);
                        bundle.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }

                    // One-way call; fall back to the default implementation if the transaction fails
                    if (!this.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY) && ResultReceiverStub.getDefaultImpl() != null) {
                        ResultReceiverStub.getDefaultImpl().onResult(resultCode, bundle);
                    }
                } finally {
                    parcel.recycle();
                }

            }
        }

        /**
         * Registering this object under the descriptor is what lets asInterface's
         * queryLocalInterface return it directly in the same process.
         */
        public ResultReceiverStub() {
            this.attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static ResultReceiver asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface localInterface = iBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
                return localInterface != null && localInterface instanceof ResultReceiver ? (ResultReceiver) localInterface : new ResultReceiverStub.ResultReceiverProxy(iBinder);
            }
        }

        public static ResultReceiver getDefaultImpl() {
            return ResultReceiverProxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 is decoded, INTERFACE_TRANSACTION answers with the descriptor, and any other code
         * goes to Binder's default handling. For example, onResult(5, null) is sent as token, 5,
         * 0; here it reads 5, sees flag 0, sets bundle to null and calls onResult(5, null).
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }

                reply.writeString("android.support.v4.os.IResultReceiver");
                return true;
            } else {
                // This rejects a parcel whose interface token differs from the descriptor before
                // any field is read.
                data.enforceInterface("android.support.v4.os.IResultReceiver");
                int resultCode = data.readInt();
                Bundle bundle;
                if (data.readInt() != 0) {
                    bundle = Bundle.CREATOR.createFromParcel(data);
                } else {
                    bundle = null;
                }

                // Returning true tells Binder the transaction was handled. Since the call is
                // one-way, no reply is written.
                this.onResult(resultCode, bundle);
                return true;
            }
        }
    }

    void onResult(int resultCode, Bundle bundle) throws RemoteException;
}
