package st.jibe.sca.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.brivavex.rcs.core.utils.Country;

import st.jibe.sca.mms.MobileNetworkOperator;
import st.jibe.sca.util.Analytics;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.PreferenceStore;
import st.jibe.sdk.client.prefs.PreferenceEditor;

/**
 * Provides access to persisted state values.
 */
public class StatePreferences {

    private static final String logTag = StatePreferences.class.getCanonicalName();

    /**
     * Null until init runs; every preference read or write goes through it, so calling any getter
     * or setter before init fails.
     */
    private static PreferenceStore prefStore;

    private final static StringPreference imsiPref = new StringPreference("jibe_state_prefs_imsi");
    /**
     * Stored as the enum name, so renaming a MobileNetworkOperator constant changes what stored
     * values map back to.
     */
    private final static StringPreference mobileNetworkOperatorPref = new StringPreference("jibe_state_prefs_mobileNetworkOperator", MobileNetworkOperator.UNKNOWN.name());
    private final static StringPreference defaultSmsAppNamePref = new StringPreference("jibe_state_prefs_defaultSmsAppName");
    private final static StringPreference myUserIdPref = new StringPreference("jibe_state_prefs_myUserId");
    /**
     * Stored as the enum ordinal, so reordering or inserting Country constants silently maps
     * stored values to a different country.
     */
    private final static IntegerPreference myCountryPref = new IntegerPreference("jibe_state_prefs_myCountry", Country.UNITED_STATES.ordinal());
    private final static BooleanPreference signedUpPref = new BooleanPreference("jibe_state_prefs_signedUp", Boolean.FALSE);

    /**
     * Initializes the state preferences.
     * @param context the application context
     */
    public static synchronized void init(Context context) {
        // A second init keeps the first store and only logs a warning, so the context given later
        // is ignored.
        if (prefStore == null) {
            prefStore = new PreferenceStore(context, "jibe_state_prefs");
        } else {
            Log.w(logTag, "Attemp to init preferences twice");
        }
    }

    /**
     * Gets the draft text for the chat identified by the given Id.
     * @param chatParticipant the chat participant
     * @return the draft text
     */
    public synchronized static String getChatDraft(String chatParticipant) {
        return chatDraftPref(chatParticipant).get();
    }

    /**
     * Sets the draft text for the chat identified by the given Id.
     * @param chatParticipant the chat participant
     * @param draft the text draft 
     */
    public synchronized static void setChatDraft(String chatParticipant, String draft) {
        chatDraftPref(chatParticipant).set(draft);
    }

    /**
     * Gets the draft previews for the chat identified by the given Id.
     * @param chatParticipant the chat participant
     * @return a bundle containing the previews
     */
    public synchronized static Bundle getChatPreviewsDraft(String chatParticipant) {
        // An empty or missing value yields a null bundle rather than an empty one.
        String json = chatPreviewsDraftPref(chatParticipant).get();

        Bundle bundle = null;
        if (!TextUtils.isEmpty(json)) {
            Parcel parcel = Parcel.obtain();
            try {
                // Reverses setChatPreviewsDraft: Base64 text back to the raw Parcel bytes, despite
                // the variable name.
                byte[] bytes = Base64.decode(json, Base64.DEFAULT);
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end of the data, so it must be rewound
                // before readBundle.
                parcel.setDataPosition(0);
                // The class loader lets readBundle rebuild custom Parcelable classes stored in the
                // previews.
                bundle = parcel.readBundle(JibeApplication.getInstance().getClassLoader());
            } finally {
                // Recycled in finally so the pooled Parcel returns even when decoding throws.
                parcel.recycle();
            }
        }
        return bundle;
    }

    /**
     * Sets the draft previews for the chat identified by the given Id.
     * @param chatParticipant the chat participant
     * @param previews a bundle containing the previews
     */
    public synchronized static void setChatPreviewsDraft(String chatParticipant, Bundle previews) {
        // A null bundle stores null, which clears the draft so the getter returns null.
        String json = null;
        if (previews != null) {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeBundle(previews);
                // Marshalled Parcel bytes are only readable by a compatible platform build, so
                // these drafts are meant to live on this device only.
                byte[] bytes = parcel.marshall();
                json = Base64.encodeToString(bytes, Base64.DEFAULT);
            } finally {
                parcel.recycle();
            }
        }
        chatPreviewsDraftPref(chatParticipant).set(json);
    }

    private static StringPreference chatDraftPref(String chatParticipant) {
        // One key per participant, built on each call; the spelling "chatDraf" is part of the
        // stored key and changing it orphans saved drafts.
        String id = "jibe_state_prefs_chatDraf_" + chatParticipant;
        return new StringPreference(id, "");
    }

    private static StringPreference chatPreviewsDraftPref(String chatParticipant) {
        String id = "jibe_state_prefs_chatPreviewsDraft_" + chatParticipant;
        return new StringPreference(id, "");
    }

    /**
     * Gets the cached IMSI value.
     * @return the IMSI
     */
    public static synchronized String getImsi() {
        return imsiPref.get();
    }

    /**
     * Sets the cached IMSI value.
     * @param imsi the IMSI
     */
    public static synchronized void setImsi(String imsi) {
        imsiPref.set(imsi);
    }

    /**
     * Gets the stored mobile network operator.
     * @return the MNO
     */
    public synchronized static MobileNetworkOperator getMobileNetworkOperator() {
        return MobileNetworkOperator.fromName(mobileNetworkOperatorPref.get());
    }

    /**
     * Sets the stored mobile network operator.
     * @param mno the MNO
     */
    public synchronized static void setMobileNetworkOperator(MobileNetworkOperator mno) {
        mobileNetworkOperatorPref.set(mno.name());
    }

    /**
     * Returns if the user has already signed up
     * @return signed up
     */
    public static synchronized boolean isSignedUp() {
        return signedUpPref.get();
    }

    /**
     * Sets the sign up property to track if the user has already signup 
     * @param signedUp indicates if the user has already signup 
     */
    public static synchronized void setSignedUp(boolean signedUp) {
        signedUpPref.set(signedUp);
    }

    /**
     * Gets the cached value of the current user.
     * @return the user's id, or null if not yet existent
     */
    public static synchronized String getMyUserId() {
        // The cached value wins; the profile service is only asked while nothing non-empty has
        // been cached.
        String myId = myUserIdPref.get();
        if (TextUtils.isEmpty(myId)) {
            // current value not found in cached prefs, use RcsProfileService to retrieve it
            myId = fetchMyMsisdn();
            if (!TextUtils.isEmpty(myId)) {
                // found a value, cache it
                setMyUserId(myId);
            }
        }
        return myId;
    }

    /**
     * Returns null when the service call throws, so callers must handle a missing id.
     */
    private static String fetchMyMsisdn() {
        String msisdn = null;
        try {
            msisdn = AppServices.getInstance().getRcsProfileService().getMSISDN();
        } catch (JibeServiceException e) {
            Log.e(logTag, "Error getting my user id from RcsProfileService", e);
        }
        return msisdn;
    }

    /**
     * Sets the cached value of the current user.
     * @param myId the user's id
     */
    public static synchronized void setMyUserId(String myId) {
        myUserIdPref.set(myId);
        // Every id set is also recorded as an analytics breadcrumb.
        Analytics.leaveBreadcrumb(myId);
    }

    public static synchronized Country getMyCountry() {
        // Reverses setMyCountry's ordinal storage; the default ordinal is that of UNITED_STATES.
        return Country.fromOrdinal(myCountryPref.get());
    }

    public static synchronized void setMyCountry(Country country) {
        myCountryPref.set(country.ordinal());
    }
    
    /**
     * Gets the stored package name of the default SMS app.
     * @return the default SMS app name
     */
    public synchronized static String getDefaultSmsAppName() {
        return defaultSmsAppNamePref.get();
    }

    /**
     * Sets the package name of the new default SMS app.
     * @param appName the new default SMS app
     */
    public synchronized static void setDefaultSmsAppName(String appName) {
        defaultSmsAppNamePref.set(appName);
    }

    // private inner classes to define preferences
    
    private static final class BooleanPreference extends Preference2<Boolean> {
        
        public BooleanPreference(String key, Boolean defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public final Boolean getValue() {
            return readBoolean();
        }

        @Override
        protected final void putValue(PreferenceEditor editor, Boolean value) {
            writeBoolean(editor, value);
        }

        private void writeBoolean(PreferenceEditor editor, Boolean value) {
            editor.putBoolean(key, value);
        }

        private Boolean readBoolean() {
            // Unboxes defaultValue, so a BooleanPreference built with a null default throws here.
            boolean value = prefStore.getBoolean(key, defaultValue);
            return value;
        }
    }

    private static final class IntegerPreference extends Preference2<Integer> {
        
        public IntegerPreference(String key, Integer defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public final Integer getValue() {
            return readInteger();
        }

        @Override
        protected final void putValue(PreferenceEditor editor, Integer value) {
            writeInteger(editor, value);
        }

        private void writeInteger(PreferenceEditor editor, Integer value) {
            editor.putInt(key, value);
        }

        private Integer readInteger() {
            // Unboxes defaultValue, so a null default throws here.
            return prefStore.getInt(key, defaultValue);
        }
    }

    private static final class StringPreference extends Preference2<String> {
        
        public StringPreference(String key) { 
            this(key, null); 
        }

        public StringPreference(String key, String defaultValue) { 
            super(key, defaultValue); 
        }

        @Override
        public final String getValue() {
            return readString();
        }

        @Override
        protected final void putValue(PreferenceEditor editor, String value) {
            writeString(editor, value);
        }

        private void writeString(PreferenceEditor editor, String value) {
            editor.putString(key, value);
        }

        private String readString() {
            return prefStore.getString(key, defaultValue);
        }
    }

    /**
     * Base for typed preferences: subclasses supply the typed read and the editor write, and set
     * always commits right after.
     */
    private static abstract class Preference2<T> {

        protected String key;
        protected T defaultValue;

        public Preference2(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        protected abstract T getValue();
        protected abstract void putValue(PreferenceEditor editor, T value);

        public final T get() {
            return getValue();
        }

        public final void set(T value) {
            PreferenceEditor editor = prefStore.edit();
            putValue(editor, value);
            // Commits on every set, so each setter persists one value on its own.
            editor.commit();
        }
    }
}
