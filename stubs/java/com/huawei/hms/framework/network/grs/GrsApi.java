// Stand-in for the route service SDK (GRS, com.huawei.hms.framework.network.grs.GrsApi): the static
// face of the SDK, for apps that initialise it once and then look up addresses. Lookups go through
// GrsClient (see there for the "norvovel.grs.url" setting).
package com.huawei.hms.framework.network.grs;

import android.content.Context;

import com.huawei.hms.framework.network.grs.local.model.CountryCodeBean;

/**
 * Static route lookups.
 */
public final class GrsApi {
    private static volatile GrsClient client;

    private GrsApi() {
    }

    /**
     * Finds the country the device is in, from the default locale.
     *
     * @param context the app's context
     * @param enableNetwork whether a network lookup may be used (the stand-in never needs one)
     * @return the country code and its source
     */
    public static CountryCodeBean getCountryCode(Context context, boolean enableNetwork) {
        return CountryCodeBean.fromDefaultLocale();
    }

    /**
     * Initialises the static lookups for an app.
     *
     * @param context the app's context
     * @param baseInfo app name and serving country
     * @return 0 on success, -1 when an argument is missing
     */
    public static int grsSdkInit(Context context, GrsBaseInfo baseInfo) {
        if (context == null || baseInfo == null) {
            return -1;
        }
        client = new GrsClient(context, baseInfo);
        return 0;
    }

    /**
     * Looks up the base address of a service.
     *
     * @param serviceName service name
     * @param key address key within the service
     * @return the base address, or "" before grsSdkInit
     */
    public static String synGetGrsUrl(String serviceName, String key) {
        GrsClient current = client;
        return current == null ? "" : current.synGetGrsUrl(serviceName, key);
    }
}
