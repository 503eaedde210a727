/*
 * Loads the preference screen, listens for changes to the wallpaper and mute-all keys, and passes
 * every activity result to a WallpaperHelper. Choosing the gallery value is vetoed and opens the
 * wallpaper picker instead. The list takes the gallery value only when the helper reports through
 * onWallpaperSet that the image was set, so a cancelled pick leaves the old value.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import st.jibe.sca.R;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.util.chat.WallpaperHelper;

/**
 * The user's settings (res/xml/user_settings.xml), kept in the default shared preferences that
 * UserPreferences reads. The chat wallpaper from the gallery is picked and cropped as the default
 * wallpaper of every chat, and stored as chosen once it is set; the default value deletes it.
 * Muting all group chats clears each group's own choice.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        WallpaperHelper.WallpaperListener {

    private WallpaperHelper wallpaperHelper;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_settings);
        wallpaperHelper = new WallpaperHelper();
        wallpaperHelper.setListener(this);
        findPreference("chatWallpaper").setOnPreferenceChangeListener(this);
        findPreference("muteAllGroupChatNotifications").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Any change to the mute-all switch, on or off, clears the per-group mute settings.
        if ("muteAllGroupChatNotifications".equals(preference.getKey())) {
            UserPreferences.clearGroupChatMuteSettings();
        } else if (getString(R.string.settings_chat_wallpaper_gallery_value).equals(newValue)) {
            WallpaperHelper.openWallpaperSettings(this);
            // Returning false keeps the stored value unchanged until the picked image has actually
            // been set.
            return false;
        } else {
            // Every other wallpaper value removes the stored default wallpaper and is saved as
            // chosen.
            WallpaperHelper.deleteDefaultWallpaper();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed on, whatever its request code.
        wallpaperHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    /** The list stores the gallery value itself, so that it shows what is stored. */
    @Override
    @SuppressWarnings("deprecation")
    public void onWallpaperSet() {
        ((ListPreference) findPreference("chatWallpaper")).setValue(getString(R.string.settings_chat_wallpaper_gallery_value));
    }

    @Override
    public void onWallpaperRemoved() {
    }
}
