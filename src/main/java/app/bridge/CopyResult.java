package app.bridge;

import java.io.File;

/**
 * The copy result for one picked URI: its index, outcome (1 copied, 2 passed through, 3 no
 * extension, 4 empty, 5 file too large, 6 pick too large, 7 read error, 8 write error), the copied
 * file and its MIME type, the byte count and an error detail. sizeBytes is stored as given.
 */
public final class CopyResult {
    public final int index;
    public final int outcome;
    public final File copiedFile;
    public final String mimeType;
    public final long sizeBytes;
    public final String detail;

    public CopyResult(int index, int outcome, File copiedFile, String mimeType, long sizeBytes,
                       String detail) {
        this.index = index;
        this.outcome = outcome;
        this.copiedFile = copiedFile;
        this.mimeType = mimeType;
        this.sizeBytes = sizeBytes;
        this.detail = detail;
    }
}
