/*
 * One callback for MMS work; PduLoader passes a PduLoadResult as the result, and a caught
 * RuntimeException or null as the error.
 */
package st.jibe.sca.mms.util;

/**
 * Told when an MMS task ends: with its result, or with the error that stopped it.
 */
public interface MmsCallback {
    void onComplete(Object result, Throwable error);
}
