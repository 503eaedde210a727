/*
 * Slide data for a transferred file: its transfer id, content URI and media type. These travel
 * through a Parcel after the base slide fields. writeToParcel and readFromParcel must keep the
 * same field order, and readFromParcel fills the object passed as base, which the base class
 * creator sets to the new instance.
 */
package st.jibe.sca.activity.viewer;

import android.net.Uri;
import android.os.Parcel;

import st.jibe.sca.share.MediaType;

/**
 * Slide model for file type of transfer.
 */
public class ViewerFileSlideData extends ViewerSlideData {

    /** File transfer ID. */
    private long id = -1;
    /** File transfer URI. */
    private Uri uri;
    /** File transfer type. */
    private MediaType mediaType;

    public ViewerFileSlideData() {
    }

    public ViewerFileSlideData(long id, Uri uri, MediaType mediaType) {
        this.id = id;
        this.uri = uri;
        this.mediaType = mediaType;
    }

    @Override
    public SlideType getType() {
        return SlideType.FILE;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri thumbnailUri) {
        this.uri = thumbnailUri;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(id);
        out.writeParcelable(uri, 0);
        // The media type travels as its ordinal, so it must be set before writing. Reordering the
        // MediaType constants changes what existing parcels read back as.
        out.writeInt(mediaType.ordinal());
    }

    @Override
    public void readFromParcel(Parcel in, ViewerSlideData base) {
        super.readFromParcel(in, base);

        ViewerFileSlideData item = (ViewerFileSlideData) base;
        // Uri's class loader is needed to rebuild the Uri parcelable.
        ClassLoader cl = Uri.class.getClassLoader();
        long initId = in.readLong();
        Uri initUri = in.readParcelable(cl);
        MediaType initType = MediaType.values()[in.readInt()];

        item.setId(initId);
        item.setUri(initUri);
        item.setMediaType(initType);
    }
}
