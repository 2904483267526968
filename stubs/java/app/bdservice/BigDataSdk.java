// Stand-in for the phone maker's big-data reporting SDK (app.bdservice.BigDataSdk): it binds the
// system's big-data service (the app "com.huawei.bd", action "com.huawei.bd.action.BDSERVICE") and
// hands it each event through the app's binder client app.bdservice.BDService. Events reported
// while the service is still being bound wait in a bounded queue; when the service cannot be bound
// they are dropped, as the SDK does on phones without the service.
package app.bdservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reports app events to the system's big-data service.
 */
public final class BigDataSdk {
    /**
     * Package of the big-data service.
     */
    public static final String SERVICE_PACKAGE = "com.huawei.bd";

    /**
     * Action that the big-data service answers to.
     */
    public static final String SERVICE_ACTION = "com.huawei.bd.action.BDSERVICE";

    private static final String TAG = "BigDataSdk";

    /**
     * Most events kept while the service is being bound; older ones are dropped first.
     */
    private static final int MAX_PENDING = 100;

    /**
     * Priority passed with each event: normal.
     */
    private static final int PRIORITY_NORMAL = 0;

    private static final Object LOCK = new Object();

    private static final Deque<PendingEvent> PENDING = new ArrayDeque<>();

    private static BDService service;

    private static boolean binding;

    private static final ServiceConnection CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "big-data service connected: " + name);
            synchronized (LOCK) {
                binding = false;
                service = BDService.BDServiceStub.asInterface(binder);
                if (service == null) {
                    Log.w(TAG, "big-data service gave no binder, dropping " + PENDING.size() + " event(s)");
                    PENDING.clear();
                    return;
                }
                flushLocked();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "big-data service disconnected: " + name);
            synchronized (LOCK) {
                service = null;
            }
        }
    };

    private BigDataSdk() {
    }

    /**
     * Reports an event without content.
     *
     * @param context any context of the app
     * @param eventId event id
     */
    public static void reportEvent(Context context, int eventId) {
        report(context, eventId, "");
    }

    /**
     * Reports an event with JSON content.
     *
     * @param context any context of the app
     * @param eventId event id
     * @param json event content
     */
    public static void reportJsonEvent(Context context, int eventId, JSONObject json) {
        report(context, eventId, json == null ? "" : json.toString());
    }

    private static void report(Context context, int eventId, String message) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        synchronized (LOCK) {
            if (PENDING.size() >= MAX_PENDING) {
                PENDING.pollFirst();
            }
            PENDING.addLast(new PendingEvent(appContext.getPackageName(), eventId, message));
            if (service != null) {
                flushLocked();
                return;
            }
            if (binding) {
                return;
            }
            Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
            boolean bound;
            try {
                bound = appContext.bindService(intent, CONNECTION, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.w(TAG, "bind big-data service refused: " + e.getMessage());
                bound = false;
            }
            if (bound) {
                binding = true;
            } else {
                Log.w(TAG, "big-data service unavailable, dropping " + PENDING.size() + " event(s)");
                PENDING.clear();
            }
        }
    }

    private static void flushLocked() {
        while (service != null && !PENDING.isEmpty()) {
            PendingEvent event = PENDING.pollFirst();
            try {
                service.reportEvent(event.packageName, event.eventId, event.message, PRIORITY_NORMAL);
            } catch (RemoteException | RuntimeException e) {
                Log.w(TAG, "report event " + event.eventId + " failed: " + e.getMessage());
                service = null;
            }
        }
    }

    /**
     * An event waiting for the service.
     */
    private static final class PendingEvent {
        private final String packageName;

        private final int eventId;

        private final String message;

        PendingEvent(String packageName, int eventId, String message) {
            this.packageName = packageName;
            this.eventId = eventId;
            this.message = message;
        }
    }
}
