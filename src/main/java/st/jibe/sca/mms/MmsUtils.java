/*
 * Builds an MMS as a list of slides, each a list of PartSource, from text, a file or preview
 * items. It stores the message through the telephony content provider, then starts
 * TransactionService with the stored message's URI. store writes the SMIL and media parts under a
 * placeholder id, inserts the outbox row, points the parts at its id and adds the addresses, in
 * that order. Other methods check whether content fits an MMS and read, add or save a received
 * slide's contact card or media.
 */
package st.jibe.sca.mms;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.intent.DefaultAddContactIntent;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.mms.model.MmsPart;
import st.jibe.sca.mms.model.MmsSlide;
import st.jibe.sca.mms.transaction.TransactionService;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.MimeUtils;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.MapsIntents;
import st.jibe.sca.views.PreviewItemView;
import st.jibe.sdk.client.locationsharing.LocationInformation;

/**
 * Sending MMS and handling their slides. A message is stored in the telephony provider's MMS
 * outbox (its parts, its SMIL layout and its addresses) and handed to the TransactionService,
 * which sends it; a slide's media can be saved to a file and its contact card read or added.
 */
public final class MmsUtils {

    private static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    private static final int MMS_VERSION_1_2 = 0x12;
    private static final int PRIORITY_NORMAL = 0x81;
    private static final int VALUE_NO = 0x81;
    private static final int ADDRESS_FROM = 0x89;
    private static final int ADDRESS_TO = 0x97;
    private static final int CHARSET_UTF8 = 106;
    /**
     * 7 * 24 * 60 * 60 = 604800 seconds, a week, stored as the message's expiry.
     */
    private static final long EXPIRY_SECONDS = 7 * 24 * 60 * 60;
    private static final String INSERT_ADDRESS_TOKEN = "insert-address-token";

    /**
     * Set by init. send uses it and falls back to the caller's application context when init has
     * not run.
     */
    private static Context context;

    private MmsUtils() {
    }

    public static void init(Context ctx) {
        // The application context is kept so that a static field does not hold an Activity. The
        // given context is used only when there is no application context.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** A part to be stored: a file, or text. */
    private static final class PartSource {
        /**
         * Exactly one of text and file is set. Text parts are written inline as a column, and file
         * parts are streamed into the provider after their row is inserted.
         */
        final String contentType;
        /**
         * The name serves as the part's name, its content location, its content id in angle
         * brackets and its SMIL src, so it must be unique within a message.
         */
        final String name;
        final String text;
        final File file;

        PartSource(String contentType, String name, String text, File file) {
            this.contentType = contentType;
            this.name = name;
            this.text = text;
            this.file = file;
        }
    }

    /** Sends a text by MMS. @return the URI of the stored message */
    public static Uri sendText(Context ctx, ContactList recipients, String text) throws MmsException {
        List<List<PartSource>> slides = new ArrayList<List<PartSource>>();
        List<PartSource> slide = new ArrayList<PartSource>();
        // A single slide holding one text part, named text_0.txt. A null text is stored as an
        // empty string.
        slide.add(textPart(text, 0));
        slides.add(slide);
        return send(ctx, recipients, slides);
    }

    /** Sends one file (an image, a video, a sound or a contact card) by MMS. */
    public static Uri sendMedia(Context ctx, ContactList recipients, String filePath, MediaType mediaType)
            throws MmsException {
        List<List<PartSource>> slides = new ArrayList<List<PartSource>>();
        List<PartSource> slide = new ArrayList<PartSource>();
        // The file is checked for readability here, so an unreadable path throws before anything
        // is stored.
        slide.add(filePart(filePath, mediaType));
        slides.add(slide);
        return send(ctx, recipients, slides);
    }

    /**
     * Sends the previewed items as a slideshow, one slide per item: a text, a location (as a map
     * link) or a file with the text typed for it.
     */
    public static Uri sendSlideshow(Context ctx, ContactList recipients, List<PreviewItemView.PreviewItemData> items)
            throws MmsException {
        List<List<PartSource>> slides = new ArrayList<List<PartSource>>();
        // Only text parts advance this counter, which keeps their names unique. For example, an
        // image with a caption followed by a TEXT item gives text_0.txt on the first slide and
        // text_1.txt on the second.
        int textIndex = 0;
        for (PreviewItemView.PreviewItemData item : items) {
            List<PartSource> slide = new ArrayList<PartSource>();
            String text = item.text;
            switch (item.type) {
                case TEXT:
                    break;
                case LOCATION:
                    // The slide's text becomes the map link followed by the item's own text.
                    text = formatLocation((LocationInformation) item.data, text);
                    break;
                case IMAGE:
                case VIDEO:
                case AUDIO:
                case CONTACT:
                    slide.add(filePart(((ShareHelperResult) item.data).getSendPath(), item.type));
                    break;
                default:
                    // Throwing inside the loop stops the send before send is reached, so nothing
                    // is stored for any item.
                    throw new MmsException("Cannot send " + item.type + " by MMS");
            }
            if (!TextUtils.isEmpty(text)) {
                slide.add(textPart(text, textIndex++));
            }
            // A TEXT item with empty text makes an empty slide, which is dropped. If every slide
            // is dropped, the message holds only the SMIL part.
            if (!slide.isEmpty()) {
                slides.add(slide);
            }
        }
        return send(ctx, recipients, slides);
    }

    /** True when every item can go in an MMS: text, a location, an image, video, sound or contact. */
    public static boolean isMmsCompatible(List<PreviewItemView.PreviewItemData> items) {
        // Accepts exactly the types that sendSlideshow handles, so checking first avoids its
        // exception. An empty list gives true.
        for (PreviewItemView.PreviewItemData item : items) {
            switch (item.type) {
                case TEXT:
                case LOCATION:
                case IMAGE:
                case VIDEO:
                case AUDIO:
                case CONTACT:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * True when the shared content can be sent by MMS: an image, a video, a sound or a contact
     * card no larger than the carrier's limit.
     */
    public static boolean isValidMedia(Context ctx, Uri uri) {
        if (uri == null) {
            return false;
        }
        String type = MimeUtils.getMimeTypeForUri(uri);
        // The image, video and audio prefixes are matched case-sensitively, and the two vCard
        // types case-insensitively.
        if (type == null || !(type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/")
                || type.equalsIgnoreCase("text/x-vcard") || type.equalsIgnoreCase("text/vcard"))) {
            return false;
        }
        long size = sizeOf(ctx, uri);
        // An unknown size (-1) is accepted. With the default limit, a 400000-byte file is rejected
        // and a 300000-byte one is accepted.
        return size < 0 || size <= MmsLimits.getMaxMessageSize();
    }

    private static long sizeOf(Context ctx, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            // File.length returns 0 for a missing file, so a missing file counts as size 0 and
            // passes the size check.
            return new File(uri.getPath()).length();
        }
        Cursor cursor = ctx.getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            // A null cursor, an empty cursor or a null size column all give -1. The cursor is
            // closed in every case.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** The map link of a location, followed by the text when there is one. */
    public static String formatLocation(LocationInformation location, String text) {
        return MapsIntents.formatLocationWithText(location, text);
    }

    /** The contact of a slide's contact card. */
    public static Contact getContact(MmsSlide slide) throws Exception {
        Contact contact = new Contact();
        // Any failure reading or parsing the card reaches the caller as the declared Exception.
        contact.parseVCard(slide.getVCard().getText());
        return contact;
    }

    /** Opens the address book's screen for adding the contact of a slide's contact card. */
    public static void addContact(Activity activity, MmsSlide slide) throws Exception {
        activity.startActivity(new DefaultAddContactIntent(getContact(slide)));
    }

    /** True when the slide has a file that can be saved: an image, a video or a sound. */
    public static boolean canSave(MmsSlide slide) {
        return slide != null && slide.canOpen();
    }

    /**
     * Saves the slide's media to the folder for its kind, under its own name made unique.
     *
     * @return the file written, or null when nothing could be saved
     */
    public static File save(MmsSlide slide) {
        // Image comes first, then video, then audio. A slide with none of these gives null.
        MmsPart part = slide.hasImage() ? slide.getImage() : slide.hasVideo() ? slide.getVideo() : slide.getAudio();
        if (part == null) {
            return null;
        }
        File file = FileUtils.getUniqueFile(part.getContentInfo());
        // Returns null when the copy reports failure. The File built for the destination is not
        // returned in that case.
        return FileUtils.saveUriToFile(part.getUri(), file.getAbsolutePath()) ? file : null;
    }

    private static PartSource textPart(String text, int index) {
        // Text parts always carry non-null text, so insertPart always gives them a charset and a
        // text column, even when empty.
        return new PartSource("text/plain", "text_" + index + ".txt", text == null ? "" : text, null);
    }

    private static PartSource filePart(String filePath, MediaType mediaType) throws MmsException {
        if (TextUtils.isEmpty(filePath)) {
            throw new MmsException("No file to send");
        }
        File file = new File(filePath);
        if (!file.canRead()) {
            throw new MmsException("Cannot read " + filePath);
        }
        // A contact card is always typed text/x-vcard whatever its extension, while other files
        // take their type from the path.
        String type = mediaType == MediaType.CONTACT ? "text/x-vcard" : MimeUtils.getMimeTypeForPath(filePath);
        return new PartSource(type, file.getName(), null, file);
    }

    /**
     * Stores the message in the MMS outbox of the recipients' thread and asks the
     * TransactionService to send it.
     */
    private static Uri send(Context ctx, ContactList recipients, List<List<PartSource>> slides) throws MmsException {
        // Checked before any provider write, so an empty list stores nothing.
        if (recipients == null || recipients.isEmpty()) {
            throw new MmsException("An MMS needs a recipient");
        }
        Context appContext = context != null ? context : ctx.getApplicationContext();
        long threadId = MessageStore.get(appContext, recipients).getThreadId();
        // The message is in the outbox before the service starts, so the service gets a URI that
        // already exists.
        Uri messageUri = store(appContext.getContentResolver(), recipients, threadId, slides);
        Intent intent = new Intent(appContext, TransactionService.class);
        intent.putExtra("uri", messageUri.toString());
        intent.putExtra("type", TransactionService.TYPE_SEND);
        // Sending runs in the service, so the URI returned below shows that the message was
        // stored, not that it was sent.
        appContext.startService(intent);
        return messageUri;
    }

    private static Uri store(ContentResolver resolver, ContactList recipients, long threadId,
            List<List<PartSource>> slides) throws MmsException {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        // The MMS date column is in seconds, not milliseconds.
        values.put("date", System.currentTimeMillis() / 1000);
        // The message is the user's own outgoing one, so it is marked read and seen and does not
        // count as unread.
        values.put("read", 1);
        values.put("seen", 1);
        values.put("m_type", MESSAGE_TYPE_SEND_REQ);
        values.put("v", MMS_VERSION_1_2);
        values.put("ct_t", "application/vnd.wap.multipart.related");
        values.put("m_cls", "personal");
        // "T" plus the first 16 hex digits of a random UUID with dashes removed, 17 characters in
        // all. For example, a UUID starting 123e4567-e89b-12d3 gives T123e4567e89b12d3.
        values.put("tr_id", "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        values.put("exp", EXPIRY_SECONDS);
        values.put("pri", PRIORITY_NORMAL);
        values.put("rr", VALUE_NO);
        values.put("d_rpt", VALUE_NO);
        // The parts first, under a placeholder message id, then moved to the message, so that the
        // conversation never reads the message without them (as the platform's MMS store does)
        Uri partsUri = Uri.parse("content://mms/" + System.currentTimeMillis() + "/part");
        try {
            // The SMIL part takes seq 0, and media and text parts follow from seq 1 in slide
            // order, the same order smil lists them.
            insertPart(resolver, partsUri, new PartSource("application/smil", "smil.xml", smil(slides), null),
                    "<smil>", 0);
            int seq = 1;
            for (List<PartSource> slide : slides) {
                for (PartSource part : slide) {
                    insertPart(resolver, partsUri, part, "<" + part.name + ">", seq++);
                }
            }
        } catch (IOException e) {
            // An IOException for any part removes every part already inserted under the
            // placeholder id, and no message row is created.
            resolver.delete(partsUri, null, null);
            throw new MmsException("Cannot store the MMS parts", e);
        }
        // The message row is inserted only after every part has been written.
        Uri messageUri = resolver.insert(Uri.parse("content://mms/outbox"), values);
        if (messageUri == null) {
            throw new MmsException("Cannot store the MMS");
        }
        long id = ContentUris.parseId(messageUri);
        ContentValues message = new ContentValues(1);
        message.put("mid", id);
        // Moves every part from the placeholder id to the new message by setting its mid.
        resolver.update(partsUri, message, null, null);
        Uri addressUri = Uri.parse("content://mms/" + id + "/addr");
        // The From row holds the token instead of a number. One To row follows for each
        // recipient's number.
        insertAddress(resolver, addressUri, INSERT_ADDRESS_TOKEN, ADDRESS_FROM);
        for (ContactInfo recipient : recipients) {
            insertAddress(resolver, addressUri, recipient.getNumber(), ADDRESS_TO);
        }
        return ContentUris.withAppendedId(Uri.parse("content://mms"), id);
    }

    private static void insertPart(ContentResolver resolver, Uri partsUri, PartSource part, String contentId, int seq)
            throws IOException {
        ContentValues values = new ContentValues();
        values.put("seq", seq);
        values.put("ct", part.contentType);
        values.put("name", part.name);
        values.put("cl", part.name);
        values.put("cid", contentId);
        if (part.text != null) {
            values.put("chset", CHARSET_UTF8);
            values.put("text", part.text);
        }
        // The row must exist before its data can be written: the file's bytes go to the URI this
        // insert returns.
        Uri partUri = resolver.insert(partsUri, values);
        if (partUri == null) {
            throw new IOException("Cannot store part " + part.name);
        }
        if (part.file != null) {
            try (InputStream in = new FileInputStream(part.file);
                    OutputStream out = resolver.openOutputStream(partUri)) {
                // A null stream becomes an IOException, which makes store delete all parts of the
                // message.
                if (out == null) {
                    throw new IOException("Cannot write part " + part.name);
                }
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8192-byte chunks until read returns -1 at end of file. Both streams
                // are closed by the try block, even on failure.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    private static void insertAddress(ContentResolver resolver, Uri addressUri, String address, int type) {
        ContentValues values = new ContentValues(3);
        values.put("address", address);
        values.put("type", type);
        values.put("charset", CHARSET_UTF8);
        // The URI returned by the insert is not checked, so a failed address insert does not stop
        // the send.
        resolver.insert(addressUri, values);
    }

    /** The SMIL layout: one par per slide, each part in the region of its kind. */
    private static String smil(List<List<PartSource>> slides) {
        // Two regions: Image covers the top 80% of the screen and Text the bottom 20%.
        StringBuilder smil = new StringBuilder("<smil><head><layout><root-layout/>"
                + "<region id=\"Image\" top=\"0\" left=\"0\" height=\"80%\" width=\"100%\" fit=\"meet\"/>"
                + "<region id=\"Text\" top=\"80%\" left=\"0\" height=\"20%\" width=\"100%\" fit=\"scroll\"/>"
                + "</layout></head><body>");
        for (List<PartSource> slide : slides) {
            // Each slide is shown for 5000 ms before the next one.
            smil.append("<par dur=\"5000ms\">");
            for (PartSource part : slide) {
                String type = part.contentType.toLowerCase(Locale.US);
                // A vCard and any other type becomes a ref with no region. Audio also gets no
                // region, since it is not drawn.
                String element = type.startsWith("image/") ? "img" : type.startsWith("video/") ? "video"
                        : type.startsWith("audio/") ? "audio" : type.equals("text/plain") ? "text" : "ref";
                // The src matches the part's content location, which lets a player find the part.
                // It is HTML-encoded so that quotes or ampersands in a file name cannot break the
                // attribute.
                smil.append('<').append(element).append(" src=\"").append(TextUtils.htmlEncode(part.name))
                        .append('"');
                if (element.equals("img") || element.equals("video")) {
                    smil.append(" region=\"Image\"");
                } else if (element.equals("text")) {
                    smil.append(" region=\"Text\"");
                }
                // For example, a slide with photo.jpg and text_0.txt gives <par dur="5000ms"><img
                // src="photo.jpg" region="Image"/><text src="text_0.txt" region="Text"/></par>.
                smil.append("/>");
            }
            smil.append("</par>");
        }
        return smil.append("</body></smil>").toString();
    }
}
