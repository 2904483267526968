/*
 * Answers network questions from the active network reported by ConnectivityManager.
 * findActiveNetworkInfo gives an empty Optional when the service or the active network info is
 * missing, and the mobile and Wi-Fi checks turn that into false. Wi-Fi counts only when the active
 * network is connected, of Wi-Fi type, and validated with internet capability. Mobile needs only
 * the active type to be mobile. isNetworkAvailable is true when either check passes.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.util.Optional;

public class NetworkUtil {
    public static final String TAG = LogUtil.buildTag("CommonUtil");

    /**
     * 查询当前网络信息
     *
     * @param context 应用上下文
     * @return NetworkInfo信息
     */
    public static Optional<NetworkInfo> findActiveNetworkInfo(Context context) {
        // Needs a non-null context; the public checks wrap theirs in Optional.ofNullable first, so
        // they never pass null here.
        return Optional.ofNullable((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
            .map(ConnectivityManager::getActiveNetworkInfo);
    }

    /**
     * 判断当前网络是否是移动网络
     *
     * @param context 应用上下文
     * @return true-移动网络
     */
    public static boolean isMobileNetwork(Context context) {
        return Optional.ofNullable(context)
            .flatMap(NetworkUtil::findActiveNetworkInfo)
            .map(info -> info.getType() == ConnectivityManager.TYPE_MOBILE)
            .orElse(false);
    }

    /**
     * 判断当前网络是否可用
     *
     * @param context 应用上下文
     * @return true为可用
     */
    public static boolean isNetworkAvailable(Context context) {
        return isWifiConnected(context) || isMobileNetwork(context);
    }

    /**
     * 判断当前网络是否是WiFi连接
     *
     * @param context 应用上下文
     * @return true-WiFi连接
     */
    public static boolean isWifiConnected(Context context) {
        return Optional.ofNullable(context)
            .flatMap(NetworkUtil::findActiveNetworkInfo)
            .map(info ->
                    info.isConnected()
                        && info.getType() == ConnectivityManager.TYPE_WIFI
                        && isWifiValidated(context)
            )
            .orElse(false);
    }

    /**
     * wifi网络是否可用
     *
     * @param context 应用上下文
     * @return true-wifi可用
     */
    public static boolean isWifiValidated(Context context) {
        // Checks the active network's capabilities rather than its transport, and is true only
        // when both INTERNET and VALIDATED are present. A null context, service or capabilities
        // gives false with a warning.
        if (context == null) {
            LogUtil.warnMessage(TAG, "isWifiValidated, context is null");
            return false;
        }
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            LogUtil.warnMessage(TAG, "isWifiValidated, manager is null");
            return false;
        }
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (caps == null) {
            LogUtil.warnMessage(TAG, "isWifiValidated, networkCapabilities is null");
            return false;
        }
        boolean hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean isValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (hasInternet && isValidated) {
            result = true;
        }
        return result;
    }
}
