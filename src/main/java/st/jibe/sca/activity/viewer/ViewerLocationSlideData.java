/*
 * Slide data for a shared location, holding a latitude and longitude that travel through a Parcel
 * after the base slide fields.
 */
package st.jibe.sca.activity.viewer;

import android.os.Parcel;

/**
 * Model for location slide item.
 */
public class ViewerLocationSlideData extends ViewerSlideData {

    /** Longitude value. */
    private double longitude;
    /** Latitude value. */
    private double latitude;

    public ViewerLocationSlideData() {
    }

    /**
     * Arguments are latitude first, then longitude, which is the reverse of the order the fields
     * are declared in.
     */
    public ViewerLocationSlideData(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public SlideType getType() {
        return SlideType.LOCATION;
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

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Latitude is written before longitude, and readFromParcel reads them back in that same
        // order. Swapping one side alone would silently exchange the two values.
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    @Override
    public void readFromParcel(Parcel in, ViewerSlideData base) {
        super.readFromParcel(in, base);

        ViewerLocationSlideData item = (ViewerLocationSlideData) base;
        item.setLatitude(in.readDouble());
        item.setLongitude(in.readDouble());
    }
}
