// Stands in for the support library's android.support.v4.content.FileProvider: serves files of the
// app's cache folder read-only as content://<authority>/cache/<path> URIs.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static final String ROOT = "/cache/";

    /** A content URI for a file under context.getCacheDir(); IllegalArgumentException otherwise. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String relative = relativeToCache(context, file);
        if (relative == null)
            throw new IllegalArgumentException("Not in the cache folder: " + file);
        return new Uri.Builder().scheme("content").authority(authority).path(ROOT + relative).build();
    }

    // The file's path below the cache folder, or null if it lies outside.
    private static String relativeToCache(Context context, File file) {
        try {
            String root = context.getCacheDir().getCanonicalPath() + "/";
            String path = file.getCanonicalPath();
            return path.startsWith(root) ? path.substring(root.length()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        if (path != null && path.startsWith(ROOT)) {
            File file = new File(getContext().getCacheDir(), path.substring(ROOT.length()));
            if (relativeToCache(getContext(), file) != null)
                return file;
        }
        throw new FileNotFoundException("No cache file for " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only, whereas the library's
        // FileProvider opens it in the requested mode.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The file's name and size, whatever the projection. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The type is fixed, whereas the library derives it from the file extension and falls back
        // to this one.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library's FileProvider deletes the file here and returns 1 or 0 instead of throwing.
        throw new UnsupportedOperationException("Read-only");
    }
}
