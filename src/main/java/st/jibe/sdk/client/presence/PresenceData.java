/*
 * Carries one presentity's social presence as a Parcelable. The presentity is fixed at
 * construction and every other field starts null until a setter fills it. writeToParcel and the
 * private Parcel constructor move the seven fields in the same order. The portrait link and
 * location are nested Parcelables, each read back with its own class's loader.
 */
package st.jibe.sdk.client.presence;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.locationsharing.LocationInformation;

/**
 * The social presence of a presentity: availability, free text, display name, portrait icon,
 * location and favourite link.
 */
public class PresenceData implements Parcelable {

    /**
     * The presentity whose presence this is; no setter exists, so it changes only by building a
     * new object.
     */
    private String presentity;
    private String availability;
    private String freeText;
    private String displayName;
    private PresenceContentLink portraitIconLink;
    private LocationInformation location;
    private String favoriteLink;

    public PresenceData(String presentity) {
        this.presentity = presentity;
    }

    /**
     * Reads the seven fields in writeToParcel's order, and a mismatch shifts every later field.
     */
    private PresenceData(Parcel in) {
        presentity = in.readString();
        availability = in.readString();
        freeText = in.readString();
        displayName = in.readString();
        // The class loader passed lets the parcel build PresenceContentLink; a null link written
        // by writeParcelable comes back as null.
        portraitIconLink = in.readParcelable(PresenceContentLink.class.getClassLoader());
        // A location that was never set is written as null and read back as null.
        location = in.readParcelable(LocationInformation.class.getClassLoader());
        favoriteLink = in.readString();
    }

    public String getPresentity() {
        return presentity;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public PresenceContentLink getPortraitIconLink() {
        return portraitIconLink;
    }

    public void setPortraitIconLink(PresenceContentLink portraitIconLink) {
        this.portraitIconLink = portraitIconLink;
    }

    public LocationInformation getLocation() {
        return location;
    }

    public void setLocation(LocationInformation location) {
        this.location = location;
    }

    public String getFavouriteLink() {
        return favoriteLink;
    }

    public void setFavoriteLink(String favoriteLink) {
        this.favoriteLink = favoriteLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(presentity);
        dest.writeString(availability);
        dest.writeString(freeText);
        dest.writeString(displayName);
        // writeParcelable also writes the class name of each nested object, which is why the
        // reader passes class loaders.
        dest.writeParcelable(portraitIconLink, flags);
        dest.writeParcelable(location, flags);
        dest.writeString(favoriteLink);
    }

    @Override
    public String toString() {
        // The portrait link and location appear through their own toString, or as "null" when
        // unset.
        return "Presentity: " + presentity + ", availability: " + availability + ", free text: " + freeText
                + ", display name: " + displayName + ", portrait: " + portraitIconLink + ", location: " + location
                + ", favourite link: " + favoriteLink;
    }

    public static final Parcelable.Creator<PresenceData> CREATOR = new Parcelable.Creator<PresenceData>() {
        @Override
        public PresenceData createFromParcel(Parcel in) {
            return new PresenceData(in);
        }

        @Override
        public PresenceData[] newArray(int size) {
            return new PresenceData[size];
        }
    };
}
