/*
 * Lazily creates one LocationResolver and returns it from every configure call; the context passed
 * first builds it, and later contexts are ignored.
 */
package st.jibe.sca.location;

import android.content.Context;

/*
 * Holds a single shared instance of LocationResolver
 */
public final class SharedLocationResolver extends LocationResolver {

    private static LocationResolver instance;
    
    public static LocationResolver configure(Context context) {
        if (instance == null) {
            instance = new LocationResolver(context);
        }
        
        return instance;
    }
    
    protected SharedLocationResolver() {
        super(null);
    }
}
