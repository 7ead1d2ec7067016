package com.talvavel.tv.legacy.update;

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

/** 只读提供私有缓存目录中的更新包。 */
public final class UpdateApkProvider extends ContentProvider {
    public static final String MIME = "application/vnd.android.package-archive";

    public static File directory(Context context) {
        return new File(context.getCacheDir(), "tv4-updates");
    }

    /**
     * Uses only the file name and does not check it, so a name that fails the pattern in
     * resolveFile gives a URI that cannot be opened.
     */
    public static Uri uri(Context context, File apk) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".tv4updates")
                .appendPath(apk.getName()).build();
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Every URI reports the package MIME type, including ones that resolveFile would reject.
     */
    @Override public String getType(Uri u) { return MIME; }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri u, ContentValues v, String s, String[] args) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri u, String s, String[] args) { throw new UnsupportedOperationException("Read only"); }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // Only mode r is accepted; w, rw or r with extra flags fail as though the file were
        // missing.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolveFile(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] projection, String selection,
                                 String[] args, String order) {
        try {
            File file = resolveFile(u);
            // A null projection yields name and size; requested columns other than these two stay
            // null in the single row.
            String[] columns = projection != null ? projection :
                    new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = file.getName();
                if (OpenableColumns.SIZE.equals(columns[i])) values[i] = file.length();
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException e) { return null; }
    }

    public final File resolveFile(Uri u) throws FileNotFoundException {
        String name = u.getLastPathSegment();
        if (!"content".equals(u.getScheme()) ||
                !(getContext().getPackageName() + ".tv4updates").equals(u.getAuthority()) ||
                u.getPathSegments().size() != 1 || name == null ||
                !name.matches("tv4-[0-9]+-[a-f0-9]{12}\\.apk"))
            throw new FileNotFoundException("Invalid update URI");
        File file = new File(directory(getContext()), name);
        // Directories and absent files are both reported as unavailable.
        if (!file.isFile()) throw new FileNotFoundException("Update is unavailable");
        return file;
    }
}
