package st.jibe.sdk.client.session;

public enum MediaBandwithScope {
    APPLICATION_SPECIFIC("AS"),
    CONFERENCE_TOTAL("CT");

    public final String getShortName() {
        return mShortName;
    }

    /**
     * Gets the bandwidth scope for a short name.
     *
     * @param s the short name
     * @return the bandwidth scope, or APPLICATION_SPECIFIC if none matches
     */
    public static MediaBandwithScope fromShortName(String s) {
        // An unknown or null short name falls back to APPLICATION_SPECIFIC rather than returning
        // null.
        MediaBandwithScope result = APPLICATION_SPECIFIC;
        for (int i = 0; i < values().length; i++) {
            if (!values()[i].mShortName.equals(s)) {
                continue;
            }

            result = values()[i];
            break;
        }

        return result;
    }

    private MediaBandwithScope(String shortName) {
        mShortName = shortName;
    }

    private final String mShortName;
}
