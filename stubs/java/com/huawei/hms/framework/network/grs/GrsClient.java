// Stand-in for the route service SDK (GRS, com.huawei.hms.framework.network.grs.GrsClient): it
// answers the base address of a server. The route table is one address for every service and key,
// taken from the Java system property "norvovel.grs.url" (default "https://localhost:8443", a
// server on this machine).
package com.huawei.hms.framework.network.grs;

import android.content.Context;
import android.util.Log;

/**
 * Route lookups for one app.
 */
public class GrsClient {
    /**
     * System property holding the server base address.
     */
    public static final String URL_PROPERTY = "norvovel.grs.url";

    /**
     * Base address used when the property is not set.
     */
    public static final String DEFAULT_URL = "https://localhost:8443";

    private static final String TAG = "GrsClient";

    private final GrsBaseInfo baseInfo;

    /**
     * Creates a client for the app described by baseInfo.
     *
     * @param context the app's context
     * @param baseInfo app name and serving country
     */
    public GrsClient(Context context, GrsBaseInfo baseInfo) {
        if (context == null || baseInfo == null) {
            throw new IllegalArgumentException("context and base info are needed");
        }
        this.baseInfo = baseInfo;
    }

    /**
     * Looks up the base address of a service, without a trailing slash.
     *
     * @param serviceName service name, such as the app's package name
     * @param key address key within the service
     * @return the base address, or "" when either name is empty
     */
    public String synGetGrsUrl(String serviceName, String key) {
        if (serviceName == null || serviceName.isEmpty() || key == null || key.isEmpty()) {
            return "";
        }
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL).trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        Log.i(TAG, "route " + serviceName + "/" + key + " for " + baseInfo.getSerCountry() + " -> " + url);
        return url;
    }
}
