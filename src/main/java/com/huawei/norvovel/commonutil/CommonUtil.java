/*
 * Gathers independent static helpers for package and service lookups, permission checks, device
 * and UI state, locale text, string pattern checks and version-number arithmetic. Most methods
 * take the application context from NorvoVelApplication or a Context argument, check each platform
 * object for null, log a warning through LogUtil and return a neutral default such as false, an
 * empty string, 0, -1 or PERMISSION_DENIED on those paths. isDarkThemeMode relies on isAndroidQ to
 * choose its lookup, isHuaweiVrExist delegates to isApkInstalled, and the VR launch flag is kept
 * through SharedPrefUtil under a fixed file name and key. Besides TAG, the only static fields are
 * two precompiled regex patterns.
 */
package com.huawei.norvovel.commonutil;

import android.Manifest;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.TypedValue;

import com.huawei.android.os.UserHandleEx;
import com.huawei.android.provider.SettingsEx;
import com.huawei.norvovel.application.NorvoVelApplication;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * common tool class
 *
 */
public class CommonUtil {
    private static final String TAG = LogUtil.generateTag("CommonUtil");

    /**
     * Accepts an optional leading minus followed by one or more decimal digits: "-42" matches,
     * "+42", "4.2" and " 42" do not; whether the value fits in an int is not checked.
     */
    private static final Pattern PATTERN_DECIMAL_INTEGER = Pattern.compile("^-?\\d+$");
    /**
     * Accepts an optional minus and hex digits of either case with no "0x" prefix: "ff" and "-1A"
     * match, "0x1F" does not, and any plain decimal string such as "123" also matches.
     */
    private static final Pattern PATTERN_HEX_INTEGER = Pattern.compile("^-?[0-9a-fA-F]+$");

    /**
     * check whether iConnect app installed or not
     *
     * @return true installed
     */
    public static boolean checkIfIconnectAppInstalled() {
        // Only NameNotFoundException is caught, so the null checks inside the try return directly
        // and any other exception propagates.
        try {
            Context context = NorvoVelApplication.getAppContext();
            if (context == null) {
                LogUtil.w(TAG, () -> "check IConnect app, context is null");
                return false;
            }

            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                LogUtil.w(TAG, () -> "check IConnect app, packageManager is null");
                return false;
            }
            // The returned ApplicationInfo is discarded; the call is made only so that a missing
            // package raises NameNotFoundException and ends in false.
            packageManager.getApplicationInfo("com.huawei.iconnect", 0);
            LogUtil.i(TAG, () -> "IConnect package exist");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w(TAG, () -> "IConnect package not exist");
        }
        return false;
    }

    /**
     * check whether contain the action of iConnect avilable or not
     *
     * @return true action exist
     */
    public static boolean checkIfIconnectActionExist() {
        boolean result = false;
        Context context = NorvoVelApplication.getAppContext();
        if (context == null) {
            LogUtil.w(TAG, () -> "check IConnect action, context is null");
            return result;
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            LogUtil.w(TAG, () -> "check IConnect action, packageManager is null");
            return result;
        }
        Intent intent = new Intent("com.huawei.iconnect.action.WEAR_CONNECT_SERVICE");
        // Finds every service that declares a handler for this action; no handler means false.
        List<ResolveInfo> listInfo = packageManager.queryIntentServices(intent, 0);
        if ((listInfo == null) || listInfo.isEmpty()) {
            LogUtil.w(TAG, () -> "check IConnect action, listInfo is null or empty");
            return result;
        }

        ApplicationInfo applicationInfo = null;
        for (ResolveInfo info : listInfo) {
            if (info == null) {
                continue;
            }

            try {
                applicationInfo = packageManager
                        .getApplicationInfo(info.serviceInfo.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.w(TAG, () -> "check IConnect action, catch NameNotFoundException");
            }
            if (applicationInfo == null) {
                LogUtil.w(TAG, () -> "check IConnect action, applicationInfo is null");
                continue;
            }

            // Only a handler from an app carrying FLAG_SYSTEM counts; the first such match ends
            // the loop, and handlers from non-system apps are passed over.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * check if the phone is during call, needs the read phone state permission
     *
     * @param context context
     * @return true means is during a call
     */
    public static boolean isDuringCall(Context context) {
        // false is returned for a null context and for a missing READ_PHONE_STATE grant as well,
        // so false does not prove that no call is active.
        boolean isDuringCall = false;

        if (context == null) {
            LogUtil.w(TAG, () -> "isDuringCall, context is null");
            return isDuringCall;
        }

        /* 检查是否获取通话状态权限 */
        boolean isPermissionGranted =
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED;
        if (!isPermissionGranted) {
            LogUtil.i(TAG, () -> "isDuringCall, do not have PhoneStatePermission");
            return isDuringCall;
        }

        // A SecurityException from the telecom service is logged and leaves the result false.
        try {
            TelecomManager telecomManager =
                    (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if ((telecomManager != null) && telecomManager.isInCall()) {
                isDuringCall = true;
            }
        } catch (SecurityException e) {
            LogUtil.w(TAG, () -> "isDuringCall, catch SecurityException, message = " + e.getMessage());
        }
        return isDuringCall;
    }

    /**
     * check is debug version or not
     *
     * @return true is debug version
     */
    public static boolean isDebugVersion() {
        boolean isDebugVersion = false;

        try {
            Context context = NorvoVelApplication.getAppContext();
            if (context == null) {
                LogUtil.w(TAG, () -> "isDebugVersion, context is null");
                return isDebugVersion;
            }

            String packageName = context.getPackageName();
            if (packageName == null) {
                LogUtil.w(TAG, () -> "isDebugVersion, packageName is null");
                return isDebugVersion;
            }
            // Loads the generated BuildConfig class named after the running package by reflection
            // and reads its static BUILD_TYPE field, which is why get receives null; if no class
            // of that name exists, the exception is caught and the result is false.
            Object object = Class.forName(packageName + ".BuildConfig")
                    .getField("BUILD_TYPE").get(null);
            if (!(object instanceof String)) {
                LogUtil.w(TAG, () -> "isDebugVersion, object not instance of String");
                return isDebugVersion;
            }

            String value = (String) object;
            // Only the exact string "debug" gives true; "release" or "Debug" give false.
            isDebugVersion = "debug".equals(value);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            LogUtil.w(TAG, () -> "isDebugVersion, catch exception, message = " + e.getMessage());
        }
        return isDebugVersion;
    }

    /**
     * get the version code from given package name
     *
     * @param context     context
     * @param packageName package name
     * @return version code
     */
    public static String getPackageVersionCode(Context context, String packageName) {
        if ((context == null) || (packageName == null)) {
            LogUtil.w(TAG, () -> "getPackageVersionCode, context or packageName is null");
            return "";
        }

        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            LogUtil.w(TAG, () -> "getPackageVersionCode, manager is null");
            return "";
        }

        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                // versionCode is the int field of PackageInfo turned into decimal text, e.g. 1203
                // becomes "1203"; the empty string marks every failure path.
                return String.valueOf(packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w(TAG, () -> "getPackageVersionCode, catch NameNotFoundException, message = "
                    + e.getMessage());
        }
        return "";
    }

    /**
     * check whether app Permission right
     *
     * @param callingId the calling uid, called by Binder.getCallingUid
     * @return code number
     */
    public static int checkAidlPermission(int callingId) {
        int result = PackageManager.PERMISSION_DENIED;
        Context context = NorvoVelApplication.getAppContext();
        if (context == null) {
            LogUtil.w(TAG, () -> "checkAidlPermission, context is null");
            return result;
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            LogUtil.w(TAG, () -> "checkAidlPermission, packageManager is null");
            return result;
        }

        // A uid shared by several packages maps to several names; only the first name returned is
        // checked for the VR permission.
        String[] packages = packageManager.getPackagesForUid(callingId);
        if ((packages == null) || (packages.length == 0)) {
            LogUtil.w(TAG, () -> "checkAidlPermission, packages is null or length is 0");
            return result;
        }

        String packageName = packages[0];
        if (packageName == null) {
            LogUtil.w(TAG, () -> "checkAidlPermission, packageName is null");
            return result;
        }

        int permissionNumber = packageManager
                .checkPermission("com.huawei.android.permission.VR", packageName);
        boolean isPermissionGranted = (permissionNumber == PackageManager.PERMISSION_GRANTED);
        // Always one of the two PackageManager constants, so callers can compare directly against
        // PERMISSION_GRANTED.
        result = isPermissionGranted ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED;

        return result;
    }

    /**
     * get the language
     *
     * @param context the active context
     * @return the language string
     */
    public static String getLanguage(Context context) {
        if (context == null) {
            LogUtil.w(TAG, () -> "getLanguage, context is null");
            return "";
        }

        Resources resources = context.getResources();
        if (resources == null) {
            LogUtil.w(TAG, () -> "getLanguage, resources is null");
            return "";
        }

        Configuration config = resources.getConfiguration();
        if (config == null) {
            LogUtil.w(TAG, () -> "getLanguage, config is null");
            return "";
        }

        Locale locale = config.locale;
        if (locale == null) {
            LogUtil.w(TAG, () -> "getLanguage, locale is null");
            return "";
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Joins language and country with a hyphen and lowercases the result, e.g. "zh" and "CN"
        // give "zh-cn"; a locale with no country yields a trailing hyphen such as "en-".
        return (language + "-" + country).toLowerCase(Locale.getDefault());
    }

    /**
     * try to parse an string to a decimal interger
     *
     * @param numberString the string to be parsed
     * @return true if parse successfully, false failed
     */
    public static boolean tryParseStringToDecimalInteger(String numberString) {
        // TextUtils.isEmpty rejects null and "" before the regex runs; nothing is converted, only
        // the pattern is tested.
        return !(TextUtils.isEmpty(numberString))
                && PATTERN_DECIMAL_INTEGER.matcher(numberString).matches();
    }

    /**
     * try to parse an string to a hex interger
     *
     * @param numberString the string to be parsed
     * @return true if parse successfully, false failed
     */
    public static boolean tryParseStringToHexInteger(String numberString) {
        return !(TextUtils.isEmpty(numberString))
                && PATTERN_HEX_INTEGER.matcher(numberString).matches();
    }

    /**
     * check is android q
     *
     * @return ture is Q
     */
    public static boolean isAndroidQ() {
        // true when the release string is "10" or "Q", or when the API level is above 28; API 29
        // and every later level therefore also count.
        String osRelease = Build.VERSION.RELEASE;
        boolean isVersionQ = ("10".equals(osRelease) || "Q".equals(osRelease));
        boolean isSdkQ = (Build.VERSION.SDK_INT > 28);
        return (isVersionQ || isSdkQ);
    }

    /**
     * 获取特定属性设置的颜色值
     *
     * @param context 上下文
     * @param attr    属性
     * @return 属性设置的颜色值
     */
    public static int getSpecificColor(Context context, int attr) {
        if (context == null) {
            LogUtil.w(TAG, () -> "getSpecificColor, context is null");
            // 0 as a color int is fully transparent, which is what callers get when there is no
            // context.
            return 0;
        }

        Resources.Theme theme = context.getTheme();
        Resources resources = context.getResources();
        if ((theme == null) || (resources == null)) {
            LogUtil.w(TAG, () -> "getSpecificColor, theme or resources is null");
            return 0;
        }

        TypedValue typedValue = new TypedValue();
        // resolveRefs true makes the lookup follow attribute references to the final resource,
        // whose id is then read as a color against the same theme so theme-dependent colors
        // resolve.
        theme.resolveAttribute(attr, typedValue, true);
        return resources.getColor(typedValue.resourceId, theme);
    }

    /**
     * check is the night mode is enable
     *
     * @param context app context
     * @return true is enable night mode
     */
    public static boolean isDarkThemeMode(Context context) {
        boolean result = false;
        if (context == null) {
            LogUtil.w(TAG, () -> "isDarkThemeMode, context is null");
            return result;
        }

        // The two branches read different sources: the UiModeManager night mode when isAndroidQ is
        // true, otherwise a per-user system setting.
        if (isAndroidQ()) {
            UiModeManager uiModeManager = context.getSystemService(UiModeManager.class);
            if (uiModeManager == null) {
                LogUtil.w(TAG, () -> "isDarkThemeMode, uiModeManager is null");
                return result;
            }

            int darkTheme = uiModeManager.getNightMode();
            // Only MODE_NIGHT_YES counts as dark; MODE_NIGHT_NO and MODE_NIGHT_AUTO both give
            // false.
            result = (darkTheme == UiModeManager.MODE_NIGHT_YES);
        } else {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                LogUtil.w(TAG, () -> "isDarkThemeMode, resolver is null");
                return result;
            }

            // Reads the integer setting for the current user with default 0, so an unset value
            // reads as not dark and only the value 1 gives true.
            int darkTheme = SettingsEx.System
                    .getIntForUser(resolver, "power_save_theme_status", 0,
                            UserHandleEx.myUserId());
            result = (darkTheme == 1);
        }
        return result;
    }

    /**
     * get the sdk's library path
     *
     * @return sdk library path, but it is empty string when wrong
     */
    public static String getSdkPath() {
        String sdkPath = "";
        Context context = NorvoVelApplication.getAppContext();
        if (context == null) {
            LogUtil.w(TAG, () -> "getSdkPath, context is null");
            return sdkPath;
        }

        /* 获取SDK应用上下文 */
        Context sdkContext = null;
        try {
            // The flags request a context that includes the other package's code; the system-app
            // check below decides whether its path is returned.
            sdkContext = context.createPackageContext("com.huawei.hvrsdkserverapp",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w(TAG, () -> "getSdkPath, createPackageContext exception, msg = " + e.getMessage());
        }

        if (sdkContext == null) {
            LogUtil.w(TAG, () -> "getSdkPath, sdkContext is null");
            return sdkPath;
        }

        /* 获取native库路径 */
        ApplicationInfo sdkInfo = sdkContext.getApplicationInfo();
        // The native library directory is handed out only when the package is flagged as a system
        // app; otherwise the result stays the empty string.
        if ((sdkInfo == null) || ((sdkInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
            LogUtil.w(TAG, () -> "getSdkPath, sdk app info is null or not a system app");
            return sdkPath;
        }
        sdkPath = sdkInfo.nativeLibraryDir;
        // A final copy is needed because the logging lambda can capture only effectively final
        // locals, and sdkPath was reassigned.
        final String path = sdkPath;
        LogUtil.d(TAG, () -> "getSdkPath, sdkPath = " + path);
        return sdkPath;
    }

    /**
     * compute an integer version code from a dotted version name
     *
     * @param versionName the dotted version name
     * @return version code, -1 when wrong
     */
    public static int computeDeviceVersionCode(String versionName) {
        int versionCode = -1;
        if (TextUtils.isEmpty(versionName)) {
            LogUtil.w(TAG, () -> "computeDeviceVersionCode, versionName is empty");
            return versionCode;
        }

        /* 整理成统一版本比较，转换为int型 */
        String[] subVersionArray = versionName.split("\\.");
        int subVersionLength = subVersionArray.length;
        // The loop rewrites subVersionArray in place with each padded part, and the next loop
        // joins those rewritten entries.
        for (int i = 0; i < subVersionLength; i++) {
            String subVersion = subVersionArray[i];

            if (TextUtils.isEmpty(subVersion)) {
                LogUtil.w(TAG, () -> "computeDeviceVersionCode, sub version is empty");
                return versionCode;
            }

            int subNum = subVersion.length();

            /* 子版本长度大于3位无意义 */
            if (subNum > 3) {
                LogUtil.w(TAG, () -> "computeDeviceVersionCode, sub version length invalid");
                return versionCode;
            }

            /* 对不足3位的版本找齐3位，不然可能会出现4.2.3比4.2.13小 */
            if (subNum < 3) {
                StringBuilder formatSubVersionPrefix = new StringBuilder("");
                for (int j = 0; j < (3 - subNum); j++) {
                    formatSubVersionPrefix.append("0");
                }
                subVersionArray[i] = formatSubVersionPrefix + subVersion;
            }
        }

        StringBuilder formatVersionName = new StringBuilder("");
        for (int i = 0; i < subVersionLength; i++) {
            formatVersionName.append(subVersionArray[i]);
        }

        try {
            // parseInt drops the leading zeros, so "4.2.13" yields 4002013; results are comparable
            // only between names with the same number of parts, since "4.2" gives 4002 but "4.2.0"
            // gives 4002000.
            versionCode = Integer.parseInt(formatVersionName.toString());
        } catch (NumberFormatException e) {
            LogUtil.w(TAG, () -> "computeDeviceVersionCode, number format exception, msg = " + e.getMessage());
        }
        return versionCode;
    }

    /**
     * check is bluetooth is opened
     *
     * @return true is opened, false for not open
     */
    public static boolean isBluetoothOpened() {
        boolean isBluetoothOpened = false;
        // getDefaultAdapter returns null on a device without Bluetooth, which is reported as not
        // opened.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            LogUtil.w(TAG, () -> "isBluetoothOpened, adapter is null");
            return isBluetoothOpened;
        }

        int bleState = adapter.getState();
        // Only STATE_ON counts; the transitional turning-on and turning-off states give false.
        if (bleState == BluetoothAdapter.STATE_ON) {
            isBluetoothOpened = true;
        }
        return isBluetoothOpened;
    }

    /**
     * Check whether the usbDevice is a vr helmet
     *
     * @param device device
     * @return boolean
     */
    public static boolean isVrHelmetDevice(UsbDevice device) {
        boolean isVrHelmet = false;
        // A null device or any vendor id other than 4817 is rejected before the product checks.
        if (device == null || device.getVendorId() != 4817) {
            isVrHelmet = false;
            LogUtil.w(TAG, () -> "device is null or vendor id error");
        } else {
            int productId = device.getProductId();
            String productName = device.getProductName();
            boolean isHidGlass =
                    "HUAWEI GLASS Audio Device".equals(productName) || "HUAWEI GLASS CV10"
                            .equals(productName);
            // Product id 4242 is accepted only together with one of the two listed product names,
            // while 4243 is accepted whatever its name.
            if (productId == 4242 && isHidGlass) {
                isVrHelmet = true;
            } else if (productId == 4243) {
                isVrHelmet = true;
            }
        }
        return isVrHelmet;
    }

    /**
     * start a activity
     *
     * @return false if error occur.
     */
    public static boolean startActivity(Context context, Intent intent) {
        if ((context == null) || (intent == null)) {
            return false;
        }
        // The flag is added to the caller's own Intent object, which lets a non-Activity context
        // such as the application context start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean startResult = false;
        // Only IllegalArgumentException and ActivityNotFoundException are turned into false; any
        // other exception, for example a SecurityException, propagates to the caller.
        try {
            context.startActivity(intent);
            startResult = true;
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, () -> "startActivity illegal exception, msg = " + e.getMessage());
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, () -> "startActivity activity not found exception, msg = " + e.getMessage());
        }
        return startResult;
    }

    /**
     * 获取是否需要打开华为VR
     *
     * @param context 上下文
     * @return 是否需要打开华为VR
     */
    public static boolean needStartHuaweiVr(Context context) {
        // Defaults to true, so until setStartHuaweiVr writes false the launch flag reads as
        // needed.
        return SharedPrefUtil
                .getBoolean(context, "shared_pref_name", "need_start_huawei_vr", true);
    }

    /**
     * 设置是否需要打开华为VR
     *
     * @param context       上下文
     * @param needStartHwVr 是否需要打开华为VR
     */
    public static void setStartHuaweiVr(Context context, boolean needStartHwVr) {
        SharedPrefUtil.writeBoolean(context, "shared_pref_name", "need_start_huawei_vr", needStartHwVr);
    }

    /**
     * 是否存在华为VR
     *
     * @param context 上下文
     * @return 是否存在华为VR
     */
    public static boolean isHuaweiVrExist(Context context) {
        return isApkInstalled(context, "com.huawei.appmarket.vr");
    }

    /**
     * Same existence test as checkIfIconnectAppInstalled, but for any package name and a
     * caller-supplied context; true only when getApplicationInfo finds the package.
     */
    public static boolean isApkInstalled(Context context, String apkPkgName) {
        boolean isInstalled = false;
        if (context == null || apkPkgName == null) {
            LogUtil.w(TAG, () -> "context or pkgName is null");
            return isInstalled;
        }

        try {
            PackageManager pkgManager = context.getPackageManager();
            if (pkgManager == null) {
                LogUtil.w(TAG, () -> "pkgManager is null");
                return isInstalled;
            }
            pkgManager.getApplicationInfo(apkPkgName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w(TAG, () -> "pkgName " + apkPkgName + " not found");
        }
        return isInstalled;
    }
}
