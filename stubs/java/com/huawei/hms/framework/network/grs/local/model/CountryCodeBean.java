// Stand-in for the route service SDK (GRS,
// com.huawei.hms.framework.network.grs.local.model.CountryCodeBean): a country code and where it
// was found.
package com.huawei.hms.framework.network.grs.local.model;

import java.util.Locale;

/**
 * A country code with its source.
 */
public class CountryCodeBean {
    /**
     * Source: the device's default locale.
     */
    public static final String LOCALE_INFO = "LOCALE_INFO";

    /**
     * Code and source when nothing tells the country.
     */
    public static final String UNKNOWN = "UNKNOWN";

    private final String countryCode;

    private final String countrySource;

    /**
     * Creates a bean.
     *
     * @param countryCode upper-case country code
     * @param countrySource where it came from
     */
    public CountryCodeBean(String countryCode, String countrySource) {
        this.countryCode = countryCode;
        this.countrySource = countrySource;
    }

    /**
     * Reads the country of the default locale.
     *
     * @return the bean, UNKNOWN when the locale names no country
     */
    public static CountryCodeBean fromDefaultLocale() {
        String country = Locale.getDefault().getCountry();
        if (country == null || country.isEmpty()) {
            return new CountryCodeBean(UNKNOWN, UNKNOWN);
        }
        return new CountryCodeBean(country.toUpperCase(Locale.ROOT), LOCALE_INFO);
    }

    /**
     * Returns the country code.
     *
     * @return country code
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Returns where the country code came from.
     *
     * @return source
     */
    public String getCountrySource() {
        return countrySource;
    }
}
