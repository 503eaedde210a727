/*
 * Looks up boolean resources by name at run time, resolving the name against the package given by
 * JibeApplication.getSdkPrefix and returning false when no such resource exists. One shared
 * instance is built lazily through double-checked locking, though the public constructor also
 * allows separate instances.
 */
package st.jibe.sdk.resources;

import android.content.res.Resources;
import android.util.Log;

import st.jibe.sdk.sync.service.JibeApplication;

public class BoolResources {
    private static final String TAG = BoolResources.class.getCanonicalName();
    /**
     * volatile lets the unlocked first check in getInstance see only a fully constructed instance.
     */
    private static volatile BoolResources instance;

    private Resources resources;

    public static BoolResources getInstance() {
        if (instance == null) {
            synchronized (BoolResources.class) {
                if (instance == null) {
                    instance = new BoolResources();
                }
            }
        }
        return instance;
    }

    public BoolResources() {
        this.resources = JibeApplication.getInstance().getResources();
    }

    public final boolean getBoolean(String resource) {
        return lookupBoolean(resource);
    }

    private boolean lookupBoolean(String resource) {
        // getIdentifier returns 0 for an unknown name, and getBoolean(0) then throws
        // NotFoundException, which is caught below.
        int resourceId = this.resources.getIdentifier(resource, "bool", JibeApplication.getSdkPrefix());
        boolean value;

        try {
            value = this.resources.getBoolean(resourceId);
        } catch (Resources.NotFoundException ex) {
            Log.e(TAG, "Could not find bool resource for key:" + resource + " - package name:" + JibeApplication.getSdkPrefix() + " - resId:" + resourceId);
            // A missing resource is logged and read as false, so callers cannot tell it apart from
            // a resource set to false.
            value = false;
        }

        return value;
    }
}
