/*
 * On releases before Android 4.4, reads up to 1024 bytes from /dev/urandom and passes them as a
 * seed to a new SecureRandom; from 4.4 on it does nothing.
 */
package st.jibe.sdk.util;

import android.os.Build;
import android.util.Log;

import java.security.SecureRandom;

/**
 * Makes sure the platform's SecureRandom is properly seeded before the engine makes keys, nonces
 * and ids with it. Releases before Android 4.4 could hand out a weakly seeded generator; there the
 * default generator is seeded from the kernel's /dev/urandom.
 */
public final class PRNGFixes {

    private static final String TAG = PRNGFixes.class.getCanonicalName();

    private PRNGFixes() {
    }

    public static void apply() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The platform's generator is seeded by the kernel.
            return;
        }
        try {
            java.io.FileInputStream in = new java.io.FileInputStream("/dev/urandom");
            try {
                byte[] seed = new byte[1024];
                int n = in.read(seed);
                // The bytes are used as a seed only when the read returned some; an empty read
                // seeds nothing.
                if (n > 0) {
                    new SecureRandom().setSeed(seed);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable /dev/urandom, is logged and apply returns
            // normally.
            Log.w(TAG, "Unable to seed the random generator: " + e.getMessage());
        }
    }
}
