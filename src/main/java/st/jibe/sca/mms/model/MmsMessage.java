/*
 * Loads a stored MMS's parts from the telephony provider and groups them into slides. The grouping
 * follows the message's SMIL layout, or, without one, gives one slide per media part. The finder
 * methods scan the resulting slide list front to back and return the first slide that has the
 * requested kind of part. The constructor takes any list as given; only load builds slides from
 * provider data.
 */
package st.jibe.sca.mms.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The slideshow of a stored MMS. Its parts are laid out on slides as the message's SMIL part
 * says (one slide per par element, each media element naming its part by content location or
 * content id); a message without SMIL gets a slide per media part, with its text on the first.
 */
public final class MmsMessage {

    /**
     * load reads these columns by index: 0 id, 1 type, 2 name, 3 fn, 4 cl, 5 cid, 6 text.
     */
    private static final String[] PART_PROJECTION = {"_id", "ct", "name", "fn", "cl", "cid", "text"};

    private final List<MmsSlide> slides;

    public MmsMessage(List<MmsSlide> slides) {
        this.slides = slides;
    }

    /**
     * Reads the parts of the MMS at content://mms/ID and lays them out on slides.
     */
    public static MmsMessage load(Context context, Uri messageUri) {
        long id = ContentUris.parseId(messageUri);
        Uri partsUri = Uri.parse("content://mms/" + id + "/part");
        List<MmsPart> parts = new ArrayList<MmsPart>();
        // locations and contentIds run parallel to parts, so an index found in either list picks
        // the same part.
        List<String> locations = new ArrayList<String>();
        List<String> contentIds = new ArrayList<String>();
        String smil = null;
        Cursor cursor = context.getContentResolver().query(partsUri, PART_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String type = cursor.getString(1);
                    // The SMIL part carries its layout in the text column and never becomes a
                    // slide part itself.
                    if ("application/smil".equalsIgnoreCase(type)) {
                        smil = cursor.getString(6);
                        continue;
                    }
                    // The display name is the first non-empty value among name, fn and cl.
                    String name = firstOf(cursor.getString(2), cursor.getString(3), cursor.getString(4));
                    Uri partUri = Uri.parse("content://mms/part/" + cursor.getLong(0));
                    parts.add(new MmsPart(context, partUri, type, name, cursor.getString(6)));
                    locations.add(cursor.getString(4));
                    // Content ids are kept without angle brackets so that "cid:" references in the
                    // SMIL match them.
                    contentIds.add(stripBrackets(cursor.getString(5)));
                }
            } finally {
                cursor.close();
            }
        }
        List<MmsSlide> slides = null;
        if (!TextUtils.isEmpty(smil)) {
            try {
                // A parse error throws away any partial slides. A SMIL that parses but has no
                // usable par gives an empty list, and that list is kept.
                slides = layOut(smil, parts, locations, contentIds);
            } catch (XmlPullParserException | IOException e) {
                slides = null;
            }
        }
        if (slides == null) {
            slides = layOut(parts);
        }
        return new MmsMessage(slides);
    }

    private static List<MmsSlide> layOut(String smil, List<MmsPart> parts, List<String> locations,
            List<String> contentIds) throws XmlPullParserException, IOException {
        List<MmsSlide> slides = new ArrayList<MmsSlide>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(smil));
        MmsSlide slide = null;
        // Example: a par holding src="cid:img1" and src="text.txt" finds "img1" in contentIds
        // (stored from "<img1>") and "text.txt" in locations, so both parts share one slide.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if ("par".equals(parser.getName())) {
                    slide = new MmsSlide();
                } else if (slide != null && parser.getAttributeValue(null, "src") != null) {
                    String src = parser.getAttributeValue(null, "src");
                    int index = src.startsWith("cid:") ? contentIds.indexOf(src.substring(4)) : locations.indexOf(src);
                    if (index >= 0) {
                        slide.add(parts.get(index));
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "par".equals(parser.getName()) && slide != null) {
                // A par none of whose sources matched a part adds no slide.
                if (!slide.isBlank()) {
                    slides.add(slide);
                }
                slide = null;
            }
        }
        return slides;
    }

    /**
     * Example: parts text, image, audio give two slides, the image with the text and then the
     * audio. Only the first text part is kept, and vCards count as media here.
     */
    private static List<MmsSlide> layOut(List<MmsPart> parts) {
        List<MmsSlide> slides = new ArrayList<MmsSlide>();
        MmsPart firstText = null;
        for (MmsPart part : parts) {
            if (part.isText()) {
                if (firstText == null) {
                    firstText = part;
                }
                continue;
            }
            MmsSlide slide = new MmsSlide();
            slide.add(part);
            slides.add(slide);
        }
        if (firstText != null) {
            // A message with text but no media still gets one slide to hold its text.
            if (slides.isEmpty()) {
                slides.add(new MmsSlide());
            }
            slides.get(0).add(firstText);
        }
        return slides;
    }

    private static String firstOf(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    private static String stripBrackets(String contentId) {
        if (contentId != null && contentId.startsWith("<") && contentId.endsWith(">")) {
            return contentId.substring(1, contentId.length() - 1);
        }
        return contentId;
    }

    public List<MmsSlide> getSlides() {
        // A read-only view of the list that getSlide and size also read.
        return Collections.unmodifiableList(slides);
    }

    public MmsSlide getSlide(int index) {
        return slides.get(index);
    }

    public int size() {
        return slides.size();
    }

    public boolean isEmpty() {
        return slides.isEmpty();
    }

    /** The first slide with a picture to show: an image or a video; null if none has one. */
    public MmsSlide getFirstSlide() {
        for (MmsSlide slide : slides) {
            if (slide.hasImage() || slide.hasVideo()) {
                return slide;
            }
        }
        return null;
    }

    public MmsSlide getPreviewSlide() {
        return getFirstSlide();
    }

    /** The first slide with media: an image, a video or a sound; null if none has any. */
    public MmsSlide getMainSlide() {
        for (MmsSlide slide : slides) {
            if (slide.hasImage() || slide.hasVideo() || slide.hasAudio()) {
                return slide;
            }
        }
        return null;
    }

    public MmsSlide getImageSlide() {
        for (MmsSlide slide : slides) {
            if (slide.hasImage()) {
                return slide;
            }
        }
        return null;
    }

    public MmsSlide getVideoSlide() {
        for (MmsSlide slide : slides) {
            if (slide.hasVideo()) {
                return slide;
            }
        }
        return null;
    }

    public MmsSlide getAudioSlide() {
        for (MmsSlide slide : slides) {
            if (slide.hasAudio()) {
                return slide;
            }
        }
        return null;
    }

    public MmsSlide getContactSlide() {
        for (MmsSlide slide : slides) {
            if (slide.hasContact()) {
                return slide;
            }
        }
        return null;
    }

    /** True when no slide has anything to show but text: no media, contact or location. */
    public boolean hasNoViewableMedia() {
        for (MmsSlide slide : slides) {
            // canOpen covers image, video and audio, so only slides with nothing but text keep
            // this true; a message with no slides also gives true.
            if (slide.canOpen() || slide.hasContact() || slide.hasLocation()) {
                return false;
            }
        }
        return true;
    }
}
