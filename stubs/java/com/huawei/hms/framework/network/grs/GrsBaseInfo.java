// Stand-in for the route service SDK (GRS, com.huawei.hms.framework.network.grs.GrsBaseInfo): the
// facts about the app that the route service uses to choose a server.
package com.huawei.hms.framework.network.grs;

/**
 * The app's name and the country that selects the server region.
 */
public class GrsBaseInfo {
    private String appName;

    private String countrySource;

    private String serCountry;

    /**
     * Creates empty info.
     */
    public GrsBaseInfo() {
    }

    /**
     * Sets the app name.
     *
     * @param appName app name
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Returns the app name.
     *
     * @return app name
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Sets where the country code came from.
     *
     * @param countrySource source, such as "LOCALE_INFO"
     */
    public void setCountrySource(String countrySource) {
        this.countrySource = countrySource;
    }

    /**
     * Returns where the country code came from.
     *
     * @return source
     */
    public String getCountrySource() {
        return countrySource;
    }

    /**
     * Sets the country whose servers serve the app.
     *
     * @param serCountry country code, such as "CN"
     */
    public void setSerCountry(String serCountry) {
        this.serCountry = serCountry;
    }

    /**
     * Returns the serving country.
     *
     * @return country code
     */
    public String getSerCountry() {
        return serCountry;
    }

    @Override
    public String toString() {
        return "GrsBaseInfo{appName=" + appName + ", countrySource=" + countrySource
                + ", serCountry=" + serCountry + "}";
    }
}
