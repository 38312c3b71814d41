package app.bridge;

/**
 * Update payload from {@code GET /app/update}; downloadUrl is opened by the "Update" button.
 */
public final class UpdateInfo {
    public final String versionName;
    public final int versionCode;
    public final String releaseNotes;
    public final String checksum;
    public final String downloadUrl;

    public UpdateInfo(String versionName, int versionCode, String releaseNotes, String checksum, String downloadUrl) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.releaseNotes = releaseNotes;
        this.checksum = checksum;
        this.downloadUrl = downloadUrl;
    }
}
