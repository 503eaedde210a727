package st.jibe.sca.icons.stickers.catalog;

import com.brivavex.rcs.core.utils.DateTime;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public final class StoreData {

    private String               copyright;
    private String               description;
    private DateTime             expiresAt;
    /**
     * Zero or negative means there is no day-based limit, and getExpiryMillis then ignores it.
     */
    private int                  daysValid;
    private URL                  image;
    private URL                  sound;
    private String               price;
    /**
     * Stays 0 when it is never set.
     */
    private long                 priceCents;

    @Override
    public final String toString() {
        // Leaves out expiresAt and daysValid.
        return "StoreData [mCopyright=" + copyright + ", mDescription=" + description + ", mImage=" + image + ", mSound=" + sound + ", mPrice="
                + price + ", mPriceCents=" + priceCents + "]";
    }

    public final String getCopyright() {
        return copyright;
    }

    public final void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setExpiresAt(DateTime expiresAt) {
        this.expiresAt = expiresAt;
    }

    public final DateTime getExpiresAt() {
        return expiresAt;
    }

    public final void setDaysValid(int validDays) {
        daysValid = validDays;
    }

    public final int getDaysValid() {
        return daysValid;
    }
    /**
     * Returns the earlier of the two deadlines and returns null when neither is set. An unset
     * deadline counts as Long.MAX_VALUE, so it can never be the earlier one. Example: daysValid 2
     * gives now plus 172,800,000 ms, so an expiresAt one day away is earlier and is the one
     * returned. The day-based deadline is measured from the moment of each call, so repeated calls
     * give later values.
     */
    public final Long getExpiryMillis() {
        if (daysValid <= 0 && expiresAt == null) {
            return null;
        }
        return Math.min(
                daysValid > 0 ? System.currentTimeMillis() + TimeUnit.DAYS.toMillis(daysValid) : Long.MAX_VALUE,
                expiresAt != null ? expiresAt.getTimeMillis() : Long.MAX_VALUE);
    }

    public final URL getImage() {
        return image;
    }

    private void setImage(URL image) {
        this.image = image;
    }

    public final URL getSound() {
        return sound;
    }

    private void setSound(URL sound) {
        this.sound = sound;
    }

    /**
     * If the text is not a valid URL, the URL constructor throws MalformedURLException before
     * setImage runs, and the previous image is kept.
     */
    public final void setImageUrl(String url) throws MalformedURLException {
        setImage(new URL(url));
    }

    public final void setSoundUrl(String url) throws MalformedURLException {
        setSound(new URL(url));
    }

    public final String getPrice() {
        return price;
    }

    public final void setPrice(String price) {
        this.price = price;
    }

    public final long getPriceCents() {
        return priceCents;
    }

    public final void setPriceCents(long priceCents) {
        this.priceCents = priceCents;
    }

}
