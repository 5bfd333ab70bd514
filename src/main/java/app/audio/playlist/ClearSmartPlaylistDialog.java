package app.audio.playlist;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import app.ToolsApplication;
import app.audio.playlist.data.Playlist;
import app.event.PlaylistUpdateEvent;
import app.radio.lanlevan.R;

import com.afollestad.materialdialogs.MaterialDialog;

import org.greenrobot.eventbus.EventBus;

public class ClearSmartPlaylistDialog extends DialogFragment
{
    /**
     * The target is static and read only when Clear is pressed, so it is whichever playlist the
     * last create() call set. A new process finds it null and takes the one its arguments name.
     */
    public static Playlist playlist;

    @NonNull
    public static ClearSmartPlaylistDialog create(final Playlist playlist)
    {
        ClearSmartPlaylistDialog dialog = new ClearSmartPlaylistDialog();
        Bundle args = new Bundle();
        // The arguments only name favorites or recent, for a dialog restored in a new process.
        ClearSmartPlaylistDialog.playlist = playlist;
        args.putBoolean("favorites", playlist == ToolsApplication.appPref.favPlaylist);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.clear_action)
                .content(getString(R.string.clear_action) + "?")
                .positiveText(R.string.clear_action)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    if (playlist == null) {
                        playlist = getArguments().getBoolean("favorites")
                                ? ToolsApplication.appPref.favPlaylist : ToolsApplication.appPref.recentPlaylist;
                    }
                    playlist.clear();
                    EventBus.getDefault().post(new PlaylistUpdateEvent());
                })
                .build();
    }
}
