package app.vr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the device service reports a firmware transfer to the controller.
 */
public interface OtaResultCallback extends IInterface {
    /**
     * onOtaProgress
     *
     * @param progress transferred share of the file, in percent
     * @throws RemoteException exception
     */
    void onOtaProgress(int progress) throws RemoteException;

    /**
     * onOtaFinished: the upgrade failed and ended.
     *
     * @param errorCode error code, e.g. 104003 file missing, 104004 transfer abnormal
     * @param extraInfo text for the log, or the battery threshold for 109002
     * @throws RemoteException exception
     */
    void onOtaFinished(int errorCode, String extraInfo) throws RemoteException;

    /**
     * onOtaStateChanged: the controller checked the transferred file.
     *
     * @param checkResult 0 when the check failed, else the device restart timeout in ms
     * @throws RemoteException exception
     */
    void onOtaStateChanged(int checkResult) throws RemoteException;

    /**
     * Stub
     */
    abstract class Stub extends Binder implements OtaResultCallback {
        private static final String DESCRIPTOR = "com.huawei.norvovel.IOTAResultAidl";

        private static final int TRANSACTION_ON_OTA_PROGRESS = 1;

        private static final int TRANSACTION_ON_OTA_FINISHED = 2;

        private static final int TRANSACTION_ON_OTA_STATE_CHANGED = 3;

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
         * @return OtaResultCallback, null for a null binder
         */
        public static OtaResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof OtaResultCallback) {
                return (OtaResultCallback) iInterface;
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
                case TRANSACTION_ON_OTA_PROGRESS:
                    data.enforceInterface(DESCRIPTOR);
                    onOtaProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_ON_OTA_FINISHED:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads keep the parcel order.
                    onOtaFinished(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_ON_OTA_STATE_CHANGED:
                    data.enforceInterface(DESCRIPTOR);
                    onOtaStateChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OtaResultCallback {
            private final IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onOtaProgress(int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(progress);
                call(TRANSACTION_ON_OTA_PROGRESS, data);
            }

            @Override
            public void onOtaFinished(int errorCode, String extraInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(errorCode);
                data.writeString(extraInfo);
                call(TRANSACTION_ON_OTA_FINISHED, data);
            }

            @Override
            public void onOtaStateChanged(int checkResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(checkResult);
                call(TRANSACTION_ON_OTA_STATE_CHANGED, data);
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // A receiver that refuses the caller returns false; then nothing is read back.
                    if (remote.transact(code, data, reply, 0)) {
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
