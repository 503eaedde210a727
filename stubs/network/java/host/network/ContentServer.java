/*
 * Part of the stand-in for the operator's network (see NetworkServer): the HTTP content server of
 * file transfer over HTTP (/ft) and the sticker catalog server (/stickers). A sender POSTs the file
 * as multipart/form-data (parts "tid", "File" and the optional "Thumbnail"); the server keeps it
 * and answers with the file-info document (application/vnd.gsma.rcs-ft-http+xml) that holds the
 * download URL of each part, which the receiver then GETs. An empty POST, the sender's first
 * request, is answered 204. /stickers serves the catalogs and packs found under the stickers
 * folder of the data folder; a catalog names its images at {stickers}, which is replaced by the
 * server's own address of that folder.
 */
package host.network;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

final class ContentServer {

    static final String TRANSFER = "/ft";
    static final String STICKERS = "/stickers";

    /** How long an uploaded file stays to be downloaded */
    private static final long KEEP_MILLIS = 7L * 24 * 3600 * 1000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class StoredFile {
        final byte[] data;
        final String contentType;
        final String name;
        final long until;

        StoredFile(byte[] data, String contentType, String name, long until) {
            this.data = data;
            this.contentType = contentType;
            this.name = name;
            this.until = until;
        }
    }

    /** A part of a multipart/form-data body */
    private static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;
    }

    private final NetworkServer server;
    private final Map<String, StoredFile> files = new ConcurrentHashMap<String, StoredFile>();

    ContentServer(NetworkServer server) {
        this.server = server;
    }

    void handleTransfer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(method)) {
            if (body.length == 0) {
                // An empty POST always gets 204 here, so no credentials are ever asked for; an
                // operator's content server may instead answer this first request with 401 and a
                // digest challenge before the upload.
                send(exchange, 204, null, null);
                return;
            }
            String boundary = boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
            Part file = null;
            Part thumbnail = null;
            if (boundary != null) {
                for (Part part : parts(body, boundary)) {
                    if ("File".equalsIgnoreCase(part.name)) {
                        file = part;
                    } else if ("Thumbnail".equalsIgnoreCase(part.name)) {
                        thumbnail = part;
                    }
                }
            }
            if (file == null) {
                send(exchange, 400, null, null);
                return;
            }
            long until = System.currentTimeMillis() + KEEP_MILLIS;
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<file xmlns=\"urn:gsma:params:xml:ns:rcs:rcs:fthttp\">\n");
            if (thumbnail != null) {
                xml.append(fileInfo("thumbnail", store(thumbnail, until), thumbnail, until));
            }
            xml.append(fileInfo("file", store(file, until), file, until));
            xml.append("</file>\n");
            send(exchange, 200, "application/vnd.gsma.rcs-ft-http+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method)) {
            String id = AutoConfigServer.query(exchange.getRequestURI().getRawQuery()).get("id");
            StoredFile stored = id == null ? null : files.get(id);
            if (stored == null || stored.until < System.currentTimeMillis()) {
                send(exchange, 404, null, null);
                return;
            }
            if (stored.name != null) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + stored.name + "\"");
            }
            send(exchange, 200, stored.contentType, stored.data);
        } else {
            send(exchange, 405, null, null);
        }
    }

    private String store(Part part, long until) {
        String id = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        files.put(id, new StoredFile(part.data, part.contentType, part.fileName, until));
        return id;
    }

    private String fileInfo(String type, String id, Part part, long until) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("  <file-info type=\"").append(type).append("\">\n");
        xml.append("    <file-size>").append(part.data.length).append("</file-size>\n");
        if (part.fileName != null) {
            xml.append("    <file-name>").append(escape(part.fileName)).append("</file-name>\n");
        }
        xml.append("    <content-type>").append(escape(part.contentType)).append("</content-type>\n");
        xml.append("    <data url=\"").append(server.getHttpBase()).append(TRANSFER).append("/download?id=").append(id)
                .append("\" until=\"").append(format.format(new Date(until))).append("\"/>\n");
        return xml.append("  </file-info>\n").toString();
    }

    void handleStickers(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        File root = new File(server.settings.dataDir, "stickers").getCanonicalFile();
        String path = exchange.getRequestURI().getPath().substring(STICKERS.length());
        File file = new File(root, path).getCanonicalFile();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (file.getName().equals("catalog")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{stickers}", server.getHttpBase() + STICKERS)
                    .getBytes(StandardCharsets.UTF_8);
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type == null ? "application/octet-stream" : type, body);
    }

    private static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            return null;
        }
        String b = SipMessage.param(contentType, "boundary");
        return b == null || b.isEmpty() ? null : b;
    }

    private static List<Part> parts(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<Part>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            headersStart = skipLineEnd(body, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            Part part = new Part();
            for (String line : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Disposition")) {
                    part.name = SipMessage.param(value, "name");
                    part.fileName = SipMessage.param(value, "filename");
                } else if (name.equalsIgnoreCase("Content-Type")) {
                    part.contentType = value;
                }
            }
            int dataEnd = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            part.data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
            if (part.contentType == null) {
                part.contentType = "application/octet-stream";
            }
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static int skipLineEnd(byte[] body, int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        int length = body == null ? 0 : body.length;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
