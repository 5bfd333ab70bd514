/*
 * Reads the device's music tracks from MediaStore into Song objects, in the provider's default
 * sort order. The result is an empty list when the query is refused for lack of permission or
 * returns no cursor.
 */
package app.audio.song;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class SongLoader {

    /**
     * The column order fixes the indexes read in getAllSongs: 0 id, 1 title, 2 artist, 3 file
     * path, 4 duration, 5 album id. Reordering these columns breaks that mapping.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID
    };

    /**
     * The device's music, one Song a row. Without the storage permission, or without a cursor,
     * the list is empty.
     */
    public static List<Song> getAllSongs(Context context) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor;
        try {
            // The selection keeps only the rows that the media store flags as music.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION, MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                    MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        } catch (SecurityException e) {
            return songs;
        }
        if (cursor == null) {
            return songs;
        }
        while (cursor.moveToNext()) {
            Song song = new Song();
            song.id = cursor.getLong(0);
            song.name = cursor.getString(1);
            // The artist goes into tags, which SongAdapter shows as the row's second line.
            song.tags = cursor.getString(2);
            song.url = cursor.getString(3);
            song.duration = cursor.getLong(4);
            song.albumId = cursor.getLong(5);
            songs.add(song);
        }
        cursor.close();
        return songs;
    }
}
