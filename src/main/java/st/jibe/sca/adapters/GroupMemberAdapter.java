/*
 * Supplies list rows for a group's members. The constructor sorts the given list in place with
 * ContactNameComparator, gets the inflater and takes a snapshot of the blocked addresses. getView
 * then binds each row's name, blocked marker and thumbnail from that shared state. A changed
 * blocked set only shows after refreshBlockedIds is called again, and setMembers does not re-sort.
 */
package st.jibe.sca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.util.chat.ContactNameComparator;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sdk.client.group.UserInfo;

/**
 * Group member adapter.
 */
public final class GroupMemberAdapter extends BaseAdapter {

    /**
     * Kept in each row's tag so that recycled rows skip the findViewById lookups.
     */
    static final class MemberViewHolder {
        TextView nameView;
        ImageView thumbnailView;
        View blockedImage;
    }

    private LayoutInflater inflater;

    private List<UserInfo> members = Collections.emptyList();
    private Set<String> blockedIds = Collections.emptySet();

    private Context context;

    private boolean showPhotos;

    public GroupMemberAdapter(Context context, List<UserInfo> members, boolean showPhotos) {
        this.context = context;
        this.members = members;

        // The sort happens in place, so the caller's list is reordered too, and an unmodifiable
        // list throws here.
        Collections.sort(this.members, new ContactNameComparator());

        this.inflater = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Only a snapshot is taken here, so later blocking changes stay invisible until this
        // method runs again.
        refreshBlockedIds();
        this.showPhotos = showPhotos;
    }

    public final void refreshBlockedIds() {
        this.blockedIds = BlockedContactsManager.getInstance().getBlockedAddresses();
    }

    public final void setMembers(List<UserInfo> members) {
        this.members = members;
    }

    public final List<UserInfo> getMembers() {
        return members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are plain positions, so they change whenever the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        UserInfo member = (UserInfo) getItem(position);
        MemberViewHolder holder = null;
        // A null view means there is no row to recycle, so a new one is inflated. Otherwise the
        // holder is read back from the tag.
        if (view == null) {
            holder = new MemberViewHolder();

            view = inflater.inflate(R.layout.list_item_group_member, parent, false);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
            holder.blockedImage = view.findViewById(R.id.blocked_image);

            view.setTag(holder);
        } else {
            holder = (MemberViewHolder) view.getTag();
        }

        // A null member leaves a recycled row showing whatever it last displayed.
        if (member != null) {
            String newUserId = member.getUserId();
            ContactInfo newContact = ContactInfo.forUserId(newUserId);
            holder.nameView.setText(newContact.getDisplayName());

            // The user ID is looked up in the blocked set. Both branches set the visibility, so a
            // recycled row never keeps a stale marker.
            if (blockedIds.contains(newUserId)) {
                holder.blockedImage.setVisibility(View.VISIBLE);
            } else {
                holder.blockedImage.setVisibility(View.GONE);
            }

            view.setId(position);

            // This runs on every bind, including recycled rows, and passes on the adapter-wide
            // showPhotos flag.
            ContactPhotoLoader.getInstance().loadWithKey(context, newContact, showPhotos,
                    holder.thumbnailView, "contacts");
        }

        return view;
    }
}
