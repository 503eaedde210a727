/*
 * Chooses which part of a name comes first; reordering the constants changes stored choices.
 */
package st.jibe.sdk.client.contacts;

/**
 * How contact names are shown; preferences store the ordinal.
 */
public enum NameFormatPreference {
    FIRST_NAME_FIRST,
    LAST_NAME_FIRST
}
