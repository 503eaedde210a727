/*
 * Carries a contact's RCS capabilities from the engine to clients as a Parcelable. The engine
 * builds one from a Capabilities object, copying each flag and deriving rcsUser, and may adjust
 * some flags afterwards through the setters. writeToParcel writes the thirteen flags as ints, then
 * the timestamp, then the feature tags, and the private Parcel constructor reads them back in
 * exactly that order through CREATOR, so the two must always change together.
 */
package st.jibe.sdk.client.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.brasavik.rcs.core.ims.service.capability.Capabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The RCS capabilities of a contact as clients see them: whether the contact is online and an
 * RCS user, the services it supports, the time of its last activity, and further feature tags.
 */
public class ImsCapabilities implements Parcelable {

    /**
     * A contact that is not an RCS user: offline, no services.
     */
    public static final ImsCapabilities NON_RCS_CONTACT_CAPABILITIES = new ImsCapabilities();

    /**
     * Also answers isActiveUser, so an active user and an online contact are the same thing here.
     */
    private boolean online;
    /**
     * Not copied from a single flag but derived in the Capabilities constructor; no setter changes
     * it.
     */
    private boolean rcsUser;
    private boolean chatSupported;
    private boolean fileTransferThumbnailSupported;
    private boolean httpFileTransferSupported;
    private boolean msrpFileTransferSupported;
    private boolean imageSharingSupported;
    private boolean videoSharingSupported;
    private boolean locationPushSupported;
    private boolean mmtelVoiceCallSupported;
    private boolean mmtelVideoCallSupported;
    private boolean onlyMmtelVideoCallSupported;
    private boolean stickersSupported;
    /**
     * Stays 0 when built from Capabilities; only setLastActivityTimestamp or a parcel gives it a
     * value.
     */
    private long lastActivityTimestamp;
    /**
     * Created here rather than in a constructor because the Parcel constructor fills an existing
     * list through readStringList; no code assigns it again, so it is never null.
     */
    private List<String> featureTags = new ArrayList<String>();

    /**
     * Leaves every flag false, the timestamp 0 and the tag list empty;
     * NON_RCS_CONTACT_CAPABILITIES is such an instance.
     */
    public ImsCapabilities() {
    }

    /**
     * Takes the capabilities an exchange with the contact gave. A contact is an RCS user when it
     * supports chat or the network knows it as one.
     */
    public ImsCapabilities(Capabilities capabilities) {
        online = capabilities.isOnline();
        // Example: a contact without chat that the network knows gives rcsUser true while
        // chatSupported stays false; chat support alone is enough as well.
        rcsUser = capabilities.isChatSupported() || capabilities.isKnownInNetwork();
        chatSupported = capabilities.isChatSupported();
        fileTransferThumbnailSupported = capabilities.isFileTransferThumbnailSupported();
        httpFileTransferSupported = capabilities.isHttpFileTransferSupported();
        msrpFileTransferSupported = capabilities.isMsrpFileTransferSupported();
        imageSharingSupported = capabilities.isImageSharingSupported();
        videoSharingSupported = capabilities.isVideoSharingSupported();
        locationPushSupported = capabilities.isLocationPushSupported();
        mmtelVoiceCallSupported = capabilities.isMMTelVoiceCallSupported();
        mmtelVideoCallSupported = capabilities.isMMTelVideoCallSupported();
        onlyMmtelVideoCallSupported = capabilities.isOnlyMMTelVideoCallSupported();
        stickersSupported = capabilities.areStickersSupported();
    }

    /**
     * Each flag was written as 1 or 0, and any nonzero int reads as true; the reads must keep
     * writeToParcel's order, since a parcel carries no field names.
     */
    private ImsCapabilities(Parcel in) {
        online = in.readInt() != 0;
        rcsUser = in.readInt() != 0;
        chatSupported = in.readInt() != 0;
        fileTransferThumbnailSupported = in.readInt() != 0;
        httpFileTransferSupported = in.readInt() != 0;
        msrpFileTransferSupported = in.readInt() != 0;
        imageSharingSupported = in.readInt() != 0;
        videoSharingSupported = in.readInt() != 0;
        locationPushSupported = in.readInt() != 0;
        mmtelVoiceCallSupported = in.readInt() != 0;
        mmtelVideoCallSupported = in.readInt() != 0;
        onlyMmtelVideoCallSupported = in.readInt() != 0;
        stickersSupported = in.readInt() != 0;
        lastActivityTimestamp = in.readLong();
        in.readStringList(featureTags);
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isRcsUser() {
        return rcsUser;
    }

    /**
     * An active user is one online now.
     */
    public boolean isActiveUser() {
        return online;
    }

    public boolean isChatSupported() {
        return chatSupported;
    }

    public boolean isFileTransferThumbnailSupported() {
        return fileTransferThumbnailSupported;
    }

    public boolean isHttpFileTransferSupported() {
        return httpFileTransferSupported;
    }

    public void setHttpFileTransferSupported(boolean supported) {
        httpFileTransferSupported = supported;
    }

    public boolean isMsrpFileTransferSupported() {
        return msrpFileTransferSupported;
    }

    public boolean isImageSharingSupported() {
        return imageSharingSupported;
    }

    public boolean isVideoSharingSupported() {
        return videoSharingSupported;
    }

    public boolean isLocationPushSupported() {
        return locationPushSupported;
    }

    public void setLocationPushSupported(boolean supported) {
        locationPushSupported = supported;
    }

    public boolean isMMTelVoiceCallSupported() {
        return mmtelVoiceCallSupported;
    }

    public boolean isMMTelVideoCallSupported() {
        return mmtelVideoCallSupported;
    }

    public void setMMTelVoiceCallSupported(boolean supported) {
        mmtelVoiceCallSupported = supported;
    }

    public void setMMTelVideoCallSupported(boolean supported) {
        mmtelVideoCallSupported = supported;
    }

    public void setOnlyMMTelVideoCallSupported(boolean supported) {
        onlyMmtelVideoCallSupported = supported;
    }

    public boolean areStickersSupported() {
        return stickersSupported;
    }

    public void setStickersSupported(boolean supported) {
        stickersSupported = supported;
    }

    public long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    public void setLastActivityTimestamp(long timestamp) {
        lastActivityTimestamp = timestamp;
    }

    /**
     * @return true if the contact announced the feature tag
     */
    public boolean isSupported(String featureTag) {
        // Uses List.contains, so the tag must equal an announced one exactly, with the same case;
        // an empty list gives false for every tag.
        return featureTags.contains(featureTag);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag goes out as an int, 1 or 0; a new field must be written and read at the same
        // position in both methods, or every later value is misread.
        dest.writeInt(online ? 1 : 0);
        dest.writeInt(rcsUser ? 1 : 0);
        dest.writeInt(chatSupported ? 1 : 0);
        dest.writeInt(fileTransferThumbnailSupported ? 1 : 0);
        dest.writeInt(httpFileTransferSupported ? 1 : 0);
        dest.writeInt(msrpFileTransferSupported ? 1 : 0);
        dest.writeInt(imageSharingSupported ? 1 : 0);
        dest.writeInt(videoSharingSupported ? 1 : 0);
        dest.writeInt(locationPushSupported ? 1 : 0);
        dest.writeInt(mmtelVoiceCallSupported ? 1 : 0);
        dest.writeInt(mmtelVideoCallSupported ? 1 : 0);
        dest.writeInt(onlyMmtelVideoCallSupported ? 1 : 0);
        dest.writeInt(stickersSupported ? 1 : 0);
        dest.writeLong(lastActivityTimestamp);
        dest.writeStringList(featureTags);
    }

    @Override
    public String toString() {
        return "online: " + online + ", RCS user: " + rcsUser + ", chat: " + chatSupported
                + ", FT thumbnail: " + fileTransferThumbnailSupported + ", HTTP FT: " + httpFileTransferSupported
                + ", image sharing: " + imageSharingSupported + ", video sharing: " + videoSharingSupported
                + ", location push: " + locationPushSupported + ", MMTel voice: " + mmtelVoiceCallSupported
                + ", MMTel video: " + mmtelVideoCallSupported + ", only MMTel video: " + onlyMmtelVideoCallSupported
                + ", stickers: " + stickersSupported + ", last activity: " + lastActivityTimestamp
                + ", feature tags: " + featureTags;
    }

    /**
     * The Parcelable machinery finds this field by its name CREATOR; it builds instances through
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<ImsCapabilities> CREATOR = new Parcelable.Creator<ImsCapabilities>() {
        @Override
        public ImsCapabilities createFromParcel(Parcel in) {
            return new ImsCapabilities(in);
        }

        @Override
        public ImsCapabilities[] newArray(int size) {
            return new ImsCapabilities[size];
        }
    };
}
