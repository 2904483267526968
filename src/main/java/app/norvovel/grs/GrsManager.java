/*
 * Singleton that resolves the version check service address through a GrsClient. init builds the
 * client once from a context, using the country code and source that GrsApi reports and a fixed
 * app name. getVersionCheckUrl then asks the client for one service key. init must run first,
 * because only init assigns grsClient.
 */
package app.norvovel.grs;

import android.content.Context;
import android.text.TextUtils;

import app.util.LogUtil;

import com.huawei.hms.framework.network.grs.GrsApi;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.GrsClient;
import com.huawei.hms.framework.network.grs.local.model.CountryCodeBean;

/**
 * grs资源管理类
 */
public class GrsManager {
    /**
     * 标签
     */
    private static final String TAG = "norvovel_GrsManager";

    /**
     * 是否已初始化
     */
    private boolean initialized = false;

    /**
     * 分区服务
     */
    private GrsClient grsClient;

    /**
     * 后台服务器交互的基础信息
     */
    private GrsBaseInfo baseInfo;


    private GrsManager() {
    }

    public static GrsManager getInstance() {
        return GrsManagerHolder.getInstance();
    }

    /**
     * 获取版本检查服务地址
     *
     * @return 服务地址，获取失败时返回空字符串
     */
    public String getVersionCheckUrl() {
        String versionCheckUrl = grsClient.synGetGrsUrl("com.huawei.norvovel", "VersionCheckCommercial");
        // A null and an empty result both become the empty string, so callers check for empty
        // rather than null.
        if (TextUtils.isEmpty(versionCheckUrl)) {
            LogUtil.warn(TAG, () -> "routeUrl is empty in acquireVersionCheckServiceUrl");
            return "";
        }

        return versionCheckUrl;
    }

    /**
     * grs初始化
     *
     * @param context 上下文
     */
    public void init(Context context) {
        if (context == null) {
            // A null context also clears initialized, so the next call with a real context builds
            // a new client.
            initialized = false;
            LogUtil.warn(TAG, () -> "init, context is null");
            return;
        }

        // Later calls return here, so a country change after the first successful init is not
        // picked up.
        if (initialized) {
            LogUtil.info(TAG, () -> "init, already initialized");
            return;
        }

        CountryCodeBean countryCodeBean = GrsApi.getCountryCode(context, false);
        LogUtil.info(TAG, () -> "init, CountryCode = " + countryCodeBean.getCountryCode()
                + ", CountrySource = " + countryCodeBean.getCountrySource());

        // baseInfo is kept across repeated init calls, and its fields are overwritten each time a
        // client is built.
        if (baseInfo == null) {
            baseInfo = new GrsBaseInfo();
        }
        baseInfo.setAppName("norvovel");
        baseInfo.setCountrySource(countryCodeBean.getCountrySource());
        baseInfo.setSerCountry(countryCodeBean.getCountryCode());

        grsClient = new GrsClient(context, baseInfo);
        initialized = true;
    }

    /**
     * single instance
     */
    private static class GrsManagerHolder {
        /**
         * HOLDER instance
         */
        private static final GrsManager INSTANCE = new GrsManager();

        public static GrsManager getInstance() {
            return INSTANCE;
        }
    }
}
