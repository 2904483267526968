/*
 * Stand-in for the phone's start of the app's process under Robolectric (robolectric.properties names it as the
 * application). Robolectric keeps static fields from test to test in one JVM, while a phone starts each run of the
 * app in a new process: this drops the app's singletons first, then registers the app's services with the system
 * so that a bind reaches them (each created on first use, as Android does), then runs the app's own Application.
 */
package phone;

import com.huawei.norvovel.application.NorvoVelApplication;

/** The app's Application, started as in a new process of a phone. */
public class PhoneApplication extends NorvoVelApplication {
    @Override
    public void onCreate() {
        Phone.newProcess();
        Phone.registerServices(this);
        super.onCreate();
    }
}
