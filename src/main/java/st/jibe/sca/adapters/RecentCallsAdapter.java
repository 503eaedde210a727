/*
 * Shows recent calls grouped into CallDayGroup items that an AsyncTask loads off the UI thread.
 * The constructor starts a first load; reload starts another only after the previous one finished,
 * optionally keeping the current items. Each load refreshes the joyn contact ids, passes the
 * current groups and newestCallId to RecentCallLoader.groupCalls, and replaces the list on the UI
 * thread. The stored list is read in reverse, so position 0 is its last element, and getView binds
 * each row from a cached ViewHolder, adding a section caption when the label differs from the row
 * above.
 */
package st.jibe.sca.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import st.jibe.sca.R;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.recentcall.CallDayGroup;
import st.jibe.sca.recentcall.RecentCall;
import st.jibe.sca.recentcall.RecentCallLoader;
import st.jibe.sca.recentcall.RecentCallReader;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.RelativeTimeFormatter;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.contacts.ContactsManager2;

/**
 * Adapter for recent calls.
 */
public class RecentCallsAdapter extends BaseAdapter {
    protected static final String TAG = RecentCallsAdapter.class.getCanonicalName();
    private Context context;
    private List<CallDayGroup> calls;
    private LayoutInflater inflater;
    /**
     * Joyn contact ids from ContactsManager2, replaced at the start of each background load and
     * read when rows are bound.
     */
    private Set<Long> contactIds = new HashSet<Long>();
    private ContactsManager2 contactsManager;
    private RelativeTimeFormatter formatter;
    /**
     * Passed into every groupCalls call.
     */
    private RecentCallReader aggregator = new RecentCallReader();
    private LoadTask loadTask;
    /**
     * Holds the date of the latest call in the group shown first, or -1 when nothing is loaded or
     * a non-keeping load has reset it.
     */
    private long newestCallId = -1;
    private android.view.View.OnClickListener itemClickListener;
    private android.view.View.OnClickListener callButtonListener;

    public RecentCallsAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contactsManager = ContactsManager2.getInstance(this.context);
        calls = new ArrayList<CallDayGroup>();
        formatter = new RelativeTimeFormatter(this.context, true, true);

        // The first load starts at once and does not keep items.
        loadTask = new LoadTask(false);
        loadTask.execute();
    }

    /**
     * Loads ids of joyn contacts.
     */
    private void loadContactIds() {
        contactIds = contactsManager.getJoynContactIds();
    }

    public final void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public final void setCallButtonListener(View.OnClickListener callButtonListener) {
        this.callButtonListener = callButtonListener;
    }

    @Override
    public int getCount() {
        return calls.size();
    }

    @Override
    public Object getItem(int position) {
        return getGroupAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get data item
        CallDayGroup group = (CallDayGroup)getItem(position);

        // Create or reuse view
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_recent_call, parent, false);
            // Listeners are attached only when a row is inflated, so setItemClickListener must be
            // called before rows are created for them to get it.
            convertView.setOnClickListener(itemClickListener);
            convertView.setLongClickable(true);
        }

        // The keyed tag holds the latest RecentCall for click handling; it is separate from the
        // plain tag that getViewHolder uses for the ViewHolder.
        convertView.setTag(R.id.recent_call_item_call, group.getLatest());

        // Update view state
        bindCall(group, convertView, position);

        return convertView;
    }

    /**
     * Reloads list of recent calls. Performs asynchronously.
     * 
     * @param keepExisting Keep the items already loaded
     */
    public final void reload(boolean keepExisting) {
        // A reload requested while a load is pending or running is ignored, not queued.
        if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new LoadTask(keepExisting);
            loadTask.execute();
        }
    }

    private final class LoadTask extends AsyncTask<Void, Void, List<CallDayGroup>> {
        private boolean keepExisting = false;

        public LoadTask(boolean keepExisting) {
            this.keepExisting = keepExisting;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work; a full reload clears the groups
            // and newestCallId so grouping starts from nothing.
            if (!keepExisting) {
                newestCallId = -1;
                calls.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        protected List<CallDayGroup> doInBackground(Void... args) {
            return loadCalls();
        }

        /**
         * Loads and groups recent calls.
         */
        private List<CallDayGroup> loadCalls() {
            // The joyn ids are refreshed first, so rows bound after publishing use the new set.
            loadContactIds();

            // Load and consolidate items
            List<CallDayGroup> newCalls = RecentCallLoader.groupCalls(context, aggregator, calls, newestCallId);

            try {
                JSONObject metadata = new JSONObject();
                // The group count is recorded as a string value.
                metadata.put("aggregated_calls_count_all", "" + newCalls.size());
                Analytics.setMetadata(metadata);
            } catch (JSONException e) {
                Analytics.logException(e);
            }

            return newCalls;
        }

        @Override
        protected void onPostExecute(List<CallDayGroup> newCalls) {
            publishCalls(newCalls);
        }

        private void publishCalls(List<CallDayGroup> newCalls) {
            // Replaces the list on the UI thread, then recomputes newestCallId from it before
            // notifying.
            calls = newCalls;
            updateNewestCallId();

            notifyDataSetChanged();
        }
    }

    /**
     * @param group
     *            Call item
     * @param view
     *            View to use
     * @param position
     *            View position
     */
    private void bindCall(CallDayGroup group, View view, int position) {
        // Binds from the group's latest call only; the group count drives the counter text.
        RecentCall call = group.getLatest();

        String userId = null;
        String details = null;
        String note = call.getName();
        userId = call.getUserId();

        ContactInfo contact = null;
        if (call.isRegular()) {
            contact = ContactInfo.of(userId, call.getName());
        } else {
            contact = ContactInfo.of(userId);
        }

        long contactId = contact.getContactId();
        details = contact.getDisplayName();

        // Hidden calls show the unknown-number text and withheld ones the withheld text, both with
        // the unsaved note. Otherwise an empty display name falls back to the call's name with the
        // unsaved note, and a resolved name keeps the call's name as the note.
        if (call.isHidden()) {
            details = context.getString(R.string.number_unknown);
            note = context.getString(R.string.number_unsaved);
        } else if (call.isUnknown()) {
            details = context.getString(R.string.number_withheld);
            note = context.getString(R.string.number_unsaved);
        } else if (TextUtils.isEmpty(details)) {
            details = call.getName();
            note = context.getString(R.string.number_unsaved);
        }

        ViewHolder holder = getViewHolder(view);

        holder.name.setText(details);

        holder.number.setText(note);

        holder.typeIcon.setImageResource(call.getType().getIconResId());
        holder.typeIcon.setContentDescription(context.getString(call.getType().getLabelResId()));

        // A group of 3 shows "(3)"; a single call shows no counter.
        if (group.getCount() > 1) {
            holder.counter.setText("(" + group.getCount() + ")");
        } else {
            holder.counter.setText("");
        }

        // Joyn status is looked up by the resolved contact id in the ids loaded with the calls.
        boolean isJoynUser = contactIds.contains(contactId);
        if (isJoynUser) {
            holder.joynLogo.setVisibility(View.VISIBLE);
            holder.availability.setVisibility(View.GONE);
        } else {
            holder.joynLogo.setVisibility(View.GONE);
            holder.availability.setVisibility(View.GONE);
        }

        // Load photo using call log key.
        ContactPhotoLoader.getInstance().loadWithKey(context, contact, isJoynUser, holder.avatar, "calls");

        holder.date.setText(AppUtils.formatTime(call.getDate()));

        // Configure call button
        holder.callButton.setImageResource(call.getMediaType().getIconResId());
        holder.callButton.setContentDescription(context.getString(call.getMediaType().getLabelResId()));
        holder.callButton.setTag(R.id.recent_call_item_call, call);
        holder.callButton.setOnClickListener(callButtonListener);

        // Call button is enabled only for regular calls
        boolean isRegularUser = call.isRegular();
        holder.callButton.setEnabled(isRegularUser);

        // Display section caption
        bindSectionHeader(position, holder.sectionDivider);
    }

    /**
     * Initializes view holder.
     * 
     * @param view
     *            View to use
     * @return Holder associated with the view
     */
    private ViewHolder getViewHolder(View view) {
        // Get holder object
        ViewHolder holder = (ViewHolder)view.getTag();
        // On the first bind of a view there is no plain tag, so the children are looked up once
        // and stored.
        if (holder == null) {
            holder = new ViewHolder();
            holder.avatar = (ImageView)view.findViewById(R.id.thumbnail);
            holder.joynLogo = (ImageView)view.findViewById(R.id.joyn_logo);
            holder.availability = (ImageView)view.findViewById(R.id.availability);
            holder.name = (TextView)view.findViewById(R.id.name);
            holder.number = (TextView)view.findViewById(R.id.number);
            holder.typeIcon = (ImageView)view.findViewById(R.id.type);
            holder.date = (TextView)view.findViewById(R.id.date);
            holder.callButton = (ImageButton)view.findViewById(R.id.call_button);
            holder.sectionDivider = (TextView)view.findViewById(R.id.list_section_divider);
            holder.counter = (TextView)view.findViewById(R.id.counter);

            view.setTag(holder);
        }
        return holder;
    }

    /**
     * getGroupAt(0) is the last stored element, so its latest call date becomes the starting point
     * of the next load.
     */
    private void updateNewestCallId() {
        if (isEmpty()) {
            newestCallId = -1;
        } else {
            newestCallId = getGroupAt(0).getLatest().getDate();
        }
    }

    /**
     * The caption is shown at position 0 and otherwise only when this row's resolved label differs
     * from the row above.
     */
    private void bindSectionHeader(int position, TextView view) {
        CallDayGroup call = (CallDayGroup)getItem(position);

        String label = call.getLatest().resolveName(formatter);

        if (position > 0) {
            CallDayGroup prevCall = (CallDayGroup)getItem(position - 1);
            String prevLabel = prevCall.getLatest().resolveName(formatter);
            if (TextUtils.equals(label, prevLabel)) {
                view.setVisibility(View.GONE);
                return;
            }
        }
        view.setText(label);
        view.setVisibility(View.VISIBLE);
    }

    private final class ViewHolder {
        ImageView avatar;
        ImageView joynLogo;
        TextView name;
        TextView number;
        ImageView typeIcon;
        ImageView availability;
        TextView date;
        ImageButton callButton;
        TextView sectionDivider;
        TextView counter;
    }

    private CallDayGroup getGroupAt(int position) {
        // Reverses the order: with 5 groups, position 0 reads index 4 and position 4 reads index
        // 0.
        return calls.get(calls.size() - position - 1);
    }
}
