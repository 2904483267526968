package app.vr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.norvovel.datatype.DeviceInfo;
import com.huawei.norvovel.datatype.VRDeviceCommand;

import java.util.List;

/**
 * Binder interface of the VR device service (app.vr.VrHandleService). The UI side holds it as the
 * proxy from Stub.asInterface; the service side implements Stub. The declaration order here does
 * not set the transaction codes. Stub.Transaction does.
 */
public interface NorvoVelService extends IInterface {
    /**
     * Starts a controller discovery (BLE scan of about 15 s).
     *
     * @param callback gets each found device and the end of the scan
     * @throws RemoteException exception
     */
    void registerEventCallback(BtDeviceDiscoverer callback) throws RemoteException;

    /**
     * Connects the controller with this address and keeps it in the used-device list.
     *
     * @param mac Bluetooth address
     * @throws RemoteException exception
     */
    void addDevice(String mac) throws RemoteException;

    /**
     * Disconnects the controller with this address and drops it from the used-device list.
     *
     * @param mac Bluetooth address
     * @throws RemoteException exception
     */
    void removeDevice(String mac) throws RemoteException;

    /**
     * Starts the transfer of a firmware file to the controller, once the controller has agreed to
     * the upgrade and sent its OTA parameters.
     *
     * @param mac Bluetooth address of the controller
     * @param name path of the firmware file
     * @param version firmware version
     * @param buildManufacturingId OTA parameters of the controller as JSON (mWaitTimeout,
     *     mDeviceRestartTimeout, mOtaUnitSize, mAckEnableState, mOtaInterval)
     * @param deviceType upgrade mode
     * @param callback gets progress, check result and failure
     * @throws RemoteException exception
     */
    void startPairing(String mac, String name, String version, String buildManufacturingId,
                      int deviceType, OtaResultCallback callback) throws RemoteException;

    /**
     * Registers the callback for connection states and data from the controllers.
     *
     * @param deviceState callback
     * @param deviceType client type, 1 for this app's screens
     * @throws RemoteException exception
     */
    void registerListener(DeviceStateAidl deviceState, int deviceType) throws RemoteException;

    /**
     * Removes a callback given to registerListener.
     *
     * @param deviceState callback
     * @param deviceType client type
     * @throws RemoteException exception
     */
    void unregisterListener(DeviceStateAidl deviceState, int deviceType) throws RemoteException;

    /**
     * Renames a used controller.
     *
     * @param deviceType client type
     * @param mac Bluetooth address
     * @param newName new name
     * @throws RemoteException exception
     */
    void updateDevice(int deviceType, String mac, String newName) throws RemoteException;

    /**
     * Sets the calibration period (-1 idle, 1 draw an eight, 3 place the controller).
     *
     * @param mode calibration period
     * @throws RemoteException exception
     */
    void setMode(int mode) throws RemoteException;

    /**
     * Queues a command for the controller named by the command's identify.
     *
     * @param command command
     * @throws RemoteException exception
     */
    void sendCommand(VRDeviceCommand command) throws RemoteException;

    /**
     * Gets the last sensor packet of the connected controller, for calibration.
     *
     * @param deviceType client type
     * @return packet bytes, empty when none
     * @throws RemoteException exception
     */
    byte[] getCalibrationData(int deviceType) throws RemoteException;

    /**
     * Gets the stored record of a used controller.
     *
     * @param mac Bluetooth address
     * @return the record as JSON, empty when the controller is unknown
     * @throws RemoteException exception
     */
    String queryDevice(String mac) throws RemoteException;

    /**
     * Gets the used controllers with their states.
     *
     * @return copies of the used-device list
     * @throws RemoteException exception
     */
    List<DeviceInfo> getDeviceList() throws RemoteException;

    /**
     * Cancels a running controller discovery.
     *
     * @throws RemoteException exception
     */
    void reset() throws RemoteException;

    /**
     * Asks for Bluetooth to be turned on and reports the switch states.
     *
     * @param callback gets the switch states
     * @throws RemoteException exception
     */
    void registerStateCallback(BtSwitchStateListener callback) throws RemoteException;

    /**
     * Gets the Bluetooth switch state.
     *
     * @return 1 off, 2 turning off, 3 on, 4 turning on
     * @throws RemoteException exception
     */
    int getState() throws RemoteException;

    /**
     * Stops the background scan that looks for the lost controller to reconnect it.
     *
     * @throws RemoteException exception
     */
    void stopDiscovery() throws RemoteException;

    abstract class Stub extends Binder implements NorvoVelService {
        /**
         * The token must match the calling proxy's token exactly, because enforceInterface rejects
         * every call whose token differs.
         */
        private static final String DESCRIPTOR = "com.huawei.norvovel.IVRHandleServiceAidl";

        // Transaction codes understood by onTransact
        private static final class Transaction {
            static final int RegisterListener = 1;
            static final int UnregisterListener = 2;
            static final int GetState = 3;
            static final int RegSwitchStateCallback = 4;
            static final int RegDiscoverCallback = 5;
            static final int ResetService = 6;
            static final int RemoveDevice = 7;
            static final int AddDevice = 8;
            static final int SendCommand = 9;
            static final int GetCalibrationData = 10;
            static final int BeginPairing = 11;
            static final int GetDeviceList = 12;
            static final int SetMode = 13;
            static final int UpdateDeviceName = 14;
            static final int QueryDevice = 15;
            static final int StopDiscovery = 16;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * asInterface
         *
         * @param binder binder of the service
         * @return the stub itself in the same process, else a proxy; null for a null binder
         */
        public static NorvoVelService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof NorvoVelService) {
                return (NorvoVelService) iInterface;
            }
            return new Proxy(binder);
        }

        /**
         * attachInterface lets an in-process queryLocalInterface return this object, so local
         * callers skip parceling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch(code) {
                // This system query is answered before any token check. Its reply is only the
                // descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case Transaction.RegisterListener: {
                    // Every case checks the token first, and each read must then follow the
                    // caller's write order. Here that order is a binder, then an int.
                    data.enforceInterface(DESCRIPTOR);
                    final DeviceStateAidl _arg0;
                    _arg0 = DeviceStateAidl.Stub
                            .asInterface(data.readStrongBinder());
                    final int _arg1;
                    _arg1 = data.readInt();
                    this.registerListener(_arg0, _arg1);
                    // The no-exception header is written before any result, because the caller
                    // reads it first.
                    reply.writeNoException();
                    return true;
                }
                case Transaction.UnregisterListener: {
                    data.enforceInterface(DESCRIPTOR);
                    final DeviceStateAidl _arg0;
                    _arg0 = DeviceStateAidl.Stub
                            .asInterface(data.readStrongBinder());
                    final int _arg1;
                    _arg1 = data.readInt();
                    this.unregisterListener(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case Transaction.GetState: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case Transaction.RegSwitchStateCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    final BtSwitchStateListener _arg0;
                    _arg0 = BtSwitchStateListener.Stub.asInterface(data
                            .readStrongBinder());
                    this.registerStateCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case Transaction.RegDiscoverCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    final BtDeviceDiscoverer _arg0;
                    _arg0 = BtDeviceDiscoverer.Stub
                            .asInterface(data.readStrongBinder());
                    this.registerEventCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case Transaction.ResetService: {
                    data.enforceInterface(DESCRIPTOR);
                    this.reset();
                    reply.writeNoException();
                    return true;
                }
                case Transaction.RemoveDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.removeDevice(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case Transaction.AddDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.addDevice(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case Transaction.SendCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    VRDeviceCommand _arg0;
                    // A leading int marks presence. Zero means the command is null and no command
                    // data follows.
                    if ((0 != data.readInt())) {
                        _arg0 = VRDeviceCommand.CREATOR
                                .createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.sendCommand(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case Transaction.GetCalibrationData: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _arg0;
                    _arg0 = data.readInt();
                    byte[] _result;
                    _result = this.getCalibrationData(_arg0);
                    reply.writeNoException();
                    // A null array is written as length -1, so callers can tell null apart from
                    // empty.
                    reply.writeByteArray(_result);
                    return true;
                }
                case Transaction.BeginPairing: {
                    // Fields are read in this order: mac, name, version, buildManufacturingId,
                    // deviceType, then the callback binder.
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0;
                    _arg0 = data.readString();
                    final String _arg1;
                    _arg1 = data.readString();
                    final String _arg2;
                    _arg2 = data.readString();
                    final String _arg3;
                    _arg3 = data.readString();
                    final int _arg4;
                    _arg4 = data.readInt();
                    final OtaResultCallback _arg5;
                    _arg5 = OtaResultCallback.Stub.asInterface(data
                            .readStrongBinder());
                    this.startPairing(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case Transaction.GetDeviceList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<DeviceInfo> _arg0;
                    _arg0 = this.getDeviceList();
                    reply.writeNoException();
                    // A null list is written as a -1 count, not as an empty list.
                    reply.writeTypedList(_arg0);
                    return true;
                }
                case Transaction.SetMode: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _arg0;
                    _arg0 = data.readInt();
                    this.setMode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case Transaction.UpdateDeviceName: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int deviceType comes before both strings, matching the parameter order
                    // of updateDevice.
                    final int _arg0;
                    _arg0 = data.readInt();
                    final String _arg1;
                    _arg1 = data.readString();
                    final String _arg2;
                    _arg2 = data.readString();
                    this.updateDevice(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case Transaction.QueryDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    final String _result = this.queryDevice(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case Transaction.StopDiscovery: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopDiscovery();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unlisted codes fall through to Binder, which handles its own system codes and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each call writes its arguments in the order onTransact reads them.
         */
        private static class Proxy implements NorvoVelService {
            private final IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel obtainData() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the call and leaves the reply, after its exception header, for the caller to
             * read. The caller recycles the reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private void callVoid(int code, Parcel data) throws RemoteException {
                call(code, data).recycle();
            }

            private static IBinder binderOf(IInterface callback) {
                return callback != null ? callback.asBinder() : null;
            }

            @Override
            public void registerEventCallback(BtDeviceDiscoverer callback) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(callback));
                callVoid(Transaction.RegDiscoverCallback, data);
            }

            @Override
            public void addDevice(String mac) throws RemoteException {
                Parcel data = obtainData();
                data.writeString(mac);
                callVoid(Transaction.AddDevice, data);
            }

            @Override
            public void removeDevice(String mac) throws RemoteException {
                Parcel data = obtainData();
                data.writeString(mac);
                callVoid(Transaction.RemoveDevice, data);
            }

            @Override
            public void startPairing(String mac, String name, String version, String buildManufacturingId,
                                     int deviceType, OtaResultCallback callback) throws RemoteException {
                Parcel data = obtainData();
                data.writeString(mac);
                data.writeString(name);
                data.writeString(version);
                data.writeString(buildManufacturingId);
                data.writeInt(deviceType);
                data.writeStrongBinder(binderOf(callback));
                callVoid(Transaction.BeginPairing, data);
            }

            @Override
            public void registerListener(DeviceStateAidl deviceState, int deviceType) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(deviceState));
                data.writeInt(deviceType);
                callVoid(Transaction.RegisterListener, data);
            }

            @Override
            public void unregisterListener(DeviceStateAidl deviceState, int deviceType) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(deviceState));
                data.writeInt(deviceType);
                callVoid(Transaction.UnregisterListener, data);
            }

            @Override
            public void updateDevice(int deviceType, String mac, String newName) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(deviceType);
                data.writeString(mac);
                data.writeString(newName);
                callVoid(Transaction.UpdateDeviceName, data);
            }

            @Override
            public void setMode(int mode) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(mode);
                callVoid(Transaction.SetMode, data);
            }

            @Override
            public void sendCommand(VRDeviceCommand command) throws RemoteException {
                Parcel data = obtainData();
                if (command != null) {
                    data.writeInt(1);
                    command.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                callVoid(Transaction.SendCommand, data);
            }

            @Override
            public byte[] getCalibrationData(int deviceType) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(deviceType);
                Parcel reply = call(Transaction.GetCalibrationData, data);
                try {
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String queryDevice(String mac) throws RemoteException {
                Parcel data = obtainData();
                data.writeString(mac);
                Parcel reply = call(Transaction.QueryDevice, data);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<DeviceInfo> getDeviceList() throws RemoteException {
                Parcel reply = call(Transaction.GetDeviceList, obtainData());
                try {
                    return reply.createTypedArrayList(DeviceInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                callVoid(Transaction.ResetService, obtainData());
            }

            @Override
            public void registerStateCallback(BtSwitchStateListener callback) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(callback));
                callVoid(Transaction.RegSwitchStateCallback, data);
            }

            @Override
            public int getState() throws RemoteException {
                Parcel reply = call(Transaction.GetState, obtainData());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void stopDiscovery() throws RemoteException {
                callVoid(Transaction.StopDiscovery, obtainData());
            }
        }
    }
}
