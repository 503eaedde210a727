/*
 * Singleton over two SharedPreferences stores: the app's default preferences, which hold the SDK
 * settings, and a separately named store that holds only the enabled flag. Each write to the
 * default store first copies every entry of the current default store into the editor, then sets
 * the one key and commits. Reads refresh the default-store handle when JibeApplication reports ST
 * mode. The reading and writing methods synchronize on the instance, so refresh, copy and commit
 * steps do not interleave.
 */
package st.jibe.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import st.jibe.sca.R;
import st.jibe.sdk.client.contacts.NameFormatPreference;
import st.jibe.sdk.sync.service.JibeApplication;

public final class JoynPreferences {
    private static JoynPreferences instance;
    private SharedPreferences defaultPrefs;
    private SharedPreferences joynPrefs;

    private JoynPreferences() {
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(JibeApplication.getInstance());
        // The separate store is opened with MODE_WORLD_READABLE, so other packages can read it.
        this.joynPrefs = JibeApplication.getInstance().getSharedPreferences("gsma.joyn.preferences", Context.MODE_WORLD_READABLE);
    }

    public final void initDefaults() {
        // Writes true only when the key is absent, so an explicit false already stored is kept.
        if (!this.joynPrefs.contains("gsma.joyn.enabled")) {
            putJoynBoolean("gsma.joyn.enabled", true);
        }
    }

    /**
     * Created on the first call; the class lock makes concurrent first calls share one instance.
     */
    public static synchronized JoynPreferences getInstance() {
        if (JoynPreferences.instance == null) {
            JoynPreferences.instance = new JoynPreferences();
        }
        return JoynPreferences.instance;
    }

    private synchronized void refreshDefaultPrefs() {
        // Outside ST mode, the handle fetched in the constructor is kept.
        if (JibeApplication.isStMode()) {
            this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(JibeApplication.getInstance());
        }
    }

    private synchronized void copyAllTo(SharedPreferences.Editor editor) {
        this.refreshDefaultPrefs();

        Map<String, ?> prefs = this.defaultPrefs.getAll();
        // On commit, an editor's clear() is applied before its puts, so the copied entries plus
        // the new key become the store's full contents.
        editor.clear();

        for (String key : prefs.keySet()) {
            Object value = prefs.get(key);
            if (value == null) {
                continue;
            }

            // Only Long, String, Boolean, Integer and Float values are copied back; a value of any
            // other type, such as a string set, is not re-added and is gone after the commit.
            if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            }
        }
    }

    public final void setSdkEnabled(boolean enabled) {
        // Writes the flag to both stores: the default store for isSdkEnabled, and the separate
        // store under its own key.
        putBooleanPreference("sdkEnabled", enabled);
        putJoynBoolean("gsma.joyn.enabled", enabled);
    }

    public final synchronized boolean isSdkEnabled() {
        this.refreshDefaultPrefs();
        return this.defaultPrefs.getBoolean("sdkEnabled", true);
    }

    public final void setConnectionNotificationEnabled(boolean enabled) {
        putBooleanPreference("connectionNotificationEnabled", enabled);
    }

    public final synchronized boolean isConnectionNotificationEnabled() {
        this.refreshDefaultPrefs();
        return this.defaultPrefs.getBoolean("connectionNotificationEnabled", false);
    }

    public final void setAnalyticsEnabled(boolean enabled) {
        putBooleanPreference("analyticsEnabled", enabled);
    }

    public final synchronized boolean isAnalyticsEnabled() {
        this.refreshDefaultPrefs();
        return this.defaultPrefs.getBoolean("analyticsEnabled", false);
    }

    public final void setNameFormatFirstNameFirst() {
        // Stored as the enum ordinal in string form, e.g. "0" if FIRST_NAME_FIRST is the first
        // constant, so reordering NameFormatPreference changes what stored values mean.
        putStringPreference("engineContactNameFormat", Integer.toString(NameFormatPreference.FIRST_NAME_FIRST.ordinal()));
    }

    public final void setNameFormatLastNameFirst() {
        putStringPreference("engineContactNameFormat", Integer.toString(NameFormatPreference.LAST_NAME_FIRST.ordinal()));
    }

    public final synchronized boolean isLastNameFirst() {
        this.refreshDefaultPrefs();
        String lastNameFirst = JibeApplication.getInstance().getString(R.string.st_lastNameFirst);
        // Falls back to the st_lastNameFirst string resource when unset; Integer.valueOf throws
        // NumberFormatException on non-numeric text, and an index outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        final int nameFormatIndex = Integer.valueOf(this.defaultPrefs.getString("engineContactNameFormat", lastNameFirst));
        return NameFormatPreference.values()[nameFormatIndex] == NameFormatPreference.LAST_NAME_FIRST;
    }

    public final synchronized void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Registers on the default store only; changes to the separate store are not reported to
        // this listener.
        this.defaultPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public final synchronized void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.defaultPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private synchronized void putStringPreference(String preferenceName, String value) {
        SharedPreferences.Editor editor = this.defaultPrefs.edit();
        copyAllTo(editor);

        editor.putString(preferenceName, value);
        // commit() writes synchronously and blocks the caller until the write finishes.
        editor.commit();
    }

    private synchronized void putBooleanPreference(String preferenceName, boolean value) {
        SharedPreferences.Editor editor = this.defaultPrefs.edit();
        copyAllTo(editor);

        editor.putBoolean(preferenceName, value);
        editor.commit();
    }

    private synchronized void putJoynBoolean(String preferenceName, boolean value) {
        // Unlike the default-store writers, this sets the single key without copying or clearing
        // other entries.
        SharedPreferences.Editor editor = this.joynPrefs.edit();
        editor.putBoolean(preferenceName, value);
        editor.commit();
    }
}
