/*
 * Sets up GrsApi with the device's country code and country source, then asks it for the address
 * of the version check service. Callers get the single instance through getInstance and call init
 * with a Context before acquireVersionCheckServiceUrl. The GrsBaseInfo built in init is kept and
 * reused on later init calls.
 */
package com.huawei.norvovel.grsmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.framework.network.grs.GrsApi;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.local.model.CountryCodeBean;

/**
 * Grs manager
 */
public class GrsManager {
    private static final String TAG = GrsManager.class.getName();

    private GrsBaseInfo mGrsBaseInfo;

    private GrsManager() {
    }

    /**
     * Instance is a holder class, so the JVM creates the one GrsManager when getInstance first
     * loads it.
     */
    public static GrsManager getInstance() {
        return GrsManager.Instance.INSTANCE;
    }

    /**
     * grs init
     *
     * @param context context
     */
    public void init(Context context) {
        if (context == null) {
            return;
        }

        final CountryCodeBean codeBean = GrsApi.getCountryCode(context, false);
        // A null country bean returns before GrsApi is initialised and leaves any earlier
        // GrsBaseInfo unchanged.
        if (codeBean == null) {
            return;
        }
        Log.i(TAG,
            "codeBean CountryCode:" + codeBean.getCountryCode()
                + ", codeBean CountrySource():" + codeBean.getCountrySource());
        if (mGrsBaseInfo == null) {
            mGrsBaseInfo = new GrsBaseInfo();
        }
        mGrsBaseInfo.setAppName("norvovel");
        mGrsBaseInfo.setCountrySource(codeBean.getCountrySource());
        mGrsBaseInfo.setSerCountry(codeBean.getCountryCode());
        GrsApi.grsSdkInit(context, mGrsBaseInfo);
    }

    /**
     * get version check service url
     *
     * @return url
     */
    public String acquireVersionCheckServiceUrl() {
        String routeUrl = GrsApi.synGetGrsUrl("com.huawei.norvovel", "VersionCheckCommercial");
        // A null or empty result is replaced by an empty string, so callers never receive null and
        // need only check for emptiness.
        if (TextUtils.isEmpty(routeUrl)) {
            Log.w(TAG, "routeUrl is empty in acquireVersionCheckServiceUrl");
            routeUrl = "";
        }
        return routeUrl;
    }

    private static class Instance {
        private static final GrsManager INSTANCE = new GrsManager();
    }
}
