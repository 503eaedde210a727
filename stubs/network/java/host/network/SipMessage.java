/*
 * Part of the stand-in for the operator's network (see NetworkServer): one SIP message as RFC 3261
 * puts it on the wire, read from a stream and written back, with the header and URI helpers that
 * the registrar, the proxy and the presence server use. Written for the server alone; it shares
 * nothing with the app's own SIP stack.
 */
package host.network;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Parses and writes SIP messages. read turns a stream into a start line, an ordered header list
 * and a Content-Length-sized body, expanding compact names and joining continuation lines. toBytes
 * always rewrites Content-Length from the body. The helpers pick apart header values and URIs. It
 * accepts and checks less than RFC 3261 asks of a SIP parser.
 */
final class SipMessage {

    private static final String[][] COMPACT = {
        { "i", "Call-ID" }, { "m", "Contact" }, { "e", "Content-Encoding" }, { "l", "Content-Length" },
        { "c", "Content-Type" }, { "f", "From" }, { "s", "Subject" }, { "k", "Supported" },
        { "t", "To" }, { "v", "Via" }, { "o", "Event" }, { "u", "Allow-Events" }, { "r", "Refer-To" },
        { "b", "Referred-By" }, { "x", "Session-Expires" }, { "a", "Accept-Contact" } };

    /** Request method, null for a response */
    String method;
    String requestUri;
    int status;
    String reason;
    /** Header lines in their order: name, value */
    final List<String[]> headers = new ArrayList<String[]>();
    byte[] body = new byte[0];

    static SipMessage request(String method, String requestUri) {
        SipMessage m = new SipMessage();
        m.method = method;
        m.requestUri = requestUri;
        return m;
    }

    boolean isRequest() {
        return method != null;
    }

    /**
     * Reads the next message; blank lines between messages (keep-alives) are skipped.
     *
     * @return the message, or null at the end of the stream
     */
    static SipMessage read(InputStream in) throws IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                return null;
            }
        } while (line.isEmpty());
        SipMessage m = new SipMessage();
        // The protocol version of a request start line is never checked, so any third token is
        // accepted, whereas RFC 3261 lets a server refuse an unsupported version with 505.
        String[] start = line.split(" ", 3);
        if (start.length < 3) {
            throw new IOException("Bad start line: " + line);
        }
        if (start[0].startsWith("SIP/")) {
            m.status = Integer.parseInt(start[1]);
            m.reason = start[2];
        } else {
            m.method = start[0];
            m.requestUri = start[1];
        }
        String previous = null;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && previous != null) {
                String[] last = m.headers.get(m.headers.size() - 1);
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new IOException("Bad header: " + line);
            }
            previous = fullName(line.substring(0, colon).trim());
            m.headers.add(new String[] { previous, line.substring(colon + 1).trim() });
        }
        if (line == null) {
            throw new EOFException("Message cut short");
        }
        String length = m.header("Content-Length");
        // A message without Content-Length is read as having an empty body here, though RFC 3261
        // makes that header mandatory on stream transports such as TCP.
        int size = length == null ? 0 : Integer.parseInt(length.trim());
        m.body = new byte[size];
        int read = 0;
        while (read < size) {
            int n = in.read(m.body, read, size - read);
            if (n < 0) {
                throw new EOFException("Body cut short");
            }
            read += n;
        }
        return m;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int end = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, end, StandardCharsets.UTF_8);
            }
            line.write(b);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static String fullName(String name) {
        for (String[] pair : COMPACT) {
            if (pair[0].equalsIgnoreCase(name)) {
                return pair[1];
            }
        }
        return name;
    }

    byte[] toBytes() {
        setHeader("Content-Length", String.valueOf(body.length));
        StringBuilder text = new StringBuilder();
        if (isRequest()) {
            text.append(method).append(' ').append(requestUri).append(" SIP/2.0\r\n");
        } else {
            text.append("SIP/2.0 ").append(status).append(' ').append(reason).append("\r\n");
        }
        for (String[] header : headers) {
            text.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        text.append("\r\n");
        byte[] head = text.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    /** @return the first value of the header, or null */
    String header(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    /** @return every value of the header, comma-separated values split apart */
    List<String> headerValues(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                values.addAll(splitList(header[1]));
            }
        }
        return values;
    }

    void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    /** Adds the header above all others of that name */
    void pushHeader(String name, String value) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.add(i, new String[] { name, value });
                return;
            }
        }
        headers.add(new String[] { name, value });
    }

    void setHeader(String name, String value) {
        removeHeader(name);
        headers.add(new String[] { name, value });
    }

    void removeHeader(String name) {
        for (Iterator<String[]> it = headers.iterator(); it.hasNext();) {
            if (it.next()[0].equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    /**
     * Removes the topmost value of a header, which may share its line with others.
     *
     * @return the value removed, or null
     */
    String popHeader(String name) {
        for (int i = 0; i < headers.size(); i++) {
            String[] header = headers.get(i);
            if (header[0].equalsIgnoreCase(name)) {
                List<String> values = splitList(header[1]);
                if (values.size() <= 1) {
                    headers.remove(i);
                } else {
                    header[1] = String.join(", ", values.subList(1, values.size()));
                }
                return values.isEmpty() ? null : values.get(0);
            }
        }
        return null;
    }

    /** @return the topmost value of the header, or null */
    String topHeader(String name) {
        String value = header(name);
        if (value == null) {
            return null;
        }
        List<String> values = splitList(value);
        return values.isEmpty() ? null : values.get(0);
    }

    String cseqMethod() {
        String cseq = header("CSeq");
        return cseq == null ? "" : cseq.trim().substring(cseq.trim().indexOf(' ') + 1).trim();
    }

    /**
     * A response to this request with the headers RFC 3261 copies; a To without tag gets the one
     * given.
     */
    SipMessage response(int code, String text, String toTag) {
        SipMessage r = new SipMessage();
        r.status = code;
        r.reason = text;
        for (String[] header : headers) {
            String name = header[0];
            if (name.equalsIgnoreCase("Via") || name.equalsIgnoreCase("From") || name.equalsIgnoreCase("Call-ID")
                    || name.equalsIgnoreCase("CSeq")) {
                r.addHeader(name, header[1]);
            } else if (name.equalsIgnoreCase("To")) {
                String to = header[1];
                if (toTag != null && param(to, "tag") == null && code > 100) {
                    to = to + ";tag=" + toTag;
                }
                r.addHeader(name, to);
            }
        }
        return r;
    }

    /** Splits a header value at commas that are outside quotes and angle brackets */
    static List<String> splitList(String value) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Every double quote flips the quoted state, so an escaped quote (\") inside a quoted
            // string ends it early here, while RFC 3261 treats such a quoted-pair as part of the
            // string.
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '<') {
                depth++;
            } else if (!quoted && c == '>') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(value.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = value.substring(start).trim();
        if (!last.isEmpty()) {
            parts.add(last);
        }
        return parts;
    }

    /**
     * @return the URI of a name-addr ("Bob" &lt;sip:b@x&gt;;tag=1) or addr-spec header value
     */
    static String uriOf(String value) {
        if (value == null) {
            return null;
        }
        int open = value.indexOf('<');
        if (open >= 0) {
            int close = value.indexOf('>', open);
            return value.substring(open + 1, close < 0 ? value.length() : close).trim();
        }
        int semi = value.indexOf(';');
        return (semi < 0 ? value : value.substring(0, semi)).trim();
    }

    /**
     * @return a header parameter (after the URI of a name-addr, or after the first ';'), "" for a
     *         parameter without value, null when absent
     */
    static String param(String value, String name) {
        if (value == null) {
            return null;
        }
        int from = value.indexOf('>');
        // Parameters are split at every ';', even one inside a quoted value, which RFC 3261 allows
        // in a quoted-string; such a value comes back cut short.
        String[] parts = (from >= 0 ? value.substring(from + 1) : value).split(";");
        for (int i = from >= 0 ? 0 : 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            String key = (eq < 0 ? parts[i] : parts[i].substring(0, eq)).trim();
            if (key.equalsIgnoreCase(name)) {
                return eq < 0 ? "" : unquote(parts[i].substring(eq + 1).trim());
            }
        }
        return null;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * The user a SIP or tel URI names, as the registrar keys it: "sip:+1555@dom;user=phone",
     * "tel:+1555" and "+1555@dom" all give "+1555"; visual separators of a number are dropped.
     *
     * @return the key, or null for a URI without user part
     */
    static String userKey(String uri) {
        if (uri == null) {
            return null;
        }
        String u = uri.trim();
        String lower = u.toLowerCase(Locale.ROOT);
        boolean tel = lower.startsWith("tel:");
        if (tel) {
            u = u.substring(4);
        } else if (lower.startsWith("sip:")) {
            u = u.substring(4);
        } else if (lower.startsWith("sips:")) {
            u = u.substring(5);
        }
        int at = u.indexOf('@');
        if (at < 0 && !tel && uri.toLowerCase(Locale.ROOT).matches("sips?:.*")) {
            return null;
        }
        String user = at < 0 ? u : u.substring(0, at);
        int semi = user.indexOf(';');
        if (semi >= 0) {
            user = user.substring(0, semi);
        }
        if (user.matches("\\+?[0-9().\\- ]+")) {
            user = user.replaceAll("[().\\- ]", "");
        }
        return user.isEmpty() ? null : user;
    }

    /** @return host and port of a SIP URI ("sip:u@h:5060;transport=tcp" gives "h:5060") */
    static String hostPort(String uri) {
        String u = uri.trim();
        int colon = u.indexOf(':');
        u = u.substring(colon + 1);
        int at = u.indexOf('@');
        if (at >= 0) {
            u = u.substring(at + 1);
        }
        int end = u.length();
        for (char c : new char[] { ';', '?', '>' }) {
            int i = u.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return u.substring(0, end);
    }

    /** @return the value of a URI parameter of a SIP URI (";pres-list=rcs"), or null */
    static String uriParam(String uri, String name) {
        String[] parts = uri.split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            String key = eq < 0 ? parts[i] : parts[i].substring(0, eq);
            if (key.trim().equalsIgnoreCase(name)) {
                return eq < 0 ? "" : parts[i].substring(eq + 1).trim();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return new String(toBytes(), StandardCharsets.UTF_8);
    }
}
