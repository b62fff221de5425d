/*
 * Serves the downloaded update package to the system installer as a read-only file, and supports
 * no query, insert, delete or update. openFile ignores the requested uri and mode. It always opens
 * the single cache file named by AppUpdate.apkFile, so every uri that reaches this provider gets
 * that same file.
 */
package app.ixbevia.editor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Sirve el APK descargado al instalador sin FileProvider.
 */
public final class ApkProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File apk = AppUpdate.apkFile(getContext());
        // A missing context and a download that never completed both reach the caller as
        // FileNotFoundException.
        if (apk == null || !apk.isFile()) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
