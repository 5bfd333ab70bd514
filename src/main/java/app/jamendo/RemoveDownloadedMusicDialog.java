/*
 * Asks the user to confirm removing the song stored by `create` in a static field. If confirmed,
 * it stops that song's download task, deletes its file, removes it from the persisted download
 * queue and posts a `DownloadQueueUpdateEvent` so that queue views refresh.
 */
package app.jamendo;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import app.ToolsApplication;
import app.audio.song.Song;
import app.radio.lanlevan.R;

import com.afollestad.materialdialogs.MaterialDialog;

import org.greenrobot.eventbus.EventBus;

public class RemoveDownloadedMusicDialog extends DialogFragment {
    /**
     * Static, so each `create` call replaces the song that any open instance will remove.
     */
    public static Song song;

    @NonNull
    public static RemoveDownloadedMusicDialog create(Song song) {
        RemoveDownloadedMusicDialog.song = song;
        RemoveDownloadedMusicDialog dialog = new RemoveDownloadedMusicDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity()).title(R.string.remove).content(getString(R.string.remove) + "?").positiveText(R.string.remove).negativeText(android.R.string.cancel).onPositive((dialog, which) -> {
            // Stops the task before deleting so the download does not keep writing the file that
            // is being deleted.
            JamendoUtil.stopTask(song);
            JamendoUtil.deleteDownloadedSong(song);
            ToolsApplication.appPref.downloadingQueue.remove(song);
            EventBus.getDefault().post(new DownloadQueueUpdateEvent(song));
        }).build();
    }
}
