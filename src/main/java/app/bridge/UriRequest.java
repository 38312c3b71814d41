package app.bridge;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/** Resolves a {@link Uri}'s user-visible file name, falling back to the
 * URI's last path segment when the display name is missing or the query
 * fails. */
public final class UriRequest {
    public final ContentResolver resolver;
    public final Uri uri;

    public UriRequest(ContentResolver resolver, @androidx.annotation.Nullable Uri uri) {
        this.resolver = resolver;
        this.uri = uri;
    }

    @androidx.annotation.Nullable
    public final String displayName() {
        // A null uri yields null without querying.
        if (uri == null) {
            return null;
        }
        try {
            try (Cursor cursor = resolver.query(
                    uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // A null cursor, no rows or a null column all fall back to the last path segment,
                // which may itself be null.
                if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
                    return uri.getLastPathSegment();
                }
                return cursor.getString(0);
            }
        } catch (RuntimeException error) {
            return uri.getLastPathSegment();
        }
    }
}
