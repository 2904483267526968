package app.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import com.huawei.norvovel.application.NorvoVelApplication;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Package, version, device-id and view helpers. Failures are logged and mapped to a neutral return
 * value rather than thrown.
 */
public class StringUtils {
    public static final String logTag = LogUtil.buildTag("CommonUtil");

    /**
     * Allows an optional leading minus and digits only. A match does not mean the value fits in an
     * int.
     */
    public static final Pattern INTEGER_PATTERN = Pattern.compile("^-?\\d+$");

    /**
     * Also accepts a leading minus, so "-1A" passes.
     */
    public static final Pattern HEX_PATTERN = Pattern.compile("^-?[0-9a-fA-F]+$");


    /**
     * Check whether the caller has the VR permission
     *
     * @param callerUid uid of the caller
     * @return 0 if the caller has the permission, -1 otherwise
     */
    public static int checkAidlPermission(int callerUid) {
        Context context = NorvoVelApplication.getAppContext();
        if (context == null) {
            LogUtil.warn(logTag, () -> "checkAidlPermission, context is null");
            return -1;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            LogUtil.warn(logTag, () -> "checkAidlPermission, packageManager is null");
            return -1;
        }
        // A uid can map to several packages, and only the first one is checked.
        String[] packages = packageManager.getPackagesForUid(callerUid);
        if (packages == null || packages.length == 0) {
            LogUtil.warn(logTag, () -> "checkAidlPermission, packages is null or length is 0");
            return -1;
        }
        String packageName = packages[0];
        if (packageName == null) {
            LogUtil.warn(logTag, () -> "checkAidlPermission, packageName is null");
            return -1;
        }
        // 0 is PackageManager.PERMISSION_GRANTED. Every other result and every failure above give
        // -1.
        return 0 == packageManager.checkPermission(
            "com.huawei.android.permission.VR", packageName) ? 0 : -1;
    }

    /**
     * check if the IConnect app has installed
     *
     * @return the IConnect app has installed or not
     */
    public static boolean isIConnectInstalled() {
        Context context = NorvoVelApplication.getAppContext();
        if (context == null) {
            LogUtil.warn(logTag, () -> "check IConnect app, context is null");
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                LogUtil.warn(logTag, () -> "check IConnect app, packageManager is null");
                return false;
            }
            // getApplicationInfo throws NameNotFoundException when the package is absent, and that
            // throw is the actual test.
            packageManager.getApplicationInfo(
                "com.huawei.iconnect", 0);
            LogUtil.info(logTag, () -> "IConnect package exist");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warn(logTag, () -> "IConnect package not exist");
            return false;
        }
    }

    /**
     * compute the versionCode of device by string versionName
     * versionName is like 1.1.2
     * versionCode is like 1001002
     *
     * @param versionName versionName composed of sections, each section is <=3 characters
     * @return the version code, or -1 if the versionName is invalid
     */
    public static int computeDeviceVersionCode(String versionName) {
        String digit = "";
        if (TextUtils.isEmpty(versionName)) {
            LogUtil.warn(logTag, () -> "computeDeviceVersionCode, versionName is empty");
            return -1;
        }
        // split drops trailing empty strings, so "1.2." is read as "1.2". An empty leading or
        // inner section returns -1.
        String[] subVersion = versionName.split("\\.");
        int sectionCount = subVersion.length;
        for (int index = 0; index < sectionCount; index++) {
            if (TextUtils.isEmpty(subVersion[index])) {
                LogUtil.warn(logTag, () -> "computeDeviceVersionCode, sub version is empty");
                return -1;
            }
            int length = subVersion[index].length();
            if (length > 3) {
                LogUtil.warn(logTag, () -> "computeDeviceVersionCode, sub version length invalid");
                return -1;
            }
            // Each section is left-padded to three digits: "1.1.2" becomes "001001002", parsed as
            // 1001002.
            if (length < 3) {
                StringBuilder add = new StringBuilder("");
                for (int i = 0; i < 3 - length; i++) {
                    add.append("0");
                }
                subVersion[index] = add + subVersion[index];
            }
        }
        StringBuilder versionBuffered = new StringBuilder(digit);
        for (int index = 0; index < sectionCount; index++) {
            versionBuffered.append(subVersion[index]);
        }
        try {
            return Integer.parseInt(versionBuffered.toString());
        } catch (NumberFormatException e) {
            LogUtil.warn(logTag, () -> "computeDeviceVersionCode, number format exception, msg = " + e.getMessage());
        }
        return -1;
    }

    /**
     * create a dark theme Context instance
     *
     * @param baseContext source Context instance
     * @return dark theme Context instance
     */
    public static Context createDarkThemeContext(Context baseContext) {
        if (baseContext == null) {
            LogUtil.warn(logTag, () -> "createDarkThemeContext, baseContext is null");
            return null;
        }
        Resources resources = baseContext.getResources();
        if (resources == null) {
            LogUtil.warn(logTag, () -> "createDarkThemeContext, resources is null");
            return null;
        }
        Configuration configuration = resources.getConfiguration();
        if (configuration == null) {
            LogUtil.warn(logTag, () -> "createDarkThemeContext, configuration is null");
            return null;
        }
        configuration = new Configuration(configuration);
        // The whole uiMode is replaced, so only the night bit stays set.
        configuration.uiMode = Configuration.UI_MODE_NIGHT_YES;
        Context darkContext = baseContext.createConfigurationContext(configuration);
        if (darkContext == null) {
            LogUtil.warn(logTag, () -> "createDarkThemeContext, darkContext is null");
            return null;
        }
        return darkContext;
    }

    /**
     * show the input view and hide it after a delay
     *
     * @param handler a handler from the main thread
     * @param activity activity to use
     * @param view view to hide
     */
    public static void delayHideView(Handler handler, Activity activity, View view) {
        if (handler == null || activity == null || view == null) {
            LogUtil.warn(logTag, () -> "delayHideView params is null");
            return;
        }
        // The view is shown at once and hidden 200 ms later on the handler's thread, which must be
        // the thread owning the view.
        view.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, 200L);
    }

    /**
     * Safety end Activity
     *
     * @param activity specified activity
     */
    public static void finishActivity(Activity activity) {
        if (activity == null) {
            LogUtil.warnMessage(logTag, "finishActivity, activity is null");
            return;
        }
        try {
            // Only BadParcelableException is caught, so other exceptions from finish propagate.
            activity.finish();
        } catch (BadParcelableException e) {
            LogUtil.warnMessage(logTag, "finishActivity exception, msg = " + e.getMessage());
        }
    }

    /**
     * generate the deviceId randomly
     *
     * @param context Activity context
     */
    public static void generateDeviceId(Context context) {
        if (context == null) {
            return;
        }
        SecureRandom random = new SecureRandom();

        // random 8-digit device id
        String digit = String.valueOf(random.nextInt(90000000) + 10000000);
        LogUtil.info(logTag, () -> "generateDeviceId, masked device id = " + getLastFourChars(digit));

        //Save deviceid
        SharedPrefUtil.putString(context, "shared_pref_name",
                "norvovel_prop_deviceid", digit);
        SharedPrefUtil.putString(context, "shared_pref_name",
            "norvovel_prop_uuid", "");
    }

    /**
     * get the deviceId from shared preferences, generating it if absent
     *
     * @param context Activity context
     * @return device id
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String value = SharedPrefUtil.getString(context,
                "shared_pref_name", "norvovel_prop_deviceid", "");
        // The id is generated once and then reused. If the write does not persist, "" is returned.
        if (TextUtils.isEmpty(value)) {
            generateDeviceId(context);
            value = SharedPrefUtil.getString(context, "shared_pref_name",
                "norvovel_prop_deviceid", "");
        }
        return value;
    }

    /**
     * get the current system language
     *
     * @param context to use
     * @return current system language
     */
    public static String getLanguage(Context context) {
        if (context == null) {
            LogUtil.warn(logTag, () -> "getLanguage, context is null");
            return "";
        }
        Resources resources = context.getResources();
        if (resources == null) {
            LogUtil.warn(logTag, () -> "getLanguage, resources is null");
            return "";
        }
        Configuration configuration = resources.getConfiguration();
        if (configuration == null) {
            LogUtil.warn(logTag, () -> "getLanguage, config is null");
            return "";
        }
        Locale locale = configuration.locale;
        if (locale == null) {
            LogUtil.warn(logTag, () -> "getLanguage, locale is null");
            return "";
        }
        // "en_US" gives "en-us". An empty country leaves a trailing hyphen, as in "en-".
        return (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.getDefault());
    }

    /**
     * Get the specified package information
     *
     * @param context caller context
     * @param packageName package name
     * @return the specified package information
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if (context == null || packageName == null) {
            LogUtil.warnMessage(logTag, "getPackageInfo, context or packageName is null, returns.");
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            LogUtil.warnMessage(logTag, "getPackageInfo, manager is null, returns.");
            return null;
        }
        try {
            // Returns null on every failure, including a missing package.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageInfo;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warnMessage(logTag, "getPackageInfo, caught NameNotFoundException, returns.");
        }
        return null;
    }

    /***
     * get package version code from target app
     * @param context caller context
     * @param packageName package name
     * @return  version code
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        // Returns -1 when the package is missing or an input is null.
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        if (packageInfo == null) {
            LogUtil.warn(logTag, () -> "getPackageVersionCode, packageInfo is null");
            return -1;
        }
        int versionCode = packageInfo.versionCode;
        LogUtil.infoMessage(logTag, "getPackageVersionCode ：" + versionCode);
        return versionCode;
    }

    /**
     * get lib path.
     * @return lib path
     */
    public static String getSdkPath() {
        Context otherAppContext = null;
        Context context = NorvoVelApplication.getAppContext();
        if (context == null) {
            LogUtil.warn(logTag, () -> "getSdkPath, context is null");
            return "";
        }
        try {
            // Loads the other package's code into a context. "" is returned when that package is
            // not installed.
            otherAppContext = context.createPackageContext("com.huawei.hvrsdkserverapp",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warn(logTag, () -> "getSdkPath, createPackageContext exception, msg = " + e.getMessage());
        }
        if (otherAppContext == null) {
            LogUtil.warn(logTag, () -> "getSdkPath, sdkContext is null");
            return "";
        }
        ApplicationInfo sdkInfo = otherAppContext.getApplicationInfo();
        if (sdkInfo == null || (sdkInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            LogUtil.warn(logTag, () -> "getSdkPath, sdk app info is null or not a system app");
            return "";
        }
        // This is the directory of that package's native libraries.
        String sdkPath = sdkInfo.nativeLibraryDir;
        LogUtil.debug(logTag, () -> "getSdkPath, sdkPath = " + sdkPath);
        return sdkPath;
    }

    /**
     * get specific color in current theme based on attribute specified.
     *
     * @param context to use
     * @param attribute used for getting specific color, which has to be defined in attrs.xml
     * @return color of specified attribute
     */
    public static int getSpecificColor(Context context, int attribute) {
        if (context == null) {
            LogUtil.warn(logTag, () -> "getSpecificColor, context is null");
            return 0;
        }
        Resources.Theme theme = context.getTheme();
        Resources resources = context.getResources();
        if (theme == null || resources == null) {
            LogUtil.warn(logTag, () -> "getSpecificColor, theme or resources is null");
            return 0;
        }

        TypedValue outValue = new TypedValue();
        // The attribute must resolve to a color resource. A literal color leaves resourceId at 0,
        // and getColor then throws Resources.NotFoundException.
        theme.resolveAttribute(attribute, outValue, true);
        return resources.getColor(outValue.resourceId, theme);
    }

    /**
     * get string value last four chars
     *
     * @param value source string value
     * @return string value last four chars
     */
    public static String getLastFourChars(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        int length = value.length();
        // Values of four characters or fewer give "", so short values are never shown whole.
        if (length > 4) {
            return value.substring(length - 4, length);
        } else {
            return "";
        }
    }

    /**
     * Get package version name
     *
     * @param context  Context
     * @param packageName package name
     * @return versonName
     */
    public static String getVersionName(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        if (packageInfo == null) {
            LogUtil.warn(logTag, () -> "getVersionName, packageInfo is null");
            // Returns null here, not "" as most helpers in this class do.
            return null;
        }
        String versionName = packageInfo.versionName;
        LogUtil.infoMessage(logTag, "getVersionName ：" + versionName);
        return versionName;
    }

    /**
     * get if the vr app starting is needed
     *
     * @param context Activity context
     * @return If vr start is needed
     */
    public static boolean isVrStartNeeded(Context context) {
        // An unset flag defaults to true, so a fresh install needs the start.
        return SharedPrefUtil.getBoolean(context, "shared_pref_name",
            "need_start_huawei_vr", true);
    }

    /**
     *  check the current android version is at least Android 10 or not (in order to fit with both stable version or dev version)
     *
     *  @return the current android version is at least Android 10 or not
     */
    public static boolean isAndroid10OrAbove() {

        // SDK_INT above P covers API 29 and later. The release check also accepts builds whose
        // release string is "10" or "Q", whatever their SDK_INT.
        boolean isOfficalAndroid10 = "10".equals(Build.VERSION.RELEASE) || "Q".equals(Build.VERSION.RELEASE);
        boolean isDevAndroid10 = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
        return isOfficalAndroid10 || isDevAndroid10;
    }

    /**
     * set alone vr app starting flag
     *
     * @param context Activity context
     * @param hasStartedVr value stored as the vr app starting flag
     */
    public static void setVrStartNeeded(Context context, boolean hasStartedVr) {
        // The value is stored as given under the key that isVrStartNeeded reads.
        SharedPrefUtil.putBoolean(context, "shared_pref_name",
            "need_start_huawei_vr", hasStartedVr);
    }

    /**
     * check if the tag app has installed
     *
     * @param context to use
     * @param pkgName the target app name
     * @return the target app has installed or not
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        if (context == null || pkgName == null) {
            LogUtil.warn(logTag, () -> "context or pkgName is null");
            return false;
        }
        try {
            PackageManager pkgManager = context.getPackageManager();
            if (pkgManager == null) {
                LogUtil.warn(logTag, () -> "pkgManager is null");
                return false;
            }
            // Throws NameNotFoundException when the package is absent.
            pkgManager.getApplicationInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warn(logTag, () -> "pkgName " + pkgName + " not found");
            return false;
        }
    }

    /**
     * Set view height to the smaller of the given width and height
     *
     * @param view the view to be adjusted.
     * @param bodyWidth the screen width
     * @param bodyHeight the view height to be set
     */
    public static void setViewHeight(ViewGroup view, int bodyWidth, int bodyHeight) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen layoutParams is null");
            return;
        }
        // Keeps the view no taller than the screen width.
        layoutParams.height = Math.min(bodyWidth, bodyHeight);
        view.setLayoutParams(layoutParams);
    }

    /**
     * check if the Bluetooth has been opened
     *
     * @return whether the Bluetooth has been opened
     */
    public static boolean isBluetoothOpened() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.warn(logTag, () -> "isBluetoothOpened, adapter is null");
            return false;
        }
        // Only STATE_ON counts, so turning on or turning off gives false.
        return bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * adjust view to half size of the screen
     *
     * @param activity to use
     * @param view the view to be adjusted.
     */
    public static void setViewHalfOfScreen(Activity activity, ViewGroup view) {
        if (activity == null || view == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen params is null");
            return;
        }
        WindowManager windowManager = activity.getWindowManager();
        if (windowManager == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen windowManager is null");
            return;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen display is null");
            return;
        }
        display.getRealMetrics(displayMetrics);
        int bodyWidth = displayMetrics.widthPixels;
        int bodyHeight = displayMetrics.heightPixels;
        Resources resources = activity.getResources();
        if (resources == null) {
            LogUtil.warn(logTag, () -> "setViewHalfOfScreen resources is null");
            return;
        }
        int statusBarHeight = resources.getDimensionPixelSize(
            resources.getIdentifier("status_bar_height", "dimen", "android"));
        // Same computation as UiUtils.computeHalfScreenHeight. Integer division means a 2341 px
        // screen gives 1170 before the status bar is subtracted.
        bodyHeight = bodyHeight / 2 - statusBarHeight;
        setViewHeight(view, bodyWidth, bodyHeight);
    }

    /**
     * if app market is installed.
     *
     * @param context the context to use.
     * @return if app market is installed.
     */
    public static boolean isAppMarketInstalled(Context context) {
        return isPackageInstalled(context, "com.huawei.appmarket.vr");
    }

    /**
     * start activity in a safe way.
     *
     * @param context the context to use.
     * @param intent the intent to use.
     * @param isNewTask if is new task.
     * @return if start is successful.
     */
    public static boolean startActivitySafely(Context context, Intent intent, boolean isNewTask) {
        if (context == null || intent == null) {
            return false;
        }
        if (isNewTask) {
            // Changes the caller's intent. The flag is required when the context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        boolean isActivityStarted = false;
        try {
            context.startActivity(intent);
            isActivityStarted = true;
        } catch (IllegalArgumentException e) {
            LogUtil.error(logTag, () -> "startActivity illegal exception, msg = " + e.getMessage());
        } catch (ActivityNotFoundException e) {
            LogUtil.error(logTag, () -> "startActivity activity not found exception, msg = " + e.getMessage());
        }
        return isActivityStarted;
    }

    /**
     * Return whether the device is a supported vr glass
     *
     * @param usbDevice the usb device to identify
     * @return whether the device is a supported vr glass
     */
    public static boolean isGlassDevice(UsbDevice usbDevice) {
        // The vendor must be 4817. Product 4243 is accepted whatever its name, and 4242 only with
        // one of the two names below.
        if (usbDevice == null || usbDevice.getVendorId() != 4817) {
            LogUtil.warn(logTag, () -> "device is null or vendor id error");
            return false;
        }
        int pid = usbDevice.getProductId();
        String productName = usbDevice.getProductName();
        boolean isNameValid = "HUAWEI GLASS Audio Device".equals(productName)
            || "HUAWEI GLASS CV10".equals(productName);
        return (pid == 4242 && isNameValid)
            || pid == 4243;
    }

    /**
     * start playing video.
     *
     * @param context context to use
     * @param videoView the video view to play
     * @param videoId the video id
     * @param isLooping is looping or not
     */
    public static void startVideo(Context context, VideoView videoView, int videoId, boolean isLooping) {
        // 0 is never a valid resource id, so it is rejected along with the nulls.
        if (context == null || videoView == null || videoId == 0) {
            LogUtil.warn(logTag, () -> "startVideo params is null");
            return;
        }
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + videoId);
        videoView.setVideoURI(uri);
        videoView.setOnPreparedListener(mediaPlayer -> videoView.start());
        // Looping restarts playback on completion. isLooping is fixed at call time.
        videoView.setOnCompletionListener(mediaPlayer -> {
            if (isLooping) {
                videoView.start();
            }
        });
    }

    /**
     * Check whether a string is an integer string.
     *
     * @param intString input integer string
     * @return if the string is an integer string
     */
    public static boolean isIntegerString(String intString) {
        return !TextUtils.isEmpty(intString) && INTEGER_PATTERN.matcher(intString).matches();
    }

    /**
     * Check whether a string is a hexadecimal string.
     *
     * @param hexString input hexadecimal string
     * @return if the string is a hexadecimal string
     */
    public static boolean isHexString(String hexString) {
        return !TextUtils.isEmpty(hexString) && HEX_PATTERN.matcher(hexString).matches();
    }
}
