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
 * The declaration order here does not set the transaction codes. Stub.Transaction does.
 */
public interface NorvoVelService extends IInterface {
    void registerEventCallback(BtDeviceDiscoverer callback);
    void addDevice(String mac);
    void removeDevice(String mac);
    void startPairing(String mac, String name, String version, String buildManufacturingId,
                      int deviceType, OtaResultCallback callback);
    void registerListener(DeviceStateAidl deviceState, int deviceType);
    void unregisterListener(DeviceStateAidl deviceState, int deviceType);
    void updateDevice(int deviceType, String mac, String newName);
    void setMode(int mode);
    void sendCommand(VRDeviceCommand command);
    byte[] getCalibrationData(int deviceType);
    String queryDevice(String mac);
    List<DeviceInfo> getDeviceList();
    void reset();
    void registerStateCallback(BtSwitchStateListener callback);
    int getState();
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
        }

        @Override
        public IBinder asBinder() {
            return this;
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
            }
            // Unlisted codes fall through to Binder, which handles its own system codes and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
