/*
 * An immutable value parsed from one file-info element: the name, size, content type and the URL
 * of its data element. parse builds one for the file and one for any thumbnail, and download reads
 * the URL and size.
 */
package st.jibe.sdk.filetransfer.http.message;

/**
 * One file-info part of an HTTP file transfer message: the file itself or its thumbnail, as the
 * content server holds it.
 */
public class FileInfo {

    private final String fileName;
    /**
     * 0 when the document gives no file-size.
     */
    private final long size;
    private final String contentType;
    private final String url;

    public FileInfo(String fileName, long size, String contentType, String url) {
        this.fileName = fileName;
        this.size = size;
        this.contentType = contentType;
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * @return where the content server serves the content
     */
    public String getUrl() {
        return url;
    }
}
