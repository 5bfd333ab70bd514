/*
 * Carries one song and its download progress from MusicDownloadListener to EventBus subscribers.
 */
package app.jamendo;

import app.audio.song.Song;

public class MusicDownloadProcessEvent {
    public final Song song;
    /**
     * 0-100 percent, -1 connecting, -2 failed.
     */
    public final int process;

    public MusicDownloadProcessEvent(Song song, int process) {
        this.song = song;
        this.process = process;
    }
}
