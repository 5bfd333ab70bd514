/*
 * Fake device MediaStore with two fixed audio rows, registered by tests on the media authority so
 * that the app's local song query returns them. query ignores the URI, the selection and the sort
 * order and builds a MatrixCursor in whatever column order the caller's projection asks for. The
 * write methods only return null or 0.
 */
package app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The device's part of the music library: a MediaStore holding two songs, registered by a test on
 * the media authority.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Stored by column. Index 0 of each array is the column name and indexes 1 and 2 hold the
     * first and second song's values, so row r reads column[r].
     */
    private static final Object[][] ROWS = {
            {MediaStore.Audio.Media._ID, 11L, 12L},
            {MediaStore.Audio.Media.TITLE, "Morning Walk", "Evening Tide"},
            {MediaStore.Audio.Media.ARTIST, "Local Artist", "Local Artist"},
            {MediaStore.Audio.Media.DATA, "/sdcard/Music/walk.mp3", "/sdcard/Music/tide.mp3"},
            {MediaStore.Audio.Media.DURATION, 180000L, 240000L},
            {MediaStore.Audio.Media.ALBUM_ID, 3L, 4L},
    };

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection must be non-null because its length is read. A requested column missing
        // from ROWS stays null in every row.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Rows 1 and 2 match the value positions in ROWS, so exactly two rows are returned.
        for (int row = 1; row <= 2; row++) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                for (Object[] column : ROWS) {
                    if (column[0].equals(projection[i])) values[i] = column[row];
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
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
