/*
 * Decodes notification images on a single-thread executor that keeps at most four queued tasks,
 * downsamples large images so neither side exceeds 2048 pixels, and accepts only plain https URLs.
 */
package ai.zenlenix.support;

import android.graphics.Bitmap;

import java.util.concurrent.TimeUnit;

// Notification image helpers: a bounded decode executor, downsampled decoding and https URL checks.
public abstract class ImageDecoder {
	/**
	 * With a core size of 0 and a maximum of 1, one thread runs tasks and ends after 10 idle
	 * seconds; when a fifth task arrives while four are queued, the oldest queued task is dropped
	 * and no exception is thrown.
	 */
	public static final java.util.concurrent.ThreadPoolExecutor decodeExecutor =
		new java.util.concurrent.ThreadPoolExecutor(
		0,
		1,
		10L,
		TimeUnit.SECONDS,
		new java.util.concurrent.ArrayBlockingQueue<>(4),
		new NamedThreadFactory(0),
		new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy());

	public static Bitmap decodeBitmap(final byte[] image) {
		if (image.length == 0) return null;
		final android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
		// The bounds-only pass leaves the width and height non-positive when the bytes cannot be
		// read, so the method returns null without a full decode.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
		final android.graphics.BitmapFactory.Options decode = new android.graphics.BitmapFactory.Options();
		decode.inSampleSize = 1;
		// Doubles the sample size until both sides fit; for 5000x3000 the size goes 1, 2, 4, since
		// 2500 still exceeds 2048.
		while (bounds.outWidth / decode.inSampleSize > 2048 || bounds.outHeight / decode.inSampleSize > 2048) {
			decode.inSampleSize *= 2;
		}
		return android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length, decode);
	}

	public static boolean isHttpsUrl(final String value) {
		if (value == null || value.trim().isEmpty()) return false;
		try {
			final java.net.URI uri = new java.net.URI(value.trim());
			return "https".equalsIgnoreCase(uri.getScheme())
				&& uri.getHost() != null
				&& !uri.getHost().isEmpty()
				&& uri.getRawUserInfo() == null
				&& (uri.getPort() == -1 || uri.getPort() == 443)
				&& uri.getRawFragment() == null;
		} catch (final java.net.URISyntaxException invalid) {
			return false;
		}
	}
}
