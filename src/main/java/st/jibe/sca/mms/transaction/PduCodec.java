/*
 * Encodes send requests and decodes retrieved messages in the WSP binary form. composeSendRequest
 * writes header fields, then a multipart body, through Writer. parse walks the bytes with Reader,
 * reading header fields until the content type, which ends the header list, and then the parts.
 * Both sides share the same value forms: single-octet codes with the high bit set, zero-terminated
 * text, short or uintvar value lengths, and uintvar counts.
 */
package st.jibe.sca.mms.transaction;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The binary form of the MMS messages this app exchanges with the carrier's MMS centre
 * (OMA MMS encapsulation over WSP): composing the send request of a stored message, and reading
 * the header fields and parts of a retrieved message.
 */
final class PduCodec {

    /**
     * Message type values sent after the message-type field code.
     */
    static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;

    /**
     * Field codes; on the wire each goes out with the high bit set, so FIELD_TO (0x17) is written
     * as 0x97, and parse masks that bit off again.
     */
    private static final int FIELD_CONTENT_TYPE = 0x04;
    private static final int FIELD_DATE = 0x05;
    private static final int FIELD_DELIVERY_REPORT = 0x06;
    private static final int FIELD_FROM = 0x09;
    private static final int FIELD_MESSAGE_ID = 0x0B;
    private static final int FIELD_MESSAGE_TYPE = 0x0C;
    private static final int FIELD_MMS_VERSION = 0x0D;
    private static final int FIELD_READ_REPORT = 0x10;
    private static final int FIELD_SUBJECT = 0x16;
    private static final int FIELD_TO = 0x17;
    private static final int FIELD_TRANSACTION_ID = 0x18;

    /**
     * Part header and content-type parameter codes, also written with the high bit set.
     */
    private static final int PART_CONTENT_LOCATION = 0x0E;
    private static final int PART_CONTENT_ID = 0x40;
    private static final int PARAM_CHARSET = 0x01;
    private static final int PARAM_NAME = 0x05;
    private static final int PARAM_TYPE = 0x09;
    private static final int PARAM_START = 0x0A;
    private static final int PARAM_NAME_1_4 = 0x17;

    private static final int MULTIPART_RELATED = 0x33;
    private static final int ADDRESS_PRESENT = 0x80;
    private static final int INSERT_ADDRESS = 0x81;
    private static final int VALUE_NO = 0x81;
    /**
     * 106 is the IANA number for UTF-8; written as the short integer 0x80|106, that is 0xEA.
     */
    private static final int CHARSET_UTF8 = 106;

    /**
     * Indexed by the low seven bits of a well-known content-type code; wellKnown turns empty slots
     * and codes past the end into application/octet-stream.
     */
    private static final String[] WELL_KNOWN_TYPES = new String[0x34];

    static {
        WELL_KNOWN_TYPES[0x02] = "text/html";
        WELL_KNOWN_TYPES[0x03] = "text/plain";
        WELL_KNOWN_TYPES[0x06] = "text/x-vCalendar";
        WELL_KNOWN_TYPES[0x07] = "text/x-vCard";
        WELL_KNOWN_TYPES[0x1D] = "image/gif";
        WELL_KNOWN_TYPES[0x1E] = "image/jpeg";
        WELL_KNOWN_TYPES[0x1F] = "image/tiff";
        WELL_KNOWN_TYPES[0x20] = "image/png";
        WELL_KNOWN_TYPES[0x21] = "image/vnd.wap.wbmp";
        WELL_KNOWN_TYPES[0x23] = "application/vnd.wap.multipart.mixed";
        WELL_KNOWN_TYPES[0x26] = "application/vnd.wap.multipart.alternative";
        WELL_KNOWN_TYPES[MULTIPART_RELATED] = "application/vnd.wap.multipart.related";
    }

    /** A part of a message: its content type, identifiers and data. */
    static final class Part {
        /**
         * A charset of 0 means none was given, and the composer then writes the bare type.
         */
        String contentType;
        String contentId;
        String contentLocation;
        String name;
        int charset;
        byte[] data;
    }

    /** What a retrieved message says of itself, and its parts. */
    static final class Message {
        int messageType;
        String transactionId;
        String messageId;
        String subject;
        String from;
        long date;
        String contentType;
        /**
         * parse stops reading header fields once contentType is set.
         */
        final List<Part> parts = new ArrayList<Part>();
    }

    private PduCodec() {
    }

    /**
     * The send request of a message: its transaction id, recipients (numbers), subject and parts,
     * the first of which is its SMIL layout.
     */
    static byte[] composeSendRequest(String transactionId, List<String> recipients, String subject, List<Part> parts) {
        Writer out = new Writer();
        out.field(FIELD_MESSAGE_TYPE).octet(MESSAGE_TYPE_SEND_REQ);
        out.field(FIELD_TRANSACTION_ID).text(transactionId);
        out.field(FIELD_MMS_VERSION).octet(0x92);
        // A From value of length 1 holding the insert-address token leaves the sender's address
        // for the receiving side to fill in.
        out.field(FIELD_FROM).valueLength(1).octet(INSERT_ADDRESS);
        for (String recipient : recipients) {
            // Each recipient gets the "/TYPE=PLMN" address type; on the parse side stripType
            // removes such a suffix from From.
            out.field(FIELD_TO).text(recipient + "/TYPE=PLMN");
        }
        if (subject != null && subject.length() > 0) {
            // The value length counts the charset octet plus the terminated text: "Hi" gives 3
            // text bytes, so the length is 4, then 0xEA, 'H', 'i', 0.
            byte[] text = terminated(subject);
            out.field(FIELD_SUBJECT).valueLength(text.length + 1).octet(0x80 | CHARSET_UTF8).bytes(text);
        }
        out.field(FIELD_DELIVERY_REPORT).octet(VALUE_NO);
        out.field(FIELD_READ_REPORT).octet(VALUE_NO);
        // The content type is built in its own Writer so that its length is known before the
        // length prefix is written. The start and type parameters name the first part, so the
        // caller puts the SMIL part first and gives it a content id and type; an empty list gives
        // the bare multipart type.
        Writer type = new Writer();
        type.octet(0x80 | MULTIPART_RELATED);
        if (!parts.isEmpty()) {
            type.field(PARAM_START).text(parts.get(0).contentId);
            type.field(PARAM_TYPE).text(parts.get(0).contentType);
        }
        out.field(FIELD_CONTENT_TYPE).valueLength(type.size()).bytes(type.toByteArray());
        out.uintvar(parts.size());
        for (Part part : parts) {
            Writer headers = new Writer();
            byte[] partType = terminated(part.contentType);
            // With a charset, the type takes the general form: its length is the type bytes plus
            // the parameter code and the charset octet, hence +2.
            if (part.charset != 0) {
                headers.valueLength(partType.length + 2).bytes(partType).field(PARAM_CHARSET).octet(0x80 | part.charset);
            } else {
                headers.bytes(partType);
            }
            if (part.contentId != null) {
                // The content id is written as a quoted string, a quote octet then the terminated
                // text; Reader.text skips that quote.
                headers.field(PART_CONTENT_ID).octet('"').bytes(terminated(part.contentId));
            }
            if (part.contentLocation != null) {
                headers.field(PART_CONTENT_LOCATION).text(part.contentLocation);
            }
            byte[] data = part.data == null ? new byte[0] : part.data;
            // Each part is its header length, data length, headers and data, in that order; null
            // data becomes zero-length data.
            out.uintvar(headers.size()).uintvar(data.length).bytes(headers.toByteArray()).bytes(data);
        }
        return out.toByteArray();
    }

    /**
     * Reads a retrieved message.
     *
     * @throws IllegalArgumentException when the data is not a well-formed message
     */
    static Message parse(byte[] pdu) {
        Reader in = new Reader(pdu);
        Message message = new Message();
        while (in.hasMore() && message.contentType == null) {
            int field = in.octet() & 0x7F;
            switch (field) {
                case FIELD_MESSAGE_TYPE:
                    message.messageType = in.octet();
                    break;
                case FIELD_TRANSACTION_ID:
                    message.transactionId = in.text();
                    break;
                case FIELD_MESSAGE_ID:
                    message.messageId = in.text();
                    break;
                case FIELD_SUBJECT:
                    message.subject = in.encodedString();
                    break;
                case FIELD_DATE:
                    message.date = in.longInteger();
                    break;
                case FIELD_FROM: {
                    // The end is computed before the token is read, so seek(end) lands after the
                    // value whether or not an address followed.
                    int end = in.valueLength() + in.position();
                    if (in.octet() == ADDRESS_PRESENT) {
                        message.from = stripType(in.encodedString());
                    }
                    in.seek(end);
                    break;
                }
                case FIELD_CONTENT_TYPE:
                    message.contentType = in.contentType(null);
                    break;
                default:
                    in.skipValue();
                    break;
            }
        }
        // A body that is not multipart becomes a single part holding all remaining bytes; with no
        // content type at all, the message has no parts.
        if (message.contentType == null || !message.contentType.startsWith("application/vnd.wap.multipart")) {
            if (message.contentType != null && in.hasMore()) {
                Part part = new Part();
                part.contentType = message.contentType;
                part.data = in.rest();
                message.parts.add(part);
            }
            return message;
        }
        int count = in.uintvar();
        for (int i = 0; i < count; i++) {
            int headersLength = in.uintvar();
            int dataLength = in.uintvar();
            // Computed after both lengths have been read, so it marks where this part's headers
            // stop.
            int headersEnd = in.position() + headersLength;
            Part part = new Part();
            part.contentType = in.contentType(part);
            // Known headers come as high-bit codes. Any other high-bit header has its value
            // skipped. A header below 0x80 starts a text name, so the reader steps back one octet,
            // reads the name as text, then skips its value.
            while (in.position() < headersEnd) {
                int header = in.octet();
                if (header == (0x80 | PART_CONTENT_ID)) {
                    part.contentId = stripBrackets(in.text());
                } else if (header == (0x80 | PART_CONTENT_LOCATION)) {
                    part.contentLocation = in.text();
                } else if (header >= 0x80) {
                    in.skipValue();
                } else {
                    in.seek(in.position() - 1);
                    in.text();
                    in.skipValue();
                }
            }
            // Jumping to headersEnd, whatever the loop consumed, keeps the data read aligned with
            // the declared header length.
            in.seek(headersEnd);
            part.data = in.bytes(dataLength);
            message.parts.add(part);
        }
        return message;
    }

    /**
     * Example: "+15550100/TYPE=PLMN" becomes "+15550100"; an address without the suffix is
     * returned as it is.
     */
    private static String stripType(String address) {
        if (address == null) {
            return null;
        }
        int type = address.indexOf("/TYPE=");
        return type >= 0 ? address.substring(0, type) : address;
    }

    private static String stripBrackets(String id) {
        if (id != null && id.startsWith("<") && id.endsWith(">")) {
            return id.substring(1, id.length() - 1);
        }
        return id;
    }

    /**
     * UTF-8 bytes plus one trailing zero; the new array starts zero-filled, so its last octet is
     * already the terminator.
     */
    private static byte[] terminated(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, out, 0, bytes.length);
        return out;
    }

    /**
     * Appends octets to a growing buffer; every method returns this so that calls chain in wire
     * order.
     */
    private static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer field(int code) {
            return octet(0x80 | code);
        }

        Writer octet(int value) {
            out.write(value);
            return this;
        }

        Writer bytes(byte[] data) {
            out.write(data, 0, data.length);
            return this;
        }

        /**
         * A text whose first octet is 0x80 or above gets a 0x7F quote in front so it is not read
         * as a short integer; an empty string is just the zero octet and gets no quote.
         */
        Writer text(String value) {
            byte[] bytes = terminated(value);
            if ((bytes[0] & 0xFF) >= 0x80) {
                octet(0x7F);
            }
            return bytes(bytes);
        }

        /**
         * Lengths 0 to 30 take one octet; longer ones take 31 followed by a uintvar, so 40 becomes
         * 0x1F, 0x28.
         */
        Writer valueLength(int length) {
            if (length < 31) {
                return octet(length);
            }
            return octet(31).uintvar(length);
        }

        /**
         * Seven-bit groups, most significant first, with the high bit set on all but the last and
         * leading zero groups left out. Example: 300 = 2·128 + 44 gives 0x82, 0x2C, and 0 gives a
         * single 0x00.
         */
        Writer uintvar(int value) {
            int shift = 28;
            boolean started = false;
            for (; shift > 0; shift -= 7) {
                int group = (value >>> shift) & 0x7F;
                if (group != 0 || started) {
                    octet(group | 0x80);
                    started = true;
                }
            }
            return octet(value & 0x7F);
        }

        int size() {
            return out.size();
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }

    /**
     * A cursor over the whole message. Every read checks bounds and throws
     * IllegalArgumentException when the data runs out, which is how parse reports short data.
     */
    private static final class Reader {
        private final byte[] data;
        private int position;

        Reader(byte[] data) {
            this.data = data;
        }

        boolean hasMore() {
            return position < data.length;
        }

        int position() {
            return position;
        }

        void seek(int to) {
            if (to < 0 || to > data.length) {
                throw new IllegalArgumentException("Truncated MMS");
            }
            position = to;
        }

        int octet() {
            if (position >= data.length) {
                throw new IllegalArgumentException("Truncated MMS");
            }
            return data[position++] & 0xFF;
        }

        int peek() {
            if (position >= data.length) {
                throw new IllegalArgumentException("Truncated MMS");
            }
            return data[position] & 0xFF;
        }

        byte[] bytes(int length) {
            if (length < 0 || position + length > data.length) {
                throw new IllegalArgumentException("Truncated MMS");
            }
            byte[] out = new byte[length];
            System.arraycopy(data, position, out, 0, length);
            position += length;
            return out;
        }

        byte[] rest() {
            return bytes(data.length - position);
        }

        /**
         * Shifts in seven bits per octet until an octet with the high bit clear: 0x82, 0x2C reads
         * back as 300.
         */
        int uintvar() {
            int value = 0;
            int b;
            do {
                b = octet();
                value = (value << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
            return value;
        }

        /**
         * 0 to 30 is the length itself, and 31 means a uintvar follows; any higher octet is not a
         * length and throws.
         */
        int valueLength() {
            int first = octet();
            if (first < 31) {
                return first;
            }
            if (first == 31) {
                return uintvar();
            }
            throw new IllegalArgumentException("Bad value length " + first);
        }

        /**
         * Skips one leading quote or 0x7F, then reads through the zero terminator; the returned
         * string leaves the terminator out. Text with no terminator runs into the bounds check.
         */
        String text() {
            if (peek() == 0x7F || peek() == '"') {
                position++;
            }
            int start = position;
            while (octet() != 0) {
                // read up to the terminating zero
            }
            return new String(data, start, position - start - 1, StandardCharsets.UTF_8);
        }

        /**
         * An octet of 0x80 or more is a short integer, its low seven bits; otherwise it gives the
         * count of big-endian octets that follow, so 0x02 0x01 0x00 reads as 256.
         */
        long longInteger() {
            int length = octet();
            if (length >= 0x80) {
                return length & 0x7F;
            }
            long value = 0;
            for (int i = 0; i < length; i++) {
                value = (value << 8) | octet();
            }
            return value;
        }

        /**
         * A first octet of 0x20 or more, or 0, is plain text. Otherwise a value length, a charset
         * and the text follow. The charset is read and ignored, so the text is always decoded as
         * UTF-8, and seek(end) steps over anything left.
         */
        String encodedString() {
            int first = peek();
            if (first >= 0x20 || first == 0) {
                return text();
            }
            int end = valueLength() + position;
            if (peek() >= 0x80) {
                octet();
            } else {
                longInteger();
            }
            String value = text();
            seek(end);
            return value;
        }

        /** A content type, with its parameters read into the part when one is given. */
        String contentType(Part part) {
            int first = peek();
            if (first >= 0x80) {
                return wellKnown(octet() & 0x7F);
            }
            if (first >= 0x20) {
                return text();
            }
            int end = valueLength() + position;
            String type = peek() >= 0x80 ? wellKnown(octet() & 0x7F) : text();
            while (position < end) {
                int parameter = octet();
                if (parameter == (0x80 | PARAM_CHARSET) && part != null) {
                    part.charset = (int) (peek() >= 0x80 ? octet() & 0x7F : longInteger());
                } else if ((parameter == (0x80 | PARAM_NAME) || parameter == (0x80 | PARAM_NAME_1_4)) && part != null) {
                    part.name = text();
                } else if (parameter >= 0x80) {
                    skipValue();
                } else {
                    seek(position - 1);
                    text();
                    skipValue();
                }
            }
            seek(end);
            return type;
        }

        /** Skips a value of a field it does not read, by the general WSP value forms. */
        void skipValue() {
            int first = peek();
            if (first < 31) {
                int length = octet();
                seek(position + length);
            } else if (first == 31) {
                octet();
                int length = uintvar();
                seek(position + length);
            } else if (first < 0x80) {
                text();
            } else {
                octet();
            }
        }

        private static String wellKnown(int code) {
            String type = code < WELL_KNOWN_TYPES.length ? WELL_KNOWN_TYPES[code] : null;
            return type != null ? type : "application/octet-stream";
        }
    }
}
