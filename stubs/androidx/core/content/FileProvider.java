// Stand-in for AndroidX Core's FileProvider (only the members this app calls).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

/** Roots come from the provider's android.support.FILE_PROVIDER_PATHS meta-data. */
public class FileProvider extends ContentProvider {
    public FileProvider() { }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file).getPath();
        String name = null;
        String rootPath = "";
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String p = root.getValue().getPath();
            if ((path.equals(p) || path.startsWith(p + "/")) && p.length() > rootPath.length()) {
                name = root.getKey();
                rootPath = p;
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        StringBuilder encoded = new StringBuilder("/").append(Uri.encode(name));
        for (String segment : path.substring(rootPath.length()).split("/")) {
            if (!segment.isEmpty()) {
                encoded.append('/').append(Uri.encode(segment));
            }
        }
        return new Uri.Builder().scheme("content").authority(authority).encodedPath(encoded.toString()).build();
    }

    @Override
    public boolean onCreate() {
        // AndroidX throws at attach time if the provider is exported or lacks grantUriPermissions;
        // this stub checks neither.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File file = fileFor(uri);
        // The projection is ignored and both columns always come back; AndroidX returns only the
        // requested ones.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = fileFor(uri).getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.contains(".") ? ext : "");
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only read mode is served; AndroidX also opens files in write modes such as "w", "wa" and
        // "rw".
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only provider, mode not supported: " + mode);
        }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // AndroidX deletes the file and returns 1 or 0; this stub throws instead.
        throw new UnsupportedOperationException("No external deletes");
    }

    private File fileFor(Uri uri) {
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File file = canonical(new File(root, String.join("/", segments.subList(1, segments.size()))));
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + "/")) {
            throw new SecurityException("Resolved path escapes its root: " + uri);
        }
        return file;
    }

    /**
     * Re-parsed on every call, where AndroidX caches the roots per authority.
     */
    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new LinkedHashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser xml = info == null ? null : info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        if (xml == null) {
            throw new IllegalArgumentException("No paths configured for authority " + authority);
        }
        try (XmlResourceParser parser = xml) {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                String tag = type == XmlPullParser.START_TAG ? parser.getName() : "";
                // Tags like root-path, external-path and external-files-path are skipped here;
                // AndroidX maps them to roots too.
                File base = tag.equals("cache-path") ? context.getCacheDir()
                        : tag.equals("files-path") ? context.getFilesDir()
                        : tag.equals("external-cache-path") ? context.getExternalCacheDir() : null;
                String name = base == null ? null : parser.getAttributeValue(null, "name");
                String path = base == null ? null : parser.getAttributeValue(null, "path");
                if (name != null && !name.isEmpty()) {
                    roots.put(name, canonical(path == null ? base : new File(base, path)));
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Failed to parse the paths of " + authority, e);
        }
        return roots;
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }
}
