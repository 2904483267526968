/*
 * Answers connectivity questions from the active network's NetworkInfo, chaining Optionals so that
 * a null context, a missing ConnectivityManager or no active network all yield false.
 * isNetworkConnected combines the Wi-Fi and mobile checks, each of which queries the active
 * network on its own.
 */
package com.huawei.norvovel.commonutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Optional;

/**
 * 网络情况辅助工具类
 *
 */
public class ConnectivityUtil {
    /**
     * 是否WiFi连接
     *
     * @param context 上下文
     * @return 是否WiFi连接
     */
    public static boolean isWifiConnected(Context context) {
        // Both conditions must hold: the active network is connected and its type is Wi-Fi.
        return Optional.ofNullable(context).flatMap(ConnectivityUtil::getNetworkInfo)
                .map(netInfo -> netInfo.isConnected()
                        && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)).orElse(false);
    }

    /**
     * 是否Mobile连接
     *
     * @param context 上下文
     * @return 是否Mobile连接
     */
    public static boolean isMobileConnected(Context context) {
        // Only the network type is compared and isConnected is not consulted here, so an active
        // mobile network counts as true whatever its connection state.
        return Optional.ofNullable(context).flatMap(ConnectivityUtil::getNetworkInfo)
                .map(netInfo -> netInfo.getType() == ConnectivityManager.TYPE_MOBILE).orElse(false);
    }

    /**
     * 网络是否连接
     *
     * @param context 上下文
     * @return 网络是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        // Short-circuits, so the mobile lookup runs only when Wi-Fi is not connected; other
        // network types such as Ethernet give false.
        return isWifiConnected(context) || isMobileConnected(context);
    }

    /**
     * context must be non-null; both public callers ensure this by wrapping it in
     * Optional.ofNullable first.
     */
    private static Optional<NetworkInfo> getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and map turns that into an
        // empty Optional.
        return Optional.ofNullable(cm).map(ConnectivityManager::getActiveNetworkInfo);
    }
}
