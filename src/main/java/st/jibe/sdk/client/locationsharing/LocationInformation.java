/*
 * A location value that apps pass to the location sharing service and that crosses the binder as a
 * Parcelable. It is mutable through setters. The Location constructor fills only the coordinates
 * and accuracy, leaving the text and label null for the caller to set. Parcel writing and reading
 * share one fixed order, and equality ignores the map preview.
 */
package st.jibe.sdk.client.locationsharing;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

import st.jibe.sdk.client.utils.Content;

/**
 * A shared location: coordinates with a radius of accuracy, the location's text (an address or
 * place), a label, and an optional map preview.
 */
public class LocationInformation implements Parcelable {

    private String location;
    private String label;
    private double latitude;
    private double longitude;
    private double radius;
    private Content preview;

    /**
     * Leaves every field at its default: null text, label and preview, and 0.0 coordinates and
     * radius.
     */
    public LocationInformation() {
    }

    /**
     * Takes the coordinates of the location, and its accuracy as the radius.
     */
    public LocationInformation(Location location, Content preview) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        // The accuracy is a float in metres, widened to double here.
        this.radius = location.getAccuracy();
        this.preview = preview;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * shifts every later field.
     */
    private LocationInformation(Parcel in) {
        location = in.readString();
        label = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readDouble();
        // Content's own class loader is used so the preview can be rebuilt even where the default
        // loader does not know that class.
        preview = in.readParcelable(Content.class.getClassLoader());
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public Content getPreview() {
        return preview;
    }

    public void setPreview(Content preview) {
        this.preview = preview;
    }

    /**
     * Locations are equal when their text, label, coordinates and radius are; the preview does not
     * count.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocationInformation)) {
            return false;
        }
        LocationInformation other = (LocationInformation) o;
        // TextUtils.equals counts two null strings as equal, so two locations that both lack a
        // text and label can still be equal.
        return TextUtils.equals(location, other.location) && TextUtils.equals(label, other.label)
                && latitude == other.latitude && longitude == other.longitude && radius == other.radius;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, and leaves the preview out as well.
        return Arrays.hashCode(new Object[] {location, label, latitude, longitude, radius});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(location);
        dest.writeString(label);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(radius);
        // writeParcelable records the preview's class before its data and writes a null marker
        // when there is none; readParcelable turns that marker back into null.
        dest.writeParcelable(preview, flags);
    }

    @Override
    public String toString() {
        return "Location: " + location + ", label: " + label + ", latitude: " + latitude
                + ", longitude: " + longitude + ", radius: " + radius + ", preview: " + preview;
    }

    /**
     * Required by Parcelable; unparcelling goes through the private Parcel constructor.
     */
    public static final Parcelable.Creator<LocationInformation> CREATOR = new Parcelable.Creator<LocationInformation>() {
        @Override
        public LocationInformation createFromParcel(Parcel in) {
            return new LocationInformation(in);
        }

        @Override
        public LocationInformation[] newArray(int size) {
            return new LocationInformation[size];
        }
    };
}
