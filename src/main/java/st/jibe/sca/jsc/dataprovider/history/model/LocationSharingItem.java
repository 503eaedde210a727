/*
 * Models one shared location in the history. It is built either from a history cursor row or from
 * a LocationInformation plus ids, and it is written back through toContentValues with the
 * coordinates kept as decimal strings. Group membership depends on the group session id, which
 * also replaces the session id reported to callers. toLocationInformation and getSlideData turn
 * the stored fields back into SDK and viewer objects.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import st.jibe.sca.R;
import st.jibe.sca.activity.viewer.ViewerLocationSlideData;
import st.jibe.sca.activity.viewer.ViewerSlideData;
import st.jibe.sca.util.AvatarUtils;
import st.jibe.sca.util.chat.MessageSender;
import st.jibe.sdk.client.locationsharing.LocationInformation;

/**
 * History item for one location share, stored as a row whose text columns hold the location and
 * its coordinates and whose number4 column holds the group session id.
 */
public final class LocationSharingItem extends ReportableItem implements CommunicationItem.IdProvider {
    private double latitude;
    private double longitude;
    private double radius;
    /**
     * Zero means no group; any positive value makes isGroupChatItem true and switches
     * getSessionIdValue to this id.
     */
    private long groupSessionId = 0;
    private String label;
    private String location;
    private String address;

    private LocationSharingItem(long id, long sessionId, int direction, String userId,
                                long timeStamp, long groupSessionId, LocationInformation location, String address,
                                int state) {
        // The fixed 2 and a null sixth argument go to the superclass. The remaining fields are
        // copied out of the LocationInformation, so a null location throws NullPointerException
        // here.
        super(id, sessionId, 2, direction, userId, null, timeStamp, state);
        this.groupSessionId = groupSessionId;
        this.address = address;
        this.location = location.getLocation();
        this.label = location.getLabel();
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.radius = location.getRadius();
    }

    /**
     * Column indices are positional, so this constructor depends on the cursor's column order. The
     * location columns are read only after super(cursor) has taken the shared ones.
     */
    public LocationSharingItem(Cursor cursor) {
        super(cursor);
        location = cursor.getString(18);
        label = cursor.getString(25);
        // Double.parseDouble throws NumberFormatException for malformed text and
        // NullPointerException for a null column, so a row without coordinates cannot be loaded.
        latitude = Double.parseDouble(cursor.getString(19));
        longitude = Double.parseDouble(cursor.getString(20));
        radius = Double.parseDouble(cursor.getString(21));
        groupSessionId = cursor.getLong(13);
        address = cursor.getString(23);
        setState2(cursor.getInt(12));
        setRecipientsFromString(cursor.getString(24));
        setRead(readBoolean(cursor, 10));
        setFlagged(readBoolean(cursor, 11));
    }

    public static LocationSharingItem create(long id, long sessionId, int direction, String userId,
                                             long timeStamp, long groupSessionId, LocationInformation location,
                                             String address, int state) {

        return new LocationSharingItem(id, sessionId, direction, userId, timeStamp, groupSessionId, location, address, state);
    }

    /**
     * New shares start with group session id 0, so they are not group-chat items and report the
     * parent session id, and state 1 until the share is assigned.
     */
    public static LocationSharingItem createNew(long id, long sessionId, int direction,
                                                String userId, long timeStamp, LocationInformation location,
                                                String address) {
        return new LocationSharingItem(id, sessionId, direction, userId, timeStamp, location, address);
    }

    private LocationSharingItem(long id, long sessionId, int direction, String userId,
                                long timeStamp, LocationInformation location, String address) {
        // Fills in group session id 0 and state 1 and leaves everything else to the full
        // constructor.
        this(id, sessionId, direction, userId, timeStamp, 0, location, address, 1);
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the superclass values and adds the location fields, so a key put here
        // overrides any key of the same name set by the superclass.
        ContentValues contentValues = super.toContentValues();

        contentValues.put("text1", location);
        // Coordinates round-trip through text columns: String.valueOf writes 48.8584 as "48.8584",
        // and Double.parseDouble in the cursor constructor reads back the same double.
        contentValues.put("text2", String.valueOf(latitude));
        contentValues.put("text3", String.valueOf(longitude));
        contentValues.put("text4", String.valueOf(radius));
        contentValues.put("number4", groupSessionId);
        contentValues.put("text6", address);
        // Read and flagged are stored as the integers 1 or 0.
        contentValues.put("number1", isRead() ? 1 : 0);
        contentValues.put("number2", isFlagged() ? 1 : 0);

        return contentValues;
    }

    @Override
    public long getGroupSessionId() {
        return groupSessionId;
    }

    public String getLocation() {
        return location;
    }

    public String getLabel() {
        return label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    private double getRadius() {
        return radius;
    }

    /**
     * Copies only mutable status fields; the location, coordinates and group session id of this item are
     * kept.
     */
    public void copyFrom(LocationSharingItem item) {
        setState(item.getState());
        setInfo(item.getInfo());
        setRead(item.isRead());
        setFlagged(item.isFlagged());
        setRecipients(item.getRecipients());
        setState2(item.getState2());
    }

    @Override
    public Type getType() {
        return Type.LOCATION_SHARING;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("LocationSharingItem[mLocation:")
                .append(location)
                .append(",mLatitude:")
                .append(latitude)
                .append(",mLongitude:")
                .append(longitude)
                .append(",mRadius:")
                .append(radius)
                .append("]")
                .toString();
    }

    @Override
    public boolean isGroupChatItem() {
        // A group session id of 0 means the share is not in a group chat.
        return groupSessionId > 0;
    }

    @Override
    public String getMessageId() {
        return address;
    }

    @Override
    public int getSentState() {
        // These three return constant codes; none of them is derived from this item's data.
        return 3;
    }

    @Override
    public int getDeliveredState() {
        return 4;
    }

    @Override
    public int getReadState() {
        return 5;
    }

    public static int textEmptyCode(String text) {
        // Returns 1 for null or empty text and 0 otherwise; for example, "" gives 1 and "Home"
        // gives 0.
        return TextUtils.isEmpty(text) ? 1 : 0;
    }

    public static int getStyleCode(String address) {
        // Returns 6 only when the address is non-empty and MessageSender reports SMS fallback
        // enabled. An empty address gives 2 whatever the fallback setting.
        if (!TextUtils.isEmpty(address) && MessageSender.isSmsFallbackEnabled()) {
            return 6;
        } else {
            return 2;
        }
    }

    public int getStyleForAddress() {
        return getStyleCode(address);
    }

    @Override
    public long getSessionIdValue() {
        // A group share goes by its group session id instead of its own session id.
        return isGroupChatItem() ? getGroupSessionId() : super.getSessionIdValue();
    }

    @Override
    public int getDirection2() {
        // Derived from getState through ChatMessageItem.toHistoryState, not from the direction
        // field.
        return toItemState(getState());
    }

    @Override
    public boolean hasPreview() {
        return true;
    }

    public static int toItemState(int state) {
        return ChatMessageItem.toHistoryState(state);
    }

    public LocationInformation toLocationInformation() {
        // Builds a fresh LocationInformation on each call, so changes made to it do not reach this
        // item. The fields set mirror those copied in the constructor.
        LocationInformation location = new LocationInformation();
        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());
        location.setLocation(getLocation());
        location.setLabel(getLabel());
        location.setRadius(getRadius());
        return location;
    }

    @Override
    protected int getTypeLabelResId() {
        return R.string.cd_communication_item_type_location_sharing;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public ViewerSlideData getSlideData() {
        ViewerLocationSlideData slide = new ViewerLocationSlideData(
                latitude, longitude);
        if (isIncoming()) {
            // Only incoming shares get a sender name, taken from the contact group's display name.
            // Outgoing slides carry just coordinates, direction and time.
            slide.setSenderName(getContactGroup().getDisplayName());
        }
        slide.setDirection(getDirection());
        slide.setTimestamp(getCreationTime());
        return slide;
    }

    @Override
    public Uri getUri() {
        // The item uri is built from the row id alone.
        return AvatarUtils.buildItemUri(getId());
    }

    @Override
    public int getPreviewCount() {
        // Returns a fixed drawable resource whatever the share contains.
        return R.drawable.ic_location_share_default;
    }
}
