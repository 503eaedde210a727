/*
 * Reports the device region through one shared instance. The region is read from the default
 * locale on every call, so a change of locale shows on the next call.
 */
package com.brasavik.rcs.a;

import java.util.Locale;

/**
 * The region of this device, as the ISO 3166 two-letter code that phone number formatting and
 * smart dial take (for example "US"). A single instance, from b().
 */
public final class h {

    private static final h INSTANCE = new h();

    private h() {
    }

    public static h b() {
        return INSTANCE;
    }

    /**
     * The region code of the default locale, in upper case; empty when the locale names no
     * country.
     */
    public String a() {
        // Upper-casing with Locale.US gives the same result whatever the default locale's case
        // rules are.
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }
}
