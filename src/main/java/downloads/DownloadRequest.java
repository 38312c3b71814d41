package downloads;

/** A download for DownloadManager: the https URL, the User-Agent or null, the MIME type or null, the sanitized file name. */
public final class DownloadRequest {
    public final String url;
    public final String userAgent;
    public final String mimeType;
    public final String fileName;

    public DownloadRequest(String url, String userAgent, String mimeType, String fileName) {
        this.url = url;
        this.userAgent = userAgent;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }
}
