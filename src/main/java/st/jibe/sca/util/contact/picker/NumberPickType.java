package st.jibe.sca.util.contact.picker;

/**
 * When providing per-number icons in the number picker, the type of icon will appear depend on
 * the type which is associated with the presenter.
 */
public enum NumberPickType
{
    /**
     * DEFAULT is used by the presenter unless setPickType changes it.
     */
    IMS, ONLINE, FEATURE_SUPPORTED, DEFAULT
}
