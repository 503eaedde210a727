/*
 * Binds rows of a chat history list from a cursor that must carry user_id, timestamp and
 * history_item_state columns. newView inflates a row, looks up its child views and the three
 * column indexes once, and stores them in a ViewHolder tag. bindView reads that holder back,
 * resolves the user id to a ContactInfo, formats the timestamp as a relative date plus a time,
 * maps the state to an icon and status text, and starts a photo load into the thumbnail. The
 * adapter starts with no cursor; one is supplied later through the CursorAdapter base class.
 */
package st.jibe.sca.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import st.jibe.sca.R;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.util.RelativeTimeFormatter;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;

/**
 * Adapter to create Chat History Listview items.
 */
public final class ChatHistoryAdapter extends CursorAdapter {
    // Context
    private Context mContext;

    /**
     * Formats the timestamp into the relative date label; created once in the constructor with the
     * flags true and false.
     */
    private RelativeTimeFormatter dateFormatter;
    
    /**
     * Taken from the constructor context and used by newView for every new row.
     */
    private LayoutInflater inflater;

    private static final String TAG = ChatHistoryAdapter.class.getCanonicalName();

    /**
     * Holds indexes of cursor columns used in adapter views.
     */
    private static final class ViewHolder {

        // Contact thumbnail
        ImageView thumbnail;

        // Contact name
        TextView name;

        // Contact phone number
        TextView phoneNumber;

        // Message sent date
        TextView date;

        // Message sent time
        TextView time;

        // Icon indicating message delivery status
        ImageView statusIcon;

        // Message delivery status
        TextView statusMessage;

        // Cursor column index of "user_id"
        int userIdIndex;
        
        // Cursor column index of "timestamp"
        int timestampIndex;
        
        // Cursor column index of "history_item_state"
        int stateIndex;
    }

    /**
     * Constructor.
     * 
     * @param context Context
     */
    public ChatHistoryAdapter(Context context) {
        // A null cursor and false mean the adapter starts with no data and no automatic requery
        // until a cursor is supplied through the base class.
        super(context, null, false);
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        dateFormatter = new RelativeTimeFormatter(mContext, true, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is attached by newView, so every bound view must come from newView; the
        // cached column indexes live here rather than being looked up on each bind.
        ViewHolder holder = (ViewHolder)view.getTag();
        
        // Obtaining data
        String userId = cursor.getString(holder.userIdIndex);
        long timestamp = cursor.getLong(holder.timestampIndex);
        // The state value selects the icon and text below: 0 pending, 1 failed, 2 sent, 3
        // delivered, 4 read (delivered icon with the read text).
        int messageState = cursor.getInt(holder.stateIndex);

        ContactInfo contact = ContactInfo.of(userId);

        // Bind item data
        String date = dateFormatter.format(timestamp);
        String time = AppUtils.formatTime(timestamp);

        // Zero means no resource; it stays zero for unrecognised states so the checks below hide
        // both views.
        int indicatorIcon = 0;
        int statusMessageId = 0;
        switch (messageState) {
            case 0:
                indicatorIcon = R.drawable.ic_message_indicator_outbox;
                statusMessageId = R.string.pending_status;
                break;

            case 1:
                indicatorIcon = R.drawable.ic_message_indicator_error;
                statusMessageId = R.string.sending_failed_status;
                break;

            case 2:
                indicatorIcon = R.drawable.ic_message_indicator_sent;
                statusMessageId = R.string.sent_status;
                break;

            case 3:
                indicatorIcon = R.drawable.ic_message_indicator_delivered;
                statusMessageId = R.string.delivered_status;
                break;

            case 4:
                indicatorIcon = R.drawable.ic_message_indicator_delivered;
                statusMessageId = R.string.read_status;
                break;

            // Any other value, for example 7, is logged and leaves both ids at 0, so the icon
            // becomes GONE and the status text INVISIBLE.
            default:
                Log.e(TAG, "Unsupported delivery state " + messageState);
                break;
        }

        holder.name.setText(contact.getDisplayName());
        holder.phoneNumber.setText(contact.getPhoneNumber());
        holder.date.setText(date);
        holder.time.setText(time);
        if (indicatorIcon != 0) {
            holder.statusIcon.setImageResource(indicatorIcon);
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }
        if (statusMessageId != 0) {
            holder.statusMessage.setText(statusMessageId);
            holder.statusMessage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the text's space in the layout, whereas the icon collapses with
            // GONE.
            holder.statusMessage.setVisibility(View.INVISIBLE);
        }

        // Bind contact photo.
        ContactPhotoLoader.getInstance().loadWithKey(mContext, contact, true, holder.thumbnail);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.list_item_member_details, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
        holder.name = (TextView)itemView.findViewById(R.id.name);
        holder.phoneNumber = (TextView)itemView.findViewById(R.id.phone_number);
        holder.date = (TextView)itemView.findViewById(R.id.date);
        holder.time = (TextView)itemView.findViewById(R.id.time);
        holder.statusIcon = (ImageView)itemView.findViewById(R.id.status_icon);
        holder.statusMessage = (TextView)itemView.findViewById(R.id.status_message);
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor passed here must have all three. The indexes are reused for every later bind of
        // this view, which relies on later cursors keeping the same column order.
        holder.userIdIndex = cursor.getColumnIndexOrThrow("user_id");
        holder.timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
        holder.stateIndex = cursor.getColumnIndexOrThrow("history_item_state");
        
        itemView.setTag(holder);

        return itemView;
    }
}
