package st.jibe.sca.activity.viewer;

/**
 * Defines possible type of history.
 */
public enum ChatViewerHistoryType {

    /** One to one conversation. */
    ONE_TO_ONE,

    /** Group conversation.  */
    GROUP,

    /** Fake group conversation for SMS/MMS.  */
    SMS_MMS_GROUP,

    /** Unknown history type.  */
    UNKNOWN
}
