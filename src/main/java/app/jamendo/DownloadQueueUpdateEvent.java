package app.jamendo;

import app.audio.song.Song;

/**
 * Posted when a song joins or leaves the downloading queue.
 */
public class DownloadQueueUpdateEvent {
    public final Song song;

    public DownloadQueueUpdateEvent(Song song) {
        this.song = song;
    }
}
