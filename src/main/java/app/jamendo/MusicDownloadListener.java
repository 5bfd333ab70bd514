/*
 * Bridges the okdownload callbacks for one song to the app. Progress becomes a percent, which is
 * stored on the song and posted on EventBus as a MusicDownloadProcessEvent. The end of a download
 * posts 100 or -2 and drops the task from the map in JamendoUtil. A cancelled download posts
 * nothing, since stopTask and endApp already remove or clear its map entry.
 */
package app.jamendo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.audio.song.Song;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps song.process up to date with its download and posts each change.
 */
public class MusicDownloadListener extends DownloadListener1 {
    private final Song song;

    public MusicDownloadListener(Song song) {
        this.song = song;
    }

    /**
     * song.process is written before posting, so code that reads the song sees the same value as
     * the event.
     */
    private void post(int process) {
        song.process = process;
        EventBus.getDefault().post(new MusicDownloadProcessEvent(song, process));
    }

    @Override
    public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
    }

    @Override
    public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
    }

    @Override
    public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
    }

    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
        // An unknown length yields no percent. Example: 100000 of 300000 bytes gives 33.
        if (totalLength > 0) {
            post((int) (currentOffset * 100 / totalLength));
        }
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause,
                        @NonNull Listener1Assist.Listener1Model model) {
        if (cause == EndCause.CANCELED) {
            return;
        }
        // Removes the entry only while the map still holds this task, so a newer task started for
        // the same song keeps its entry.
        if (JamendoUtil.downloadTaskMap.get(song) == task) {
            JamendoUtil.downloadTaskMap.remove(song);
        }
        // Every end other than COMPLETED or CANCELED, such as an error, counts as failed.
        post(cause == EndCause.COMPLETED ? 100 : -2);
    }
}
