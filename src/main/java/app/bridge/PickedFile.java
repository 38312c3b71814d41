/*
 * Immutable pair of a file and its MIME type, which PickRecovery sets to "" when unknown.
 */
package app.bridge;

import java.io.File;

public final class PickedFile {
    public final File file;
    public final String mimeType;

    public PickedFile(String mimeType, File file) {
        this.file = file;
        this.mimeType = mimeType;
    }
}
