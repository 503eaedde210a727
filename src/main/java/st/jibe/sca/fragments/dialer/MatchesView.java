package st.jibe.sca.fragments.dialer;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.util.contact.ContactArrayAdapter;

/**
 * A View showing either an 'add to contacts' button or the best match to the user's query and the count of
 * matches. User can click on this View to easily get a list of matches.
 */
public final class MatchesView {

	private final int highlightColor;

	private TextView counterText;

	/**
	 * View showing an 'add to contact' button when no match is found 
	 */
	private View addContactsView;

	/**
	 * View showing best match 
	 */
	private View matchView;

	/**
	 * View showing a counter of matches 
	 */
	private View counterView;

	/**
	 * Current found matches.
	 */
	private List<MatchResult> matches;

	/**
	 * Shows matches View
	 */
	private void showMatches() {		
		matchView.setVisibility(View.VISIBLE);
		addContactsView.setVisibility(View.GONE);
	}

	/**
	 * Shows no matches View
	 */
	private void showNoMatches() {
		addContactsView.setVisibility(View.VISIBLE);			
		matchView.setVisibility(View.GONE);
	}

	/**
	 * Constructor
	 *
	 * @param context The context used to read the highlight color
	 * @param parent The View containing the matches and 'add to contacts' Views
	 * @param listener Listener for clicks on the best match
	 * @param addClickListener Listener for clicks on the 'add to contacts' View
	 * @param matchesListener Listener for clicks on the matches counter
	 */
	public MatchesView(final Context context, final ViewGroup parent, final View.OnClickListener listener,
			final View.OnClickListener addClickListener, final View.OnClickListener matchesListener) {
		highlightColor = context.getResources().getColor(R.color.matched_text_highlight);
		addContactsView = parent.findViewById(R.id.add_to_contacts);
		addContactsView.setOnClickListener(addClickListener);
		matchView = parent.findViewById(R.id.match);
		matchView.setOnClickListener(listener);

		counterView = matchView.findViewById(R.id.counter);
		counterView.setOnClickListener(matchesListener);
		counterText = (TextView) counterView.findViewById(R.id.counter_text);
	}

	public void clear() {
		// Does nothing until setMatches has been called once. This empties the list it was given,
		// which is the same list the counter view holds.
		if (matches != null) {
			matches.clear();
			refreshView();
		}
	}

	public int getHighlightColor() {
		return highlightColor;
	}

	/**
	 * Sets the results to be displayed.
	 * @throws IllegalArgumentException
	 *             If matches is null.
	 */
	public void setMatches(List<MatchResult> matches) {
		if (matches == null) {
			throw new IllegalArgumentException();
		}
		// The list is kept by reference, not copied; clear() later empties this same list.
		this.matches = matches;	
		refreshView();
	}

	/**
	 * Displays the best match and the match count, or the 'add to contacts' View when there is no match
	 */
	private void refreshView() {
		// An empty list shows the 'add to contacts' view in place of a match.
		if (matches.isEmpty()) {
			showNoMatches();
		} else {
			// display the first match
			MatchResult bestMatch = matches.get(0);
			bindMatch(matchView, bestMatch);
			// counter view with the list and the total number of matches
			counterView.setTag(matches);
			counterText.setText(Integer.toString(matches.size()));
			showMatches();
		}
	}

	/**
	 * Binds the match object from the matches View
	 * @param view The root View
	 * @param match The match to be bound.
	 */
	private void bindMatch(View view, MatchResult match) {
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		ContactPhotoLoader.getInstance().loadById(view.getContext(), match.contact.contactId, match.contact.displayName,
				match.withPhoto, icon);
		TextView nameView = (TextView) view.findViewById(android.R.id.title);
		TextView numberView = (TextView) view.findViewById(R.id.label);
		MatchesView.highlightName(nameView, match, highlightColor);
		MatchesView.highlightNumber(numberView, match, highlightColor);
		// The tag is the MatchResult that the fragment's result click listener reads.
		view.setEnabled(true);
		view.setTag(match);
	}

	/**
	 * Highlights the letter/phone combination in the displayed name
	 *  @param nameView The View that displays the name to highlight 
	 * 
	 * @param match phone number and matching offsets data for the contact
	 * @param highlightColor color used to highlight the combination 
	 */
	private static void highlightName(TextView nameView, MatchResult match, int highlightColor) {
		if (!TextUtils.isEmpty(match.contact.displayName)) {
			SpannableString sb = new SpannableString(match.contact.displayName);

			// get the matching offsets within the name for the search string
			ArrayList<MatchSpan> nameOffsets = match.nameSpans;

			// iterate through matching offsets and set the highlighting
			if (nameOffsets != null) {
				for (MatchSpan offsetPair : nameOffsets) {
					int spanStart = offsetPair.start;
					int spanEnd = offsetPair.end;
					// Empty or reversed spans are skipped.
					if (spanStart < spanEnd && spanStart < sb.length()) {
						// A span past the end of the name is cut back to the name's length, and
						// the stored span is updated too, so later binds see the clamped value.
						if (spanEnd > sb.length()) {
							spanEnd = sb.length();
							offsetPair.end = spanEnd;
						}

						sb.setSpan(new ForegroundColorSpan(highlightColor), spanStart, spanEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			// With an empty name the view keeps its previous text, which can be stale when the
			// view is recycled.
			nameView.setText(sb);
		}
	}

	/**
	 * Highlights the letter/phone combination in the displayed number
	 * 
	 * @param view The View that displays the number to highlight
	 * @param match phone number and matching offsets data for the contact
	 * @param highlightColor color used to highlight the combination 
	 */
	private static void highlightNumber(TextView view, MatchResult match, int highlightColor) {
		if (!TextUtils.isEmpty(match.contact.phoneNumber)) {
			MatchSpan offsets = match.numberSpan;
			SpannableString sb = new SpannableString(match.contact.phoneNumber);
			if (offsets != null) {
				int start = offsets.start;
				int end = offsets.end;
				if (start < end && start < sb.length()) {
					// Same clamping as for names; the shared MatchSpan is changed in place.
					if (end > sb.length()) {
						end = sb.length();
						offsets.end = end;
					}
					sb.setSpan(new ForegroundColorSpan(highlightColor), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			view.setText(sb);
		}
	}

	public static final class MatchAdapter extends ContactArrayAdapter<MatchResult> {

		private int highlightColor;

		public MatchAdapter(Context context, List<MatchResult> matches, int highlightColor) {
			super(context, matches, R.layout.number_match);
			this.highlightColor = highlightColor;
		}

		@Override
		protected void bindView(ContactArrayAdapter<MatchResult>.ViewHolder holder, int position) {
			// Photos load with the application context rather than the adapter's context.
			JibeApplication application = JibeApplication.getInstance();
			MatchResult item = getItem(position);
			//name
			highlightName(holder.nameView, item, highlightColor);
			//number
			highlightNumber(holder.numberView, item, highlightColor);
			//label
			holder.labelView.setText(item.contact.phoneLabel);
			//photo
			ContactPhotoLoader.getInstance().loadById(application, item.contact.contactId, item.contact.displayName, item.withPhoto,
					holder.photoView);
		}
	}

}
