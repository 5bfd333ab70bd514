package app.jamendo;

import android.os.Environment;

import app.ToolsApplication;
import app.audio.song.Song;

import com.liulishuo.okdownload.DownloadTask;

import java.io.File;
import java.util.HashMap;

/**
 * The running Jamendo downloads and where their files go.
 */
public class JamendoUtil {
    /**
     * Used on the main thread only: downloads report back there.
     */
    public static HashMap<Song, DownloadTask> downloadTaskMap = new HashMap<>();

    public static void addTask(Song song, DownloadTask task) {
        downloadTaskMap.put(song, task);
    }

    public static void stopTask(Song song) {
        DownloadTask task = downloadTaskMap.remove(song);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The app's music folder on external storage, or in its private files when there is none.
     */
    public static File getMusicDownloadDir() {
        File dir = ToolsApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(ToolsApplication.getInstance().getFilesDir(), Environment.DIRECTORY_MUSIC);
        }
        dir.mkdirs();
        return dir;
    }

    public static String getDownloadSongPath(Song song) {
        return new File(getMusicDownloadDir(), song.idStr).getPath();
    }

    public static void deleteDownloadedSong(Song song) {
        new File(getDownloadSongPath(song)).delete();
    }

    public static void endApp() {
        for (DownloadTask task : downloadTaskMap.values()) {
            task.cancel();
        }
        downloadTaskMap.clear();
    }
}
