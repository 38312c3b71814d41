/*
 * Copies user-picked content URIs into numbered folders under a cache directory, accepting only
 * content whose declared type or leading bytes indicate an image. importItems walks the sources in
 * order, sniffs up to 64 header bytes, picks a MIME type and an extension through
 * extensionForMimeType, charges every byte to a TransferQuota, and streams the data into a .part
 * file that is renamed on success. Each source yields one UploadChunk holding its index and a
 * status. A failure after the type check ends the quota session and removes the item's folder
 * through deleteRecursively.
 */
package ai.zenlenix.support;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PickedUploads {
    public static final String sessionId = UUID.randomUUID().toString();
    public static PickedUploads instance;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final File cacheDir;
    public final String folderName;
    /**
     * Numbers the per-item folders; getAndIncrement gives each item a distinct name even when
     * importItems runs on several threads against the same instance.
     */
    public final AtomicInteger fileCounter = new AtomicInteger();

    public PickedUploads(String folderName, File cacheDir) {
        this.cacheDir = cacheDir;
        this.folderName = folderName;
    }

    // Result statuses: 1 stored, 2 not an image, 3 no usable extension, 4 empty,
    // 5/6 quota refused, 7 read failure, 8 write failure.
    public final ArrayList importItems(ArrayList sources) {
        // One quota object serves the whole batch: sessionBytes is reset for each item, addBytes
        // returns 1 to allow the bytes, and a refusal of 3 becomes status 6 while any other
        // refusal becomes status 5.
        TransferQuota transferQuota = new TransferQuota();
        ArrayList uploadChunks = new ArrayList(sources.size());
        for (int i = 0; i < sources.size(); i++) {
            // Each source must be a DisplayNameResolver; the cast sits outside the try, so a wrong
            // element type throws out of importItems instead of becoming a status.
            DisplayNameResolver item = (DisplayNameResolver) sources.get(i);
            Uri uri = item.uri;
            ContentResolver resolver = item.resolver;
            String type = null;
            if (uri != null) {
                try {
                    type = resolver.getType(uri);
                } catch (RuntimeException unused) {
                }
            }
            String normalizeMimeType = AppHelpers.PushUtils.normalizeMimeType(type);
            // Only null, generic, wildcard or image declared types go on to be read; any other
            // declared type gets status 2 in the else branch without the stream being opened.
            if (normalizeMimeType == null || "application/octet-stream".equals(normalizeMimeType) || normalizeMimeType.contains("*") || normalizeMimeType.startsWith("image/")) {
                String imageMimeType = AppHelpers.PushUtils.normalizeMimeType(type);
                // Records whether the provider itself claimed an image type, which later lets
                // content through even when the header bytes are not recognised.
                boolean isImageType = imageMimeType != null && imageMimeType.startsWith("image/");
                File folder = new File(this.cacheDir, this.folderName);
                // The folder is chosen before any I/O so every failure path can delete it in the
                // finally block; with folderName "picks" and counter 3 the item lives in
                // cacheDir/picks/3.
                File itemDir = new File(folder, String.valueOf(this.fileCounter.getAndIncrement()));
                transferQuota.sessionBytes = 0L;
                // Stays 7 unless a branch assigns it; only status 1 skips endSession and folder
                // deletion in the finally block.
                int status = 7;
                // status reported when an IOException or RuntimeException interrupts the import
                int failureStatus = 7;
                UploadChunk result = null;
                InputStream openInputStream = null;
                try {
                    openInputStream = item.uri == null ? null : resolver.openInputStream(item.uri);
                    if (openInputStream == null) {
                        result = new UploadChunk(i, 7, null, null, 0L, null);
                    } else {
                        byte[] buffer = new byte[65536];
                        // Math.min(64, 65536) is 64, so at most the first 64 bytes are sniffed;
                        // the loop repeats because a single read may return fewer bytes than
                        // asked.
                        int min = Math.min(64, 65536);
                        int headerLength = 0;
                        while (headerLength < min) {
                            int read = openInputStream.read(buffer, headerLength, min - headerLength);
                            if (read == -1) {
                                break;
                            }
                            headerLength += read;
                        }
                        if (headerLength <= 0) {
                            status = 4;
                            result = new UploadChunk(i, 4, null, null, 0L, null);
                        } else {
                            String detectImageMimeType = AppHelpers.PushUtils.detectImageMimeType(buffer, headerLength);
                            // Rejected only when neither the magic bytes nor the declared type
                            // indicate an image.
                            if (detectImageMimeType == null && !isImageType) {
                                status = 2;
                                result = new UploadChunk(i, 2, null, null, 0L, null);
                            } else {
                                String resolveMimeType = AppHelpers.PushUtils.resolveMimeType(detectImageMimeType, type);
                                // A null resolved type, or one with no acceptable extension, gives
                                // status 3.
                                String extension = resolveMimeType == null ? null : extensionForMimeType(resolveMimeType);
                                if (extension == null) {
                                    status = 3;
                                    result = new UploadChunk(i, 3, null, null, 0L, null);
                                } else {
                                    // substring(1) drops the leading dot, so ".jpg" is looked up
                                    // as "jpg"; if that lookup does not give an image type, the
                                    // stored MIME type falls back to the resolved one.
                                    String mimeType = MimeTypes.getMimeType(extension.substring(1));
                                    String normalizeMimeType2 = AppHelpers.PushUtils.normalizeMimeType(mimeType);
                                    boolean knownImage = normalizeMimeType2 != null && normalizeMimeType2.startsWith("image/");
                                    if (!knownImage) {
                                        mimeType = resolveMimeType;
                                    }
                                    // The header bytes are charged to the quota before anything is
                                    // written, so a refused item never creates its folder.
                                    int addBytes = transferQuota.addBytes(headerLength);
                                    if (addBytes != 1) {
                                        status = addBytes == 3 ? 6 : 5;
                                        result = new UploadChunk(i, status, null, null, transferQuota.sessionBytes, null);
                                    } else {
                                        String buildFileName = AppHelpers.PushUtils.buildFileName(item.getDisplayName(), extension);
                                        // From here an exception counts as a write failure; inside
                                        // the loop failureStatus is set to 7 before each read and
                                        // 8 before each write, so the catch reports whichever step
                                        // threw.
                                        failureStatus = 8;
                                        if (!itemDir.isDirectory() && !itemDir.mkdirs()) {
                                            status = 8;
                                            result = new UploadChunk(i, 8, null, null, 0L, null);
                                        } else {
                                            // Data goes to a .part file and is renamed only after
                                            // the whole stream has been copied and closed, so the
                                            // final name never holds a partial copy.
                                            File partFile = new File(itemDir, buildFileName + ".part");
                                            OutputStream fileOutputStream = new FileOutputStream(partFile);
                                            try {
                                                fileOutputStream.write(buffer, 0, headerLength);
                                                while (true) {
                                                    failureStatus = 7;
                                                    int read = openInputStream.read(buffer);
                                                    if (read == -1) {
                                                        break;
                                                    }
                                                    // Each chunk is charged before it is written; a
                                                    // refused chunk stops the copy and the finally block
                                                    // then deletes the folder with the partial file.
                                                    int addBytes2 = transferQuota.addBytes(read);
                                                    if (addBytes2 != 1) {
                                                        status = addBytes2 == 3 ? 6 : 5;
                                                        result = new UploadChunk(i, status, null, null, transferQuota.sessionBytes, null);
                                                        break;
                                                    }
                                                    failureStatus = 8;
                                                    fileOutputStream.write(buffer, 0, read);
                                                }
                                                if (result == null) {
                                                    failureStatus = 8;
                                                    fileOutputStream.flush();
                                                }
                                            } catch (Throwable th) {
                                                try {
                                                    fileOutputStream.close();
                                                } catch (Throwable closeError) {
                                                    th.addSuppressed(closeError);
                                                }
                                                throw th;
                                            }
                                            fileOutputStream.close();
                                            if (result == null) {
                                                File target = new File(itemDir, buildFileName);
                                                // A file already under the final name is removed
                                                // first; if it cannot be deleted, or the rename
                                                // fails, the item is a write failure.
                                                if (target.exists() && !target.delete()) {
                                                    status = 8;
                                                    result = new UploadChunk(i, 8, null, null, 0L, null);
                                                } else if (!partFile.renameTo(target)) {
                                                    status = 8;
                                                    result = new UploadChunk(i, 8, null, null, 0L, null);
                                                } else {
                                                    status = 1;
                                                    // Success carries the stored file, the chosen MIME
                                                    // type and the total bytes charged for this item,
                                                    // header included.
                                                    result = new UploadChunk(i, 1, target, mimeType, transferQuota.sessionBytes, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    status = failureStatus;
                    // Exception failures record the exception's simple class name, for example
                    // "FileNotFoundException", and a byte count of 0.
                    result = new UploadChunk(i, failureStatus, null, null, 0L, e.getClass().getSimpleName());
                } finally {
                    closeQuietly(openInputStream);
                    // Every outcome other than 1, including quota refusals and a missing stream,
                    // ends the quota session and removes the item folder with any .part file.
                    if (status != 1) {
                        transferQuota.endSession();
                        deleteRecursively(itemDir);
                    }
                }
                uploadChunks.add(result);
            } else {
                uploadChunks.add(new UploadChunk(i, 2, null, null, 0L, null));
            }
        }
        return uploadChunks;
    }

    public static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException | RuntimeException unused) {
            }
        }
    }

    public static void deleteRecursively(File file) {
        // listFiles is null for a plain file or an unreadable directory, which stops the
        // recursion; children go first because a directory must be empty to be deleted, and delete
        // failures are ignored.
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static String extensionForMimeType(String mimeType) {
        // Known image types map through this table first, with aliases folded together, so
        // "image/pjpeg" and "image/jpg" both give ".jpg".
        String normalizeMimeType = AppHelpers.PushUtils.normalizeMimeType(mimeType);
        String knownExtension;
        if (normalizeMimeType != null) {
            switch (normalizeMimeType) {
                case "image/avif":
                    knownExtension = ".avif";
                    break;
                case "image/heic":
                case "image/heic-sequence":
                    knownExtension = ".heic";
                    break;
                case "image/heif":
                case "image/heif-sequence":
                    knownExtension = ".heif";
                    break;
                case "image/jpeg":
                case "image/jpg":
                case "image/pjpeg":
                    knownExtension = ".jpg";
                    break;
                case "image/tiff":
                case "image/tif":
                case "image/x-tiff":
                    knownExtension = ".tiff";
                    break;
                case "image/webp":
                    knownExtension = ".webp";
                    break;
                case "image/x-adobe-dng":
                case "image/dng":
                    knownExtension = ".dng";
                    break;
                case "image/bmp":
                case "image/x-ms-bmp":
                    knownExtension = ".bmp";
                    break;
                case "image/gif":
                    knownExtension = ".gif";
                    break;
                case "image/jxl":
                    knownExtension = ".jxl";
                    break;
                case "image/png":
                    knownExtension = ".png";
                    break;
                case "image/svg+xml":
                    knownExtension = ".svg";
                    break;
                case "image/x-icon":
                case "image/vnd.microsoft.icon":
                    knownExtension = ".ico";
                    break;
                default:
                    knownExtension = null;
                    break;
            }
        } else {
            knownExtension = null;
        }
        if (knownExtension != null) {
            return knownExtension;
        }
        // Other image types fall back to the platform MimeTypeMap; non-image or null types return
        // null without a lookup.
        String normalized = AppHelpers.PushUtils.normalizeMimeType(mimeType);
        if (normalized != null && normalized.startsWith("image/")) {
            try {
                MimeTypeMap singleton = MimeTypeMap.getSingleton();
                if (singleton != null) {
                    String extensionFromMimeType = singleton.getExtensionFromMimeType(normalized);
                    if (extensionFromMimeType != null) {
                        String lowerCase = extensionFromMimeType.toLowerCase(Locale.US);
                        // The platform extension must be 1 to 10 lowercase ASCII letters or
                        // digits, so one containing a dot or dash, such as "a-b", is rejected.
                        if (!lowerCase.isEmpty() && lowerCase.length() <= 10) {
                            for (int i = 0; i < lowerCase.length(); i++) {
                                char charAt = lowerCase.charAt(i);
                                if ((charAt < 'a' || charAt > 'z') && (charAt < '0' || charAt > '9')) {
                                    return null;
                                }
                            }
                            // The extension must map back to the same normalized type in
                            // MimeTypeMap and, when MimeTypes knows it, there as well; any
                            // disagreement returns null instead of an unverified extension.
                            if (!normalized.equals(AppHelpers.PushUtils.normalizeMimeType(singleton.getMimeTypeFromExtension(lowerCase)))) {
                                return null;
                            }
                            String mappedMimeType = MimeTypes.getMimeType(lowerCase);
                            if (mappedMimeType != null && !mappedMimeType.equals(normalized)) {
                                return null;
                            }
                            return "." + lowerCase;
                        }
                    }
                }
            } catch (RuntimeException unused) {
            }
        }
        return null;
    }
}
