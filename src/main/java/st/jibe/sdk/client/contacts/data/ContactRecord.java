/*
 * A plain mutable holder; callers read and write its public fields directly, with no checks.
 */
package st.jibe.sdk.client.contacts.data;

/**
 * A contact number's row of the engine's contacts database: its RCS state (2 RCS available, 1
 * not available, anything else unknown) and the capabilities that last held.
 */
public class ContactRecord {

    public int state;
    public boolean httpFileTransferSupported;
    public long lastActivityTimestamp;
}
