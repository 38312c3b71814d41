/*
 * Maps file extensions to MIME types through one static table that is filled when the class loads;
 * getMimeType normalizes its input, looks it up and returns null for anything not listed.
 */
package app.bridge;

/**
 * Extension → MIME type lookup. Unknown extensions map to null.
 */
public abstract class ExtensionMap {
    /**
     * Keys are lowercase and have no leading dot, which matches the key that getMimeType builds;
     * the values are the only MIME types the lookup can return.
     */
    public static final java.util.HashMap<String, String> mimeByExtension = new java.util.HashMap<>();
    static {
        mimeByExtension.put("jpg", "image/jpeg");
        mimeByExtension.put("jpeg", "image/jpeg");
        mimeByExtension.put("jpe", "image/jpeg");
        mimeByExtension.put("jfif", "image/jpeg");
        mimeByExtension.put("png", "image/png");
        mimeByExtension.put("gif", "image/gif");
        mimeByExtension.put("webp", "image/webp");
        mimeByExtension.put("bmp", "image/bmp");
        mimeByExtension.put("heic", "image/heic");
        mimeByExtension.put("heif", "image/heif");
        mimeByExtension.put("avif", "image/avif");
        mimeByExtension.put("svg", "image/svg+xml");
        mimeByExtension.put("tif", "image/tiff");
        mimeByExtension.put("tiff", "image/tiff");
        mimeByExtension.put("ico", "image/x-icon");
        mimeByExtension.put("jxl", "image/jxl");
        mimeByExtension.put("dng", "image/x-adobe-dng");
        // Several extensions share one type, for example m4v with mp4 and opus with oga, so the
        // table cannot be inverted into a unique extension per type.
        mimeByExtension.put("mp4", "video/mp4");
        mimeByExtension.put("m4v", "video/mp4");
        mimeByExtension.put("mov", "video/quicktime");
        mimeByExtension.put("webm", "video/webm");
        mimeByExtension.put("3gp", "video/3gpp");
        mimeByExtension.put("mp3", "audio/mpeg");
        mimeByExtension.put("m4a", "audio/mp4");
        mimeByExtension.put("aac", "audio/aac");
        mimeByExtension.put("wav", "audio/wav");
        mimeByExtension.put("ogg", "audio/ogg");
        mimeByExtension.put("oga", "audio/ogg");
        mimeByExtension.put("opus", "audio/ogg");
        mimeByExtension.put("pdf", "application/pdf");
        mimeByExtension.put("txt", "text/plain");
        mimeByExtension.put("csv", "text/csv");
        mimeByExtension.put("json", "application/json");
        mimeByExtension.put("zip", "application/zip");
    }

    /** Null unless the extension is in the table above
     * (trimmed, case-insensitive). */
    @androidx.annotation.Nullable
    public static String getMimeType(@androidx.annotation.Nullable String extension) {
        // Returning early here keeps trim from being called on null.
        if (extension == null) {
            return null;
        }
        // Example: " JPG " becomes "jpg" and gives image/jpeg, but ".png" gives null because the
        // dot is not stripped; Locale.US keeps case folding the same under any device locale.
        return mimeByExtension.get(extension.trim().toLowerCase(java.util.Locale.US));
    }
}
