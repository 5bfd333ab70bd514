/*
 * Offers a choice to play or download the song at a given index of a list, once the user agrees to
 * its license. `create` stores the list and index in static fields, and `onCreateDialog` uses them
 * for the title and the license URL in the checkbox prompt. The checkbox starts checked. Both play
 * and download check it again before acting, and show an error toast if it is unchecked. Download
 * passes the same list and index to `MusicDownloadingDialog`.
 */
package app.jamendo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import app.audio.playing.AudioService;
import app.audio.song.Song;
import app.radio.lanlevan.R;
import app.util.CommonToast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class SongClickDialog extends DialogFragment {
    public static List<Song> songs;
    /**
     * Static and shared by all instances, so the last `create` call decides which song every open
     * dialog acts on.
     */
    public static int position;

    @NonNull
    public static SongClickDialog create() {
        return create((Song) null);
    }

    @NonNull
    public static SongClickDialog create(@Nullable Song song) {
        // A null song gives an empty list, which leaves the app name as the title and the prompt
        // without a URL.
        List<Song> songs = new ArrayList<>();
        if (song != null) {
            songs.add(song);
        }
        return create(songs, 0);
    }

    @NonNull
    public static SongClickDialog create(List<Song> songs, int position) {
        SongClickDialog.songs = songs;
        SongClickDialog.position = position;
        SongClickDialog dialog = new SongClickDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getString(R.string.app_name);
        String licenseInfo = "I agree: ";
        if (songs != null && position < songs.size()) {
            title = songs.get(position).name;
            licenseInfo = "I agree: " + songs.get(position).licenseUrl;
        }
        return new MaterialDialog.Builder(getActivity()).title(title)
                .positiveText(R.string.action_play)
                .negativeText("⬇Download⬇")
                .neutralText(android.R.string.cancel)
                .checkBoxPrompt(licenseInfo, true, (buttonView, isChecked) -> {
                    // Unchecking only shows a warning here; the real check happens in the button
                    // handlers below.
                    if (!isChecked) {
                        CommonToast.error("You must agree with the cc first!");
                    }
                })
                .onPositive((dialog, which) -> {
                    if (!dialog.isPromptCheckBoxChecked()) {
                        CommonToast.error("You must agree with the cc first!");
                        return;
                    }
                    AudioService service = AudioService.sInstance;
                    // If the service is not running it is only started and `playTrack` is not
                    // called.
                    if (service == null) {
                        getActivity().startService(new Intent(getActivity(), AudioService.class));
                    } else {
                        service.playTrack(songs, position);
                    }
                })
                .onNegative((dialog, which) -> {
                    if (!dialog.isPromptCheckBoxChecked()) {
                        CommonToast.error("You must agree with the cc first!");
                        return;
                    }
                    // Guards the index so the downloading dialog is opened only for a song that
                    // exists; for an empty list the button does nothing.
                    if (songs != null && position < songs.size()) {
                        MusicDownloadingDialog.create(songs, position)
                                .show(getActivity().getSupportFragmentManager(), "music_downloading");
                    }
                }).build();
    }
}
