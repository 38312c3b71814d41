package app.bridge;

/**
 * Update payload from {@code GET /app/update}: status ("required", "optional" or anything else),
 * latest_version_code, title, message and url; downloadUrl is opened by the "Update" button.
 */
public final class UpdateInfo {
    public final String status;
    public final int versionCode;
    public final String title;
    public final String message;
    public final String downloadUrl;

    public UpdateInfo(String status, int versionCode, String title, String message, String downloadUrl) {
        this.status = status;
        this.versionCode = versionCode;
        this.title = title;
        this.message = message;
        this.downloadUrl = downloadUrl;
    }
}
