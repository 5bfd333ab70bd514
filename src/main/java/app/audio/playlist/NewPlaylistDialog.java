/*
 * Shows a text-input dialog that creates a named playlist, fills it with songs held in a static
 * field, and appends it to the app's saved playlists. Every create overload funnels into the list
 * version, which stores the songs statically. On submit, a blank name is ignored and a name
 * exactly matching an existing playlist shows an error toast. Otherwise the playlist is added and
 * both update events are posted.
 */
package app.audio.playlist;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputType;

import app.ToolsApplication;
import app.audio.playlist.data.Playlist;
import app.audio.song.Song;
import app.event.PlaylistUpdateEvent;
import app.event.PlaylistsUpdateEvent;
import app.radio.lanlevan.R;
import app.util.CommonToast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NewPlaylistDialog extends DialogFragment
{
    /**
     * Shared by every instance and set by the last create call; it is read only when a name is
     * submitted.
     */
    public static List<Song> songs;

    @NonNull
    public static NewPlaylistDialog create()
    {
        // The cast is needed because a bare null would match both the Song and List overloads.
        return create((Song) null);
    }

    @NonNull
    public static NewPlaylistDialog create(@Nullable Song song)
    {
        List<Song> songs = new ArrayList<>();

        // A null song leaves the list empty, so the new playlist starts with no songs.
        if (song != null)
        {
            songs.add(song);
        }

        return create(songs);
    }

    @NonNull
    public static NewPlaylistDialog create(List<Song> songs)
    {
        NewPlaylistDialog.songs = songs;
        NewPlaylistDialog dialog = new NewPlaylistDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.new_playlist_title)
                .positiveText(R.string.create)
                .negativeText(android.R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .input(R.string.name, 0, false, (dialog, playlistName) ->
                {
                    // The input callback can run after the fragment has lost its activity, and
                    // then nothing is created.
                    if (getActivity() == null)
                        return;
                    String name = playlistName.toString();

                    // A name of only spaces is skipped with no toast, but a valid name is stored
                    // untrimmed, spaces included.
                    if (!name.trim().isEmpty())
                    {
                        //防止重复的列表名被生成
                        for (Playlist playlist : ToolsApplication.appPref.playlists)
                        {
                            // Exact, case-sensitive match: with "Rock" saved, "Rock" is rejected
                            // while "rock" and "Rock " are created.
                            if (playlist.getName().equals(name))
                            {
                                CommonToast.info(R.string.error);
                                return;
                            }
                        }
                        Playlist playlist = new Playlist();
                        playlist.name = name;
                        playlist.add(songs);
                        ToolsApplication.appPref.playlists.add(playlist);
                        // Both events are posted only after the playlist is in the list, so
                        // listeners see the new entry.
                        EventBus.getDefault().post(new PlaylistUpdateEvent());
                        EventBus.getDefault().post(new PlaylistsUpdateEvent());
                    }
                }).build();
    }
}
