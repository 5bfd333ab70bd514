/*
 * Shows a list dialog whose first entry starts a new playlist and whose other entries are the
 * saved playlists, then adds a held set of songs to the one picked. Both create overloads store
 * the songs in a static field that the item callback reads, so the most recent create call decides
 * which songs are added. Picking the first entry hands the songs to NewPlaylistDialog, and picking
 * any other adds them to that playlist and posts a PlaylistUpdateEvent.
 */
package app.audio.playlist;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import app.ToolsApplication;
import app.audio.playlist.data.Playlist;
import app.audio.song.Song;
import app.event.PlaylistUpdateEvent;
import app.radio.lanlevan.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AddTrackToPlaylistDialog extends DialogFragment
{
    /**
     * Static and shared by every instance, and not kept in the arguments, so a dialog rebuilt in a
     * new process finds it null and the callback then does nothing.
     */
    public static List<Song> songs;

    @NonNull
    public static AddTrackToPlaylistDialog create(Song song)
    {
        List<Song> songs = new ArrayList<>();
        songs.add(song);
        return create(songs);
    }

    @NonNull
    public static AddTrackToPlaylistDialog create(List<Song> songs)
    {
        AddTrackToPlaylistDialog.songs = songs;
        AddTrackToPlaylistDialog dialog = new AddTrackToPlaylistDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The callback indexes this same list reference, so its order must match the labels built
        // below.
        final List<Playlist> playlists = ToolsApplication.appPref.playlists;

        // First entry creates a new playlist, the rest are the existing playlists
        CharSequence[] items = new CharSequence[playlists.size() + 1];
        items[0] = getActivity().getResources().getString(R.string.new_playlist_title);
        for (int i = 1; i < items.length; i++)
        {
            // Entries are shifted by one: with two playlists, items has length 3 and items[1] is
            // the name of playlists.get(0).
            items[i] = playlists.get(i - 1).name;
        }

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.add_playlist_title)
                .items(items)
                .itemsCallback((dialog, itemView, which, text) ->
                {
                    if (songs == null)
                        return;

                    if (which == 0)
                    {
                        dialog.dismiss();
                        NewPlaylistDialog.create(songs).show(getActivity().getSupportFragmentManager(),
                                "ADD_TO_PLAYLIST");
                    } else
                    {
                        dialog.dismiss();
                        // Undoes the shift: which 2 adds the songs to playlists.get(1).
                        playlists.get(which - 1).add(songs);
                        EventBus.getDefault().post(new PlaylistUpdateEvent());
                    }
                }).build();
    }
}
