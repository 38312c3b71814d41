package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.support.DownloadFinishRunnable;
import ai.zenlenix.support.OpenDownloadTask;
import ai.zenlenix.support.PendingWrite;
import app.runner.TaskRunner;
import shell.HostBridge;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

// Saves media bytes delivered by the web UI as a device file in shared storage.
//
//   reply   : { "ok": true }
//             { "ok": false, "error": "invalid_size" | "storage_permission_required"
//                                     | "open_failed" | "download_not_started"
//                                     | "size_mismatch" | "finish_failed"
//                                     | "invalid_message" }
//
// Outputs are opened on the saver's single worker executor, so requests are handled
// in order and nothing blocks the main thread; replies are posted to the main thread.
public final class NativeDownloads {
	public static final java.util.Set ALLOWED_ORIGINS = Collections.singleton("https://app.example");
	/**
	 * 4 GiB, that is 4 * 1024^3 = 4,294,967,296 bytes; the long suffixes keep the product from
	 * overflowing int.
	 */
	private static final long MAX_SIZE = 4L * 1024L * 1024L * 1024L;

	public final Context context;
	public final HostBridge wrapper;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final ExecutorService executor = Executors.newSingleThreadExecutor();

	// Active write resources; worker-thread only.
	public PendingWrite pending;
	// Hook script kept for onPageFinished when document-start scripts are unsupported.
	public String pendingScript;
	// Set when the page listener is registered; cleared when message listeners are unsupported.
	public boolean bridgeEnabled;
	// Set in onDestroy; no message is handled after that.
	public volatile boolean released;

	public NativeDownloads(final LauncherActivity activity, final HostBridge wrapper) {
		this.context = activity.getApplicationContext();
		this.wrapper = wrapper;
	}

	// Content-type of the saved file -> MediaStore collection. Images, video and audio
	// get their own collections; everything else is a download row.
	public static Uri uriForMimeType(final String mimeType) {
		if (mimeType.startsWith("image/")) return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if (mimeType.startsWith("video/")) return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		if (mimeType.startsWith("audio/")) return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
	}

	public static String directoryForMimeType(final String mimeType) {
		if (mimeType.startsWith("image/")) return Environment.DIRECTORY_PICTURES;
		if (mimeType.startsWith("video/")) return Environment.DIRECTORY_MOVIES;
		if (mimeType.startsWith("audio/")) return Environment.DIRECTORY_MUSIC;
		return Environment.DIRECTORY_DOWNLOADS;
	}

	// A declared application/octet-stream is replaced by a type guessed from the file name.
	public static String resolveMimeType(final String declaredMimeType, final String fileName) {
		// Only the generic octet-stream type is second-guessed; any other declared type, or a null
		// name, is kept as is.
		if (!"application/octet-stream".equals(declaredMimeType) || fileName == null) return declaredMimeType;
		// Lower-casing lets names such as "PHOTO.JPG" match the extension table.
		final String guessed = URLConnection.guessContentTypeFromName(fileName.toLowerCase(Locale.US));
		if (guessed != null) return guessed;
		// These extensions are checked by hand because the guesser above returned null for this
		// name.
		final String lowerName = fileName.toLowerCase(Locale.US);
		if (lowerName.endsWith(".webp")) return "image/webp";
		if (lowerName.endsWith(".mp4") || lowerName.endsWith(".m4v")) return "video/mp4";
		if (lowerName.endsWith(".webm")) return "video/webm";
		if (lowerName.endsWith(".mp3")) return "audio/mpeg";
		if (lowerName.endsWith(".m4a")) return "audio/mp4";
		return declaredMimeType;
	}

	// Worker thread.
	public void discardPending() {
		// The field is cleared before cleanup, so a close or delete that throws cannot leave a
		// stale handle behind.
		final PendingWrite active = pending;
		pending = null;
		if (active == null) return;
		// A close failure is ignored because the partial output is deleted next either way.
		try { active.stream.close(); } catch (final IOException ignored) { }
		if (active.uri != null) {
			context.getContentResolver().delete(active.uri, null, null);
		}
		if (active.file != null && active.file.exists()) {
			active.file.delete();
		}
	}

	// Opens the output for a download.
	// API 29+: a pending MediaStore row in the collection for the type, falling back to Downloads.
	// API <=28: a file in the public directory for the type, renamed if the name is taken.
	// Worker thread.
	public PendingWrite openOutput(final String fileName, final long size, final String mimeType)
			throws java.io.IOException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final ContentResolver resolver = context.getContentResolver();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH,
				directoryForMimeType(mimeType) + "/Example");
			// Keeps the row hidden from other apps until publishFile clears IS_PENDING.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			Uri uri = null;
			try {
				uri = resolver.insert(uriForMimeType(mimeType), values);
			} catch (final RuntimeException ignored) {
				uri = null;
			}
			// Retries in Downloads only when the first attempt was not already Downloads; the
			// relative path must change to match that collection.
			if (uri == null && !MediaStore.Downloads.EXTERNAL_CONTENT_URI.equals(uriForMimeType(mimeType))) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH,
					Environment.DIRECTORY_DOWNLOADS + "/Example");
				uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
			}
			if (uri == null) throw new java.io.IOException("MediaStore insert failed");
			final java.io.OutputStream stream = resolver.openOutputStream(uri, "w");
			if (stream == null) {
				// Deletes the inserted row so a failed open leaves no empty pending entry.
				resolver.delete(uri, null, null);
				throw new java.io.IOException("MediaStore output unavailable");
			}
			return new PendingWrite(new BufferedOutputStream(stream), size, uri, null, mimeType);
		} else {
			final java.io.File directory = new java.io.File(
				Environment.getExternalStoragePublicDirectory(directoryForMimeType(mimeType)), "Example");
			if (!directory.exists() && !directory.mkdirs()) {
				throw new java.io.IOException("Downloads directory unavailable");
			}
			java.io.File file = new java.io.File(directory, fileName);
			// Existing files are never overwritten: "clip.mp4" becomes "clip (2).mp4", then "clip
			// (3).mp4", up to (9999).
			if (file.exists()) {
				final int dot = fileName.lastIndexOf('.');
				// dot > 0 keeps a leading-dot name such as ".nomedia" whole instead of treating it
				// as an empty base.
				final String base = dot > 0 ? fileName.substring(0, dot) : fileName;
				final String ext = dot > 0 ? fileName.substring(dot) : "";
				int n = 2;
				while (n < 10000) {
					file = new java.io.File(directory, base + " (" + n + ")" + ext);
					if (!file.exists()) break;
					n++;
				}
				// When every numbered name is taken, the current time is prefixed to the name as a
				// last resort.
				if (file.exists()) file = new java.io.File(directory, System.currentTimeMillis() + "-" + fileName);
			}
			return new PendingWrite(
				new BufferedOutputStream(new java.io.FileOutputStream(file)), size, null, file, mimeType);
		}
	}

	/**
	 * Makes a finished output visible: clears IS_PENDING on the MediaStore row, or asks the
	 * scanner to index a plain file.
	 */
	public void publishFile(final PendingWrite pending) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pending.uri != null) {
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			context.getContentResolver().update(pending.uri, values, null, null);
		} else if (pending.file != null) {
			// Lets the media scanner index the new file.
			MediaScannerConnection.scanFile(
				context,
				new String[] { pending.file.getAbsolutePath() },
				new String[] { pending.mimeType },
				null);
		}
	}

	public void replyResult(final JavaScriptReplyProxy callback, final boolean ok, final String error) {
		final JSONObject result = new JSONObject();
		try {
			result.put("ok", ok);
			// The error key is added only for failures; a success reply is just {"ok":true}.
			if (error != null) result.put("error", error);
		} catch (final JSONException ignored) {
		}
		final String reply = result.toString();
		// Replies always reach the callback on the main thread, even when sent from the worker.
		mainHandler.post(new TaskRunner(callback, 9, reply));
	}

	// On API level <= 28 the activity must hold the storage permission; without it the
	// permission is requested and the save is refused.
	// Posts one final {ok, error?} reply to the callback exactly once.
	public void save(final String fileName, final String declaredMimeType, final long size,
			final JavaScriptReplyProxy callback) {
		// Rejects negative sizes and anything above MAX_SIZE before any permission request or file
		// work.
		if (size < 0L || size > MAX_SIZE) {
			replyResult(callback, false, "invalid_size");
			return;
		}
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			final LauncherActivity activity = (LauncherActivity) wrapper.activity;
			if (!activity.hasStoragePermission()) {
				activity.requestStoragePermission();
				replyResult(callback, false, "storage_permission_required");
				return;
			}
		}
		final String sanitizedName = PushUtils.sanitizeFileName(fileName);
		// Anything that is not a single type/subtype token pair, including null, falls back to
		// octet-stream.
		final String safeDeclaredMimeType =
			declaredMimeType != null && declaredMimeType.matches("^[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+$")
				? declaredMimeType : "application/octet-stream";
		// Lower-cased so the prefix checks and the octet-stream comparison are case-insensitive.
		final String canonicalMimeType = safeDeclaredMimeType.toLowerCase(Locale.US);
		final String safeMimeType = resolveMimeType(canonicalMimeType, sanitizedName);
		// The rest runs on the single worker thread, so requests are handled one at a time in
		// order.
		executor.execute(new OpenDownloadTask(this, sanitizedName, safeMimeType, size, callback));
	}

	// Page messages from res/raw/zenlenix_download_hook, one download at a time, in the format
	// the hook and this handler share:
	//   {"type":"start","name":N,"mimeType":M,"size":S}  -> save, which replies once
	//   an ArrayBuffer, or {"type":"chunk","data":BASE64} -> appended on the worker, no reply
	//   {"type":"finish"}                                  -> finish and reply
	//   {"type":"cancel"}                                  -> discard and reply {"ok":true}
	// Anything else is answered with invalid_message.
	public void onMessage(final WebMessageCompat message, final JavaScriptReplyProxy proxy) {
		if (released) return;
		if (message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER) {
			final byte[] chunk = message.getArrayBuffer();
			executor.execute(() -> writeChunk(chunk));
			return;
		}
		final JSONObject json;
		try {
			json = new JSONObject(message.getData());
		} catch (final JSONException | RuntimeException error) {
			replyResult(proxy, false, "invalid_message");
			return;
		}
		switch (json.optString("type")) {
			case "start":
				save(json.optString("name", null), json.optString("mimeType", null), json.optLong("size", -1L), proxy);
				return;
			case "chunk":
				final Object data = json.opt("data");
				executor.execute(() -> writeChunk(data));
				return;
			case "finish":
				executor.execute(new DownloadFinishRunnable(this, proxy, 1));
				return;
			case "cancel":
				executor.execute(new DownloadFinishRunnable(this, proxy, 0));
				return;
			default:
				replyResult(proxy, false, "invalid_message");
		}
	}

	// Worker thread. Appends one chunk (bytes, or base64 text) to the pending write. A chunk past
	// the declared size, an undecodable chunk or a write error drops the download and shows the
	// failure toast, so finish then answers download_not_started.
	public void writeChunk(final Object chunk) {
		final PendingWrite active = pending;
		if (active == null) return;
		try {
			final byte[] data = chunk instanceof byte[] ? (byte[]) chunk : Base64.decode((String) chunk, Base64.DEFAULT);
			if (active.bytesWritten + data.length > active.size) throw new IOException("more bytes than declared");
			active.stream.write(data);
			active.bytesWritten += data.length;
		} catch (final IOException | RuntimeException error) {
			discardPending();
			mainHandler.post(new DownloadTask(this, 1));
		}
	}
}
