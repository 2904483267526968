/*
 * Stand-in for the phone's start of the app's process under Robolectric (robolectric.properties names it as the
 * application). Robolectric keeps static fields from test to test in one JVM, while a phone starts each run of the
 * app in a new process: this drops the app's singletons first, then registers the app's services with the system
 * so that a bind reaches them (each created on first use, as Android does), then runs the app's own Application.
 * -Dstart.emui=<level> gives the phone the maker's API level (the system property ro.build.hw_emui_api_level).
 */
package phone;

import com.huawei.norvovel.application.NorvoVelApplication;

import org.robolectric.shadows.ShadowSystemProperties;

/** The app's Application, started as in a new process of a phone. */
public class PhoneApplication extends NorvoVelApplication {
    @Override
    public void onCreate() {
        if (!System.getProperty("start.emui", "").isEmpty()) {
            ShadowSystemProperties.override("ro.build.hw_emui_api_level", System.getProperty("start.emui"));
        }
        Phone.newProcess();
        Phone.registerServices(this);
        super.onCreate();
    }
}
