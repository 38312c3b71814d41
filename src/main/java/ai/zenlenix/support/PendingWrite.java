package ai.zenlenix.support;

import android.net.Uri;

import java.io.BufferedOutputStream;

// Output handle for a media download: either a pending MediaStore row (API 29+) or a file.
public final class PendingWrite {
	public final BufferedOutputStream stream;
	public final long size;
	public final Uri uri;
	public final java.io.File file;
	public final String mimeType;
	/**
	 * Advanced by the writer; size is the total declared at open time, so the two can be compared
	 * once writing ends.
	 */
	public long bytesWritten;

	public PendingWrite(final BufferedOutputStream stream, final long size, final Uri uri,
			final java.io.File file, final String mimeType) {
		this.stream = stream;
		this.size = size;
		this.uri = uri;
		this.file = file;
		this.mimeType = mimeType;
	}
}
