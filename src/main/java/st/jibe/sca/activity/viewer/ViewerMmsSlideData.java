/*
 * Slide data for one MMS slide, identified by its message id. It also holds runtime state filled
 * in after a load: the slide model, its position, the pending query future and the message item.
 * Only mmsId and the base fields go through a Parcel, so a copy read back carries none of that
 * runtime state.
 */
package st.jibe.sca.activity.viewer;

import android.os.Parcel;

import java.util.concurrent.Future;

import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;
import st.jibe.sca.mms.model.MmsSlide;

/**
 * Slide item data for MMS transfer slide.
 */
public class ViewerMmsSlideData extends ViewerSlideData {

    /** MMS ID. */
    private long mmsId;

    /** MMS slide model. */
    private MmsSlide slideModel;
    /** Slide position. */
    private int slidePosition;
    /** MMS query result. */
    private Future<?> requestMmsFuture;
    /** MMS message item. */
    private MmsMessageItem mmsItem;

    /**
     * This no-argument form is what the parcel creator instantiates; mmsId stays 0 until
     * readFromParcel sets it.
     */
    public ViewerMmsSlideData() {
    }

    public ViewerMmsSlideData(long mmsId) {
        this.mmsId = mmsId;
    }

    @Override
    public SlideType getType() {
        return SlideType.MMS;
    }

    /**
     * True once setSlideModel has stored a non-null model. An instance rebuilt from a parcel
     * reports false until its model is set again.
     */
    public boolean isCompletelyInitialized() {
        return slideModel != null;
    }

    public long getMmsId() {
        return mmsId;
    }

    public void setMmsId(long mmsId) {
        this.mmsId = mmsId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(mmsId);
    }

    @Override
    public void readFromParcel(Parcel in, ViewerSlideData base) {
        super.readFromParcel(in, base);

        ViewerMmsSlideData item = (ViewerMmsSlideData) base;
        long initId = in.readLong();
        item.setMmsId(initId);
    }

    public MmsSlide getSlideModel() {
        return slideModel;
    }

    public void setSlideModel(MmsSlide slideModel) {
        this.slideModel = slideModel;
    }

    public int getSlidePosition() {
        return slidePosition;
    }

    public void setSlidePosition(int slidePosition) {
        this.slidePosition = slidePosition;
    }

    public Future<?> getRequestMmsFuture() {
        return requestMmsFuture;
    }

    /**
     * Holds whatever future the caller stores; this class never cancels it or waits on it.
     */
    public void setRequestMmsFuture(Future<?> requestMmsFuture) {
        this.requestMmsFuture = requestMmsFuture;
    }

    public MmsMessageItem getMmsItem() {
        return mmsItem;
    }

    public void setMmsItem(MmsMessageItem mmsItem) {
        this.mmsItem = mmsItem;
    }

}
