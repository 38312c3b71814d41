/*
 * Copies content URIs into cache files, accepting only images. copyUris walks the UriRequest items
 * in order, checks the MIME type the resolver reports and sniffs the first 64 bytes. It then picks
 * an extension with extensionForMimeType and streams the rest through a ProgressTracker into a
 * .part file that is renamed once the copy completes. Each item yields a CopyResult with its
 * index, a numeric status, the output file, its MIME type, the byte count and any exception class
 * name. A shared counter gives each item its own numbered directory under
 * cacheDir/downloadDirName, and the directory of a failed item is deleted.
 */
package app.bridge;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class UriFileCopier {

    public static final String sessionId = java.util.UUID.randomUUID().toString();
    public static final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    public static UriFileCopier instance;
    public final java.io.File cacheDir;
    public final String downloadDirName;
    /**
     * getAndIncrement is atomic, so directory numbers stay unique across all copyUris calls on
     * this instance.
     */
    public final AtomicInteger counter;

    public UriFileCopier(String downloadDirName, java.io.File cacheDir) {
        this.counter = new AtomicInteger();
        this.cacheDir = cacheDir;
        this.downloadDirName = downloadDirName;
    }

    /**
     * Returns a dotted lowercase extension or null. Known image types come from the switch, and
     * other image/ types fall back to MimeTypeMap. A fallback result is kept only if it is 1 to 10
     * lowercase letters or digits, maps back to the same MIME type and does not conflict with
     * ExtensionMap. Non-image types return null, for example text/plain.
     */
    public static String extensionForMimeType(String mime) {
        String normalizedMime = PushUtils.normalizeMimeType(mime);
        String ext = null;
        if (normalizedMime != null) {
            switch (normalizedMime) {
                case "image/jpeg":
                case "image/pjpeg":
                case "image/jpg":
                    ext = ".jpg";
                    break;
                case "image/png":
                    ext = ".png";
                    break;
                case "image/webp":
                    ext = ".webp";
                    break;
                case "image/heic":
                case "image/heic-sequence":
                    ext = ".heic";
                    break;
                case "image/heif":
                case "image/heif-sequence":
                    ext = ".heif";
                    break;
                case "image/gif":
                    ext = ".gif";
                    break;
                case "image/avif":
                    ext = ".avif";
                    break;
                case "image/bmp":
                case "image/x-ms-bmp":
                    ext = ".bmp";
                    break;
                case "image/x-icon":
                case "image/vnd.microsoft.icon":
                    ext = ".ico";
                    break;
                case "image/tiff":
                case "image/x-tiff":
                case "image/tif":
                    ext = ".tiff";
                    break;
                case "image/jxl":
                    ext = ".jxl";
                    break;
                case "image/svg+xml":
                    ext = ".svg";
                    break;
                case "image/x-adobe-dng":
                case "image/dng":
                    ext = ".dng";
                    break;
            }
        }

        if (ext != null) {
            return ext;
        }

        normalizedMime = PushUtils.normalizeMimeType(mime);
        if (normalizedMime == null || !normalizedMime.startsWith("image/")) {
            return null;
        }

        try {
            android.webkit.MimeTypeMap mimeTypeMap = android.webkit.MimeTypeMap.getSingleton();
            if (mimeTypeMap == null) {
                return null;
            }
            String extension = mimeTypeMap.getExtensionFromMimeType(normalizedMime);
            if (extension == null) {
                return null;
            }
            extension = extension.toLowerCase(java.util.Locale.US);
            if (extension.isEmpty() || extension.length() > 10) {
                return null;
            }

            for (int i = 0; i < extension.length(); i++) {
                char c = extension.charAt(i);
                if ((c < 'a' || c > 'z') && (c < '0' || c > '9')) {
                    return null;
                }
            }
            // Rejects an extension whose reverse lookup gives a different type, so a returned
            // extension always maps back to the requested MIME type.
            String roundTripMime = PushUtils.normalizeMimeType(mimeTypeMap.getMimeTypeFromExtension(extension));
            if (!normalizedMime.equals(roundTripMime)) {
                return null;
            }
            // When ExtensionMap knows the extension, its mapping must agree, and a conflict drops
            // the result.
            String builtInMime = ExtensionMap.getMimeType(extension);
            if (builtInMime != null && !builtInMime.equals(normalizedMime)) {
                return null;
            }
            return "." + extension;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory. A plain file has
     * null listFiles and is deleted directly, and failed deletions are ignored.
     */
    public static void deleteRecursively(java.io.File file) {
        java.io.File[] kids = file.listFiles();
        if (kids != null) {
            for (java.io.File child : kids) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Swallows close failures, so closing in the finally block cannot override the status already
     * chosen for an item.
     */
    public static void closeQuietly(java.io.InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (java.io.IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Runs sequentially on the calling thread and returns one CopyResult per input in input order,
     * so result i matches request i. One ProgressTracker spans the whole batch: its byte count is
     * zeroed at the start of each item, and reset() runs only when an item fails.
     */
    public final ArrayList copyUris(ArrayList uris) {
        ProgressTracker tracker = new ProgressTracker();
        ArrayList copyResults = new ArrayList(uris.size());
        for (int i = 0; i < uris.size(); i++) {
            UriRequest req = (UriRequest) uris.get(i);
            String mimeType = null;
            if (req.uri != null) {
                try {
                    mimeType = req.resolver.getType(req.uri);
                } catch (RuntimeException ignored) {
                }
            }
            String apiMime = PushUtils.normalizeMimeType(mimeType);
            // A specific non-image type from the resolver rejects the item with status 2 before
            // the stream is opened; for example, video/mp4 stops here. A missing type,
            // application/octet-stream or a wildcard type goes on to byte sniffing.
            if (apiMime != null && !"application/octet-stream".equals(apiMime) && !apiMime.contains("*")) {
                if (!apiMime.startsWith("image/")) {
                    copyResults.add(new CopyResult(i, 2, null, null, 0, null));
                    continue;
                }
            }
            String normalizedApiMime = PushUtils.normalizeMimeType(mimeType);
            // If the resolver claims an image type, the item continues even when sniffing
            // recognises nothing, and resolveImageMimeType decides.
            boolean probeMagic = normalizedApiMime != null && normalizedApiMime.startsWith("image/");
            java.io.File root = new java.io.File(this.cacheDir, this.downloadDirName);
            // Only a path at this point; the directory is created later and deleted in finally on
            // any non-success status.
            java.io.File dest = new java.io.File(root, String.valueOf(counter.getAndIncrement()));
            tracker.bytes = 0L;
            java.io.InputStream in = null;
            // Statuses as set below: 1 copied, 2 not an image, 3 no usable extension, 4 empty
            // stream, 5 or 6 stopped by the tracker, 7 no stream or read failure, 8 directory,
            // write or rename failure.
            int status = 7;
            // Status reported when an exception interrupts the copy: 7 while reading, 8 while writing
            int errorStatus = 7;
            String errorDetail = null;
            java.io.File output = null;
            String outType = null;
            long bytesCopied = 0;
            try {
                in = req.uri == null ? null : req.resolver.openInputStream(req.uri);
                if (in == null) {
                    status = 7;
                } else {
                    byte[] buffer = new byte[65536];
                    String resolved = null;
                    int totalRead = 0;

                    int alreadyRead = totalRead;
                    // Reads up to 64 bytes for magic-number sniffing. A single read may return
                    // fewer bytes, so the loop continues until it reaches the limit or the end of
                    // the stream.
                    int limit = Math.min(64, buffer.length);
                    while (alreadyRead < limit) {
                        int bytesRead = in.read(buffer, alreadyRead, limit - alreadyRead);
                        if (bytesRead == -1) {
                            break;
                        }
                        alreadyRead += bytesRead;
                    }
                    totalRead = alreadyRead;
                    if (totalRead <= 0) {
                        status = 4;
                    } else {
                        String detected = PushUtils.detectImageMime(buffer, totalRead);
                        if (detected == null && !probeMagic) {
                            status = 2;
                        } else {
                            String finalMime = PushUtils.resolveImageMimeType(detected, mimeType);
                            String ext = finalMime == null ? null : extensionForMimeType(finalMime);
                            if (ext == null) {
                                status = 3;
                            } else {
                                String builtInMime = ExtensionMap.getMimeType(ext.substring(1));
                                String builtInNormalized = PushUtils.normalizeMimeType(builtInMime);
                                // Prefers ExtensionMap's type for the chosen extension when that
                                // type is an image type, so the reported MIME type matches the
                                // file name.
                                resolved = builtInNormalized != null && builtInNormalized.startsWith("image/") ? builtInMime : finalMime;

                                // The sniffed bytes are counted before anything is written. A
                                // return of 1 means continue, 3 becomes status 6, and any other
                                // value becomes 5.
                                int decision = tracker.advance(totalRead);
                                if (decision != 1) {
                                    status = (decision == 3) ? 6 : 5;
                                    bytesCopied = tracker.bytes;
                                } else {
                                    String downloadName = PushUtils.buildImageFileName(req.displayName(), ext);
                                    // From here, an exception such as failing to create the part
                                    // file reports as a write error.
                                    errorStatus = 8;
                                    if (!dest.isDirectory() && !dest.mkdirs()) {
                                        status = 8;
                                    } else {
                                        // Writes go to a .part file, so the final name appears
                                        // only after a full read, a flush and the rename below.
                                        java.io.File part = new java.io.File(dest, downloadName + ".part");
                                        boolean complete = false;
                                        try (java.io.OutputStream out = new java.io.FileOutputStream(part)) {
                                            out.write(buffer, 0, totalRead);
                                            while (true) {
                                                // errorStatus is switched around each read and
                                                // write, so an exception reports 7 or 8 according to
                                                // which side failed.
                                                errorStatus = 7;
                                                int read = in.read(buffer);
                                                if (read == -1) {
                                                    complete = true;
                                                    break;
                                                }
                                                decision = tracker.advance(read);
                                                if (decision != 1) {
                                                    status = (decision == 3) ? 6 : 5;
                                                    bytesCopied = tracker.bytes;
                                                    break;
                                                }
                                                errorStatus = 8;
                                                out.write(buffer, 0, read);
                                            }
                                            if (complete) {
                                                errorStatus = 8;
                                                out.flush();
                                            }
                                        }
                                        if (complete) {
                                            java.io.File destFile = new java.io.File(dest, downloadName);
                                            // An existing file with the target name is deleted
                                            // first. If that deletion or the rename fails, the
                                            // item reports 8.
                                            boolean deleteStale = !destFile.exists() || destFile.delete();
                                            if (!deleteStale) {
                                                status = 8;
                                            } else if (part.renameTo(destFile)) {
                                                status = 1;
                                                output = destFile;
                                                outType = resolved;
                                                bytesCopied = tracker.bytes;
                                            } else {
                                                status = 8;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (java.io.IOException | RuntimeException error) {
                // Discards any partial result and keeps only the exception's simple class name,
                // not its message.
                status = errorStatus;
                output = null;
                outType = null;
                bytesCopied = 0;
                errorDetail = error.getClass().getSimpleName();
            } finally {
                closeQuietly(in);
                // On failure, removes the item's whole numbered directory, including any leftover
                // .part file.
                if (status != 1) {
                    tracker.reset();
                    deleteRecursively(dest);
                }
            }

            copyResults.add(new CopyResult(i, status, output, outType, bytesCopied, errorDetail));
        }
        return copyResults;
    }

}
