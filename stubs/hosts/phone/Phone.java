/*
 * Stand-in for the phone (Android itself) around the app under Robolectric: it does what the system would do
 * and nothing more. It hands the app's own services to whoever binds them (see PhoneApplication), launches
 * activities the app starts (a small back stack), finishes those that finish, and reads the screen: the page
 * shown, its visible texts (the address and title of what a web view loaded) and a PNG of it. A finger taps a
 * text, a link inside a text, a row of a list, or an item of the options menu that the menu key opens.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import app.bdservice.BigDataSdk;
import app.norvovel.connection.VrConnectionManager;
import app.norvovel.reconnect.VrReconnectController;
import app.scan.BluetoothDeviceManager;
import app.scan.VrSdkApi;
import app.util.HandshakeUtil;
import app.vr.VrDeviceManager;

import controller.Controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The phone: activity stack, service binding and screen reading for the app under Robolectric. */
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    private final List<Intent> externalStarts = new ArrayList<>();

    private int shots;

    private Toast lastToast;

    /** The options menu that shows over the page in front, or null. */
    private Menu menu;

    /**
     * Sets the phone up as a user's phone is: location on, Bluetooth LE, Bluetooth on unless set already, media
     * volume at Android's default (5 of 15).
     */
    public Phone() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.getState() != BluetoothAdapter.STATE_OFF && adapter.getState() != BluetoothAdapter.STATE_ON) {
            shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        }
    }

    /** Drops the app's singletons and its SDKs', as a new process of the app starts without them. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(VrConnectionManager.class, "instance", null);
        VrDeviceManager.INSTANCE = null;
        VrSdkApi.instance = null;
        VrSdkApi.deviceMap.clear();
        BluetoothDeviceManager.instance = null;
        ReflectionHelpers.setStaticField(VrReconnectController.class, "instance", null);
        HandshakeUtil.sWearConnectService = null;
        ReflectionHelpers.setStaticField(BigDataSdk.class, "service", null);
        ReflectionHelpers.setStaticField(BigDataSdk.class, "binding", false);
        ReflectionHelpers.<Collection<?>>getStaticField(BigDataSdk.class, "PENDING").clear();
    }

    /** Installs another app on the phone, whose service (named within its package) a bind with the action reaches. */
    public static void installApp(String packageName, String action, String serviceName, IBinder service) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(application.getPackageManager()).installPackage(info);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(action).setPackage(packageName), new ComponentName(packageName, packageName + "." + serviceName),
            service);
    }

    /** Registers each service of the app's manifest, so that a bind from the app gets its binder. */
    static void registerServices(Application application) {
        try {
            PackageInfo info = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo serviceInfo : info.services == null ? new ServiceInfo[0] : info.services) {
                ComponentName name = new ComponentName(application.getPackageName(), serviceInfo.name);
                Intent intent = new Intent().setComponent(name);
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(serviceInfo.name);
                IBinder binder = new ServiceBinder(type, intent);
                shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The binder the system hands out for a service: it creates the service on first use. */
    private static final class ServiceBinder extends Binder {
        private final Class<? extends Service> type;

        private final Intent intent;

        private IBinder target;

        ServiceBinder(Class<? extends Service> type, Intent intent) {
            this.type = type;
            this.intent = intent;
        }

        private synchronized IBinder target() {
            if (target == null) {
                target = Robolectric.buildService(type, intent).create().get().onBind(intent);
            }
            return target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return target().queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target().transact(code, data, reply, flags);
        }
    }

    /** Answers the app's last permission request as a user tapping "Allow". */
    public void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError("no permission was asked");
        }
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Starts the app from the home screen with location allowed (for the scan), and agrees to its agreement. */
    public void startAgreed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION);
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, "com.huawei.norvovel.activity.SplashActivity"));
        click("Agree");
    }

    /** Lets the phone's time pass in 500 ms steps until the condition holds, at most fakeMillis; fails if it does not. */
    public void waitFor(BooleanSupplier condition, long fakeMillis) {
        for (long passed = 0; passed < fakeMillis && !condition.getAsBoolean(); passed += 500) {
            Controller.passTime(500);
            settle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError(page() + " " + texts());
        }
    }

    /** Launches an activity of the app as the launcher or the system would, then follows what it starts. */
    public Activity launch(Intent intent) {
        start(intent);
        settle();
        return top();
    }

    /** The activity in front, or null when the app has left. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Intents the app sent to other apps' activities, in order. */
    public List<Intent> externalStarts() {
        return externalStarts;
    }

    /** Runs what is due on the main thread, then launches started and drops finished activities until calm. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (round == 0 && top() != null) {
                endClips(top().getWindow().getDecorView());
            }
            boolean changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    stack.remove(i);
                    controller.pause().stop().destroy();
                    changed = true;
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            for (Activity activity : activities()) {
                Intent fromActivity = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    next = fromActivity;
                }
            }
            if (next != null) {
                start(next);
                changed = true;
            }
            if (!changed) {
                if (top() != null && !top().isResumed()) {
                    stack.get(stack.size() - 1).resume();
                }
                return;
            }
        }
    }

    /** Plays the clips that are playing to their end, as the short clips of the app would end. */
    private static void endClips(View view) {
        if (view instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) view);
            if (video.getCurrentVideoState() == ShadowVideoView.START && video.getOnCompletionListener() != null) {
                ((VideoView) view).stopPlayback();
                video.getOnCompletionListener().onCompletion(null);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endClips(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            list.add(controller.get());
        }
        return list;
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            android.content.pm.ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            component = resolved == null ? null : new ComponentName(resolved.activityInfo.packageName,
                resolved.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            externalStarts.add(intent);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            for (ActivityController<? extends Activity> controller : stack) {
                if (controller.get().getClass() == type
                    && (intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
                    while (top() != controller.get()) {
                        stack.remove(stack.size() - 1).pause().stop().destroy();
                    }
                    controller.newIntent(intent);
                    return;
                }
            }
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (controller.get().isFinishing()) {
                // As on Android, an activity that finishes in onCreate is neither started nor resumed.
                controller.destroy();
                return;
            }
            stack.add(controller.start().postCreate(null).resume().visible());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses the back key on the page in front. */
    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (menu != null) {
            menu = null;
        } else if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else if (top() != null) {
            // The key goes down and up, as the phone's back key does.
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /**
     * Taps the given text, in the menu or the dialog in front if one shows: the item of the menu with that title,
     * else the link with those words, else the shown view with that text (the row of a list that holds it).
     */
    public void click(String text) {
        if (menu != null) {
            selectMenuItem(text);
            return;
        }
        if (!tapLink(root(), text)) {
            View view = find(root(), text);
            if (view == null) {
                throw new AssertionError("no view shows \"" + text + "\": " + texts());
            }
            while (!view.isClickable() && !(view.getParent() instanceof AdapterView)
                && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view.isClickable() || !(view.getParent() instanceof AdapterView)) {
                view.performClick();
            } else {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
        }
        settle();
    }

    /** Taps the link (a ClickableSpan) whose words are the given text in a shown text; false if none is. */
    private static boolean tapLink(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)))) {
                    link.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapLink(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the options menu of the page in front, as the menu key (or the overflow button) does. */
    public void openMenu() {
        Activity activity = top();
        Menu options = new RoboMenu(activity);
        if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options)
            && activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options)) {
            menu = options;
        }
        settle();
        if (menu != null && texts().isEmpty()) {
            menu = null;
        }
    }

    private void selectMenuItem(String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.isEnabled() && title.contentEquals(item.getTitle())) {
                menu = null;
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                settle();
                return;
            }
        }
        throw new AssertionError("the menu has no item \"" + title + "\": " + texts());
    }

    /** Clicks the shown view with the given id. */
    public void click(int id) {
        View view = root().findViewById(id);
        if (view == null || !view.isShown()) {
            throw new AssertionError("no shown view with id " + id + ": " + texts());
        }
        view.performClick();
        settle();
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts of the page in front (or of its dialog or menu), in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    texts.add(menu.getItem(i).getTitle().toString());
                }
            }
        } else if (top() != null) {
            collect(root(), texts);
        }
        return texts;
    }

    /** Whether a visible text of the page in front (or of its dialog) contains the given text. */
    public boolean shows(String text) {
        return texts().stream().anyMatch(shown -> shown.contains(text));
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            texts.add("web page: " + url + pageTitle(url));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** For a page of the app's assets, " (its title or first heading)"; else "". */
    private static String pageTitle(String url) {
        String assets = "file:///android_asset/";
        if (!url.startsWith(assets)) {
            return "";
        }
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(assets.length()))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher title = Pattern.compile("<(title|h[1-6])[^>]*>(.*?)</\\1>",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
            return title.find() ? " (" + title.group(2).replaceAll("<[^>]*>", "").trim() + ")" : "";
        } catch (IOException e) {
            return " (not found)";
        }
    }

    /** The page in front: the activity and, for a fragment host, the fragment shown. */
    public String page() {
        Activity activity = top();
        if (activity == null) {
            return "(the app has left)";
        }
        String page = activity.getClass().getSimpleName();
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    page += " / " + fragment.getClass().getSimpleName();
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            page += " + dialog";
        }
        return menu != null ? page + " + menu" : page;
    }

    /** Prints the page and its texts and saves a PNG of the screen under target/; returns the file. */
    public File show(String step) {
        System.out.println("== " + step + ": " + page());
        for (String text : texts()) {
            System.out.println("   " + text);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (top() == null) {
            return null;
        }
        View view = root();
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("start.out", "target"), "screen-" + (++shots) + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("   screen: " + file);
        return file;
    }
}
