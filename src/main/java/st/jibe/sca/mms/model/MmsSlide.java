/*
 * Holds one slide's parts, at most one of each kind, filled by MmsMessage while it lays out
 * slides, and answers which kinds the slide has. The location is worked out on each call by
 * matching a map-link pattern against the text part, so it may read the part's data.
 */
package st.jibe.sca.mms.model;

import android.text.TextUtils;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One slide of an MMS slideshow: at most one image, video, audio, text and vCard. A text that is
 * a map link (as this app sends locations) makes the slide a location slide.
 */
public final class MmsSlide {

    /** The coordinates of a map link: q=(lat,lon) as the app writes them, or a geo: URI. */
    private static final Pattern LOCATION = Pattern.compile(
            "(?:maps\\.google[^\\s]*[?&]q=\\(?|geo:)(-?\\d{1,2}(?:\\.\\d+)?),(-?\\d{1,3}(?:\\.\\d+)?)");

    /**
     * Each field holds the first part of its kind that was added, or null when the slide has none.
     */
    private MmsPart image;
    private MmsPart video;
    private MmsPart audio;
    private MmsPart text;
    private MmsPart vCard;

    /** Adds a part to the slide by its kind; a kind already present keeps its first part. */
    void add(MmsPart part) {
        // A part lands in at most one field. A second image matches isImage, fails that branch's
        // null test, matches no later kind and is dropped.
        if (part.isImage() && image == null) {
            image = part;
        } else if (part.isVideo() && video == null) {
            video = part;
        } else if (part.isAudio() && audio == null) {
            audio = part;
        } else if (part.isVCard() && vCard == null) {
            vCard = part;
        } else if (part.isText() && text == null) {
            text = part;
        }
    }

    /**
     * MmsMessage drops slides that are still blank after the SMIL layout.
     */
    boolean isBlank() {
        return image == null && video == null && audio == null && text == null && vCard == null;
    }

    public boolean hasImage() {
        return image != null;
    }

    public boolean hasVideo() {
        return video != null;
    }

    public boolean hasAudio() {
        return audio != null;
    }

    public boolean hasText() {
        return text != null;
    }

    public boolean hasVCard() {
        return vCard != null;
    }

    /**
     * A contact here is only ever a vCard part.
     */
    public boolean hasContact() {
        return hasVCard();
    }

    public boolean hasLocation() {
        // Runs the pattern on each call, so it costs a text read.
        return getLocation() != null;
    }

    public boolean isImage() {
        return hasImage();
    }

    public boolean isVideo() {
        return hasVideo();
    }

    public boolean isAudio() {
        return hasAudio();
    }

    public boolean isContact() {
        return hasVCard();
    }

    /** True when the slide has media that plays: a video or a sound. */
    public boolean isPlayable() {
        return hasVideo() || hasAudio();
    }

    /** True when the slide has media that another app can open. */
    public boolean canOpen() {
        return hasImage() || hasVideo() || hasAudio();
    }

    public MmsPart getImage() {
        return image;
    }

    public MmsPart getVideo() {
        return video;
    }

    public MmsPart getAudio() {
        return audio;
    }

    public MmsPart getTextPart() {
        return text;
    }

    public MmsPart getVCard() {
        return vCard;
    }

    public String getText() {
        return text == null ? null : text.getText();
    }

    /** The latitude and longitude of the slide's map link, or null when its text has none. */
    public Pair<Double, Double> getLocation() {
        // Example: the text "geo:12.5,-45.25" gives (12.5, -45.25), and a map link containing
        // q=(12.5,-45.25) gives the same. Latitude allows up to two integer digits and longitude
        // up to three.
        String value = getText();
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        Matcher matcher = LOCATION.matcher(value);
        if (!matcher.find()) {
            return null;
        }
        // Only the first match in the text counts.
        return new Pair<Double, Double>(Double.valueOf(matcher.group(1)), Double.valueOf(matcher.group(2)));
    }
}
