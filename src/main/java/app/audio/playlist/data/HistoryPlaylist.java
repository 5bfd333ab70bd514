package app.audio.playlist.data;

import app.audio.song.Song;
import app.setting.AppPref;

/**
 * Recently played songs, newest first. A replayed song moves to the front, and the oldest fall off
 * past AppPref.QueueSizeMax.
 */
public class HistoryPlaylist extends Playlist {

    @Override
    public void add(Song song) {
        songs.remove(song);
        songs.add(0, song);
        while (songs.size() > AppPref.QueueSizeMax) {
            songs.remove(songs.size() - 1);
        }
    }
}
