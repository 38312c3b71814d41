package ai.zenlenix.support;

import java.io.File;

/**
 * One chunk of a split upload. size is stored as given, not read from the file.
 */
public final class UploadChunk {
    public final int index;
    public final int total;
    public final File file;
    public final String name;
    public final long size;
    public final String mimeType;

    public UploadChunk(int index, int total, File file, String name, long size,
                       String mimeType) {
        this.index = index;
        this.total = total;
        this.file = file;
        this.name = name;
        this.size = size;
        this.mimeType = mimeType;
    }
}
