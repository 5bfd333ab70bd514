package app.audio.event;

import app.audio.song.Song;

/**
 * Posted whenever the playing state or the current song changes.
 */
public class PlayingRadioEvent {
    public final Song song;

    public PlayingRadioEvent(Song song) {
        this.song = song;
    }
}
