package app.norvovel.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.LogUtil;
import app.vr.BtSwitchStateListener;
import app.vr.NorvoVelService;
import app.vr.VrHandleService;

import com.huawei.norvovel.application.NorvoVelApplication;
import com.huawei.norvovel.datatype.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the app's device service (VrHandleService) and hands its binder to the screens. Each
 * change of the service connection is announced with the broadcast
 * "com.huawei.norvovel.action.BOND_STATE_CHANGED" (extra "ServiceConnState": 2 connected, 3
 * disconnected), which app.vr.VrDeviceManager waits for.
 */
public class VrConnectionManager {
    public static final String TAG = LogUtil.buildTag("VrConnectionManager");

    /**
     * Action of the service connection broadcast.
     */
    public static final String ACTION_BOND_STATE_CHANGED = "com.huawei.norvovel.action.BOND_STATE_CHANGED";

    /**
     * Only holders of this permission send or receive the app's own broadcasts.
     */
    public static final String PERMISSION_LOCAL_BROADCAST = "com.huawei.norvovel.permission.LOCAL_BROADCAST";

    /**
     * Int extra of the broadcast with the service connection state.
     */
    public static final String EXTRA_SERVICE_CONN_STATE = "ServiceConnState";

    /**
     * Service connection state: connected.
     */
    public static final int SERVICE_CONNECTED = 2;

    /**
     * Service connection state: disconnected.
     */
    public static final int SERVICE_DISCONNECTED = 3;

    /**
     * Request code of bindServiceWithCallback: connect the controller given as payload.
     */
    public static final int REQUEST_CONNECT_DEVICE = 0;

    /**
     * Request code of bindServiceWithCallback: disconnect the connected controller.
     */
    public static final int REQUEST_DISCONNECT_DEVICE = 1;

    /**
     * Request code of bindServiceWithCallback: turn Bluetooth on, payload is the switch listener.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 2;

    private static VrConnectionManager instance = null;

    private final Object lock = new Object();

    /**
     * Requests waiting for the service connection, run in the order they came.
     */
    private final List<PendingRequest> pendingRequests = new ArrayList<>(3);

    private Context context;

    private volatile NorvoVelService service = null;

    /**
     * True from a successful bindService call until unbindService.
     */
    private volatile boolean bound = false;

    private volatile boolean duringCalibration = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtil.info(TAG, () -> "onServiceConnected");
            service = NorvoVelService.Stub.asInterface(binder);
            sendServiceStateBroadcast(SERVICE_CONNECTED);
            runPendingRequests();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.warn(TAG, () -> "onServiceDisconnected, duringCalibration = " + duringCalibration);
            service = null;
            sendServiceStateBroadcast(SERVICE_DISCONNECTED);
            // The calibration page polls the service for sensor data and has no rebind path of its
            // own, so the binding is made again at once. Elsewhere the next call that needs the
            // service rebinds (see app.vr.VrDeviceManager).
            if (duringCalibration && bound) {
                bindService(true);
            }
        }
    };

    private static final class PendingRequest {
        private final ConnectionCallback callback;
        private final int code;
        private final Object payload;

        PendingRequest(ConnectionCallback callback, int code, Object payload) {
            this.callback = callback;
            this.code = code;
            this.payload = payload;
        }
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls build only one instance.
     *
     * @return the manager
     */
    public static VrConnectionManager getInstance() {
        synchronized (VrConnectionManager.class) {
            if (instance == null) {
                instance = new VrConnectionManager();
            }
            return instance;
        }
    }

    /**
     * Gets the device service.
     *
     * @return the service, null while it is not connected
     */
    public NorvoVelService getService() {
        return service;
    }

    /**
     * Marks that the calibration pages are shown. While set, a lost service connection is made
     * again at once.
     *
     * @param isDuringCalibration true while calibrating
     */
    public void setDuringCalibration(boolean isDuringCalibration) {
        LogUtil.info(TAG, () -> "setDuringCalibration, isDuringCalibration = " + isDuringCalibration);
        duringCalibration = isDuringCalibration;
    }

    /**
     * Binds the device service with the application context. When the service is already
     * connected, the connected broadcast is sent again so that a screen that lost the service picks
     * it up.
     *
     * @param isRebind true to drop the current binding and bind anew
     */
    public void bindService(boolean isRebind) {
        bindService(NorvoVelApplication.getAppContext(), isRebind);
    }

    /**
     * Runs a request once the device service is connected: at once when it is, otherwise after
     * binding. The request code picks the callback method: 0 onConnectDevice(payload DeviceInfo),
     * 1 onDisconnectDevice, 2 onEnableBluetoothSwitch(payload BtSwitchStateListener).
     *
     * @param ctx context used to bind
     * @param callback callback that carries out the request
     * @param code request code
     * @param payload argument of the request
     */
    public void bindServiceWithCallback(Context ctx, ConnectionCallback callback, int code, Object payload) {
        LogUtil.info(TAG, () -> "bindServiceWithCallback, code = " + code);
        PendingRequest request = new PendingRequest(callback, code, payload);
        if (service != null) {
            runRequest(request);
            return;
        }
        boolean isQueued;
        synchronized (lock) {
            isQueued = service == null;
            if (isQueued) {
                pendingRequests.add(request);
            }
        }
        if (!isQueued) {
            runRequest(request);
            return;
        }
        bindService(ctx, false);
    }

    private void bindService(Context ctx, boolean isRebind) {
        if (ctx == null) {
            LogUtil.warn(TAG, () -> "bindService, context is null");
            return;
        }
        synchronized (lock) {
            if (isRebind) {
                unbindLocked();
            }
            if (bound) {
                LogUtil.info(TAG, () -> "bindService, already bound");
                if (service != null) {
                    sendServiceStateBroadcast(SERVICE_CONNECTED);
                }
                return;
            }
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            Intent intent = new Intent(context, VrHandleService.class);
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            LogUtil.info(TAG, () -> "bindService, bound = " + bound);
        }
    }

    private void unbindLocked() {
        if (!bound || context == null) {
            return;
        }
        // Cleared first, so a disconnect reported for this unbind does not bind again.
        bound = false;
        service = null;
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            LogUtil.warn(TAG, () -> "unbindService exception, msg = " + e.getMessage());
        }
    }

    private void runPendingRequests() {
        List<PendingRequest> requests;
        synchronized (lock) {
            requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }
        for (PendingRequest request : requests) {
            runRequest(request);
        }
    }

    private void runRequest(PendingRequest request) {
        switch (request.code) {
            case REQUEST_CONNECT_DEVICE:
                if (request.payload instanceof DeviceInfo) {
                    request.callback.onConnectDevice((DeviceInfo) request.payload);
                }
                break;
            case REQUEST_DISCONNECT_DEVICE:
                request.callback.onDisconnectDevice();
                break;
            case REQUEST_ENABLE_BLUETOOTH:
                if (request.payload instanceof BtSwitchStateListener) {
                    request.callback.onEnableBluetoothSwitch((BtSwitchStateListener) request.payload);
                }
                break;
            default:
                LogUtil.warn(TAG, () -> "runRequest, unknown code = " + request.code);
                break;
        }
    }

    private void sendServiceStateBroadcast(int state) {
        Context ctx = context;
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BOND_STATE_CHANGED);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(EXTRA_SERVICE_CONN_STATE, state);
        ctx.sendBroadcast(intent, PERMISSION_LOCAL_BROADCAST);
    }
}
