/*
 * Wraps a SharedPreferences.Editor so that calls chain: each put method stages its value on the
 * wrapped editor and returns this wrapper. commit then writes every staged value at once,
 * synchronously on the calling thread.
 */
package st.jibe.sdk.client.prefs;

import android.content.SharedPreferences;

/**
 * Writes values to a PreferenceStore; nothing is stored until commit.
 */
public class PreferenceEditor {

    private final SharedPreferences.Editor editor;

    public PreferenceEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public PreferenceEditor putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }

    public PreferenceEditor putInt(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    public PreferenceEditor putString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    /**
     * @return true if the values were written
     */
    public boolean commit() {
        // Values staged after a failed commit stay on the same editor, and a later commit writes
        // them together with the earlier ones.
        return editor.commit();
    }
}
