/*
 * Compares the SIM operator code from PhoneUtils with a fixed list of network codes and records
 * any match in a static flag. Each call to init recomputes the flag from scratch.
 */
package st.jibe.sdk.rcs.orange;

import android.content.Context;

import com.brasavik.rcs.util.PhoneUtils;

/**
 * Set-up for the SIMs of Orange's networks (MCC and MNC 20801 and 20802), made once when the RCS
 * engine is built.
 */
public final class OrangeSetup {

    private static final String[] NETWORK_CODES = {"20801", "20802"};

    private static boolean orangeSim;

    private OrangeSetup() {
    }

    /**
     * Finds out whether the SIM in the device belongs to an Orange network.
     */
    public static synchronized void init(Context context) {
        String simOperator = PhoneUtils.getSimOperator(context);
        // Reset first, so a null or unlisted operator code leaves the flag false.
        orangeSim = false;
        for (String code : NETWORK_CODES) {
            if (code.equals(simOperator)) {
                orangeSim = true;
            }
        }
    }
}
