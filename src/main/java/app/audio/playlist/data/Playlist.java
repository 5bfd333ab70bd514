/*
 * A named list of songs that is Serializable.
 */
package app.audio.playlist.data;

import app.audio.song.Song;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of songs; a song already in it is not added twice.
 */
public class Playlist implements Serializable {
    public String name;
    public ArrayList<Song> songs = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void add(Song song) {
        // contains compares by Song.equals, which matches songs by idStr, so a second copy with
        // the same id is skipped.
        if (!songs.contains(song)) {
            songs.add(song);
        }
    }

    /**
     * Each song goes through add(Song), so a subclass's add rules also apply to bulk adds.
     */
    public void add(List<Song> songs) {
        for (Song song : songs) {
            add(song);
        }
    }

    public void remove(Song song) {
        songs.remove(song);
    }

    public boolean contains(Song song) {
        return songs.contains(song);
    }

    public void clear() {
        songs.clear();
    }
}
