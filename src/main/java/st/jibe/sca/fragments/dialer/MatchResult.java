package st.jibe.sca.fragments.dialer;

import java.util.ArrayList;

import st.jibe.sca.util.contact.ContactRecord;

/**
 * Represents a match result for the smart dial algorithm. A collections of
 * these objects are returned when smart dial is used.
 *
 */
public final class MatchResult  {

    /**
     * The matched contact; the dialer reads its phoneNumber when the match is chosen.
     */
    public final ContactRecord contact;
    /**
     * Highlight ranges within the display name; may be null.
     */
    public final ArrayList<MatchSpan> nameSpans;
	/**
	 * Highlight range within the phone number; may be null.
	 */
	public final MatchSpan numberSpan;
    public final boolean withPhoto;

    public MatchResult(ContactRecord contact, ArrayList<MatchSpan> nameSpans, MatchSpan numberSpan, boolean withPhoto) {
        this.contact = contact;
		this.nameSpans = nameSpans;
		this.numberSpan = numberSpan;
        this.withPhoto = withPhoto;
    }
}
