/*
 * Wraps one SharedPreferences file opened by name in private mode. Reads go straight to it, and
 * every edit() call wraps a fresh Editor in a new PreferenceEditor.
 */
package st.jibe.sdk.client;

import android.content.Context;
import android.content.SharedPreferences;

import st.jibe.sdk.client.prefs.PreferenceEditor;

/**
 * A named, private store of preferences.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context, String name) {
        // MODE_PRIVATE keeps the file to this app; two stores built with the same name read and
        // write the same preferences.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public PreferenceEditor edit() {
        return new PreferenceEditor(preferences.edit());
    }
}
