package com.miletra.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's gallery (the media provider): serves the files put into it, each with its
 * MIME type, as a picked item's content URI is read.
 */
public class GalleryStandIn extends ContentProvider {
    private static final Map<Uri, Object[]> files = new HashMap<>();

    /** Puts a file into the gallery and returns its content URI. */
    public static Uri put(String name, String mimeType, byte[] bytes) {
        Uri uri = Uri.parse("content://media/external/file/" + name);
        files.put(uri, new Object[]{mimeType, bytes});
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Projection, selection and sort order are ignored here, while the platform's media
        // provider honours them.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.MIME_TYPE});
        if (files.containsKey(uri)) {
            cursor.addRow(new Object[]{files.get(uri)[0]});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return files.containsKey(uri) ? (String) files.get(uri)[0] : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!files.containsKey(uri)) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            File file = File.createTempFile("gallery", null);
            Files.write(file.toPath(), (byte[]) files.get(uri)[1]);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update change nothing in this stub, unlike the platform's media
        // provider.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
