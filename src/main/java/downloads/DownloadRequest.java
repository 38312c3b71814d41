package downloads;

/**
 * A download for DownloadManager: a is the https URL, b the User-Agent or null, c the MIME type or
 * null, d the sanitized file name.
 */
public final class DownloadRequest {
    public final String a;
    public final String b;
    public final String c;
    public final String d;

    public DownloadRequest(String url, String userAgent, String mimeType, String fileName) {
        this.a = url;
        this.b = userAgent;
        this.c = mimeType;
        this.d = fileName;
    }
}
