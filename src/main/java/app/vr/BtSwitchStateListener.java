package app.vr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the device service reports the phone's Bluetooth switch state
 * after a request to turn Bluetooth on.
 */
public interface BtSwitchStateListener extends IInterface {
    /**
     * onSwitchStateChanged
     *
     * @param switchState 1 off, 2 turning off, 3 on, 4 turning on
     * @throws RemoteException exception
     */
    void onSwitchStateChanged(int switchState) throws RemoteException;

    /**
     * Stub
     */
    abstract class Stub extends Binder implements BtSwitchStateListener {
        private static final String DESCRIPTOR = "com.huawei.norvovel.IBTSwitchStateAidl";

        private static final int TRANSACTION_ON_SWITCH_STATE_CHANGED = 1;

        /**
         * Stub
         */
        public Stub() {
            // Registers the descriptor so queryLocalInterface on this binder returns this object.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface
         *
         * @param binder binder
         * @return BtSwitchStateListener, null for a null binder
         */
        public static BtSwitchStateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this finds the stub itself, so calls skip parceling.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof BtSwitchStateListener) {
                return (BtSwitchStateListener) iInterface;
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
                case TRANSACTION_ON_SWITCH_STATE_CHANGED:
                    data.enforceInterface(DESCRIPTOR);
                    onSwitchStateChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements BtSwitchStateListener {
            private final IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSwitchStateChanged(int switchState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(switchState);
                    // A receiver that refuses the caller returns false; then nothing is read back.
                    if (remote.transact(TRANSACTION_ON_SWITCH_STATE_CHANGED, data, reply, 0)) {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
