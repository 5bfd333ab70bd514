/*
 * Song list adapter for a user playlist: it swaps in the playlist selection menu for multi-select
 * and supplies its own row holder whose per-song menu is R.menu.playlist_selection. Menu clicks on
 * a song still go to the SongAdapter handling, unchanged.
 */
package app.audio.playlist;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import app.audio.song.Song;
import app.audio.song.SongAdapter;
import app.audio.util.interfaces.CabHolder;
import app.radio.lanlevan.R;

import java.util.ArrayList;

public class CustomPlaylistSongAdapter extends SongAdapter
{
    public static final String TAG = "CustomPlaylistSongAdapter";

    public CustomPlaylistSongAdapter(final AppCompatActivity activity,
                                     @NonNull ArrayList<Song> dataSet,
                                     @LayoutRes int itemLayoutRes,
                                     boolean usePalette,
                                     @Nullable CabHolder cabHolder)
    {
        super(activity, dataSet, itemLayoutRes, usePalette, cabHolder);
        // Set after the base constructor has run, so it replaces whatever multi-select menu
        // SongAdapter chose for itself.
        overrideMultiSelectMenuRes(R.menu.playlist_selection_one);
    }

    @Override
    protected SongAdapter.ViewHolder createViewHolder(View view)
    {
        // Returning the subclass holder is what makes its getSongMenuRes take effect for rows
        // built through this factory.
        return new CustomPlaylistSongAdapter.ViewHolder(view);
    }

    public class ViewHolder extends SongAdapter.ViewHolder
    {
        public ViewHolder(@NonNull View v)
        {
            super(v);
        }

        @Override
        protected boolean onSongMenuItemClick(MenuItem menuItem)
        {
            // Kept as a pass-through, so playlist rows handle menu items exactly as plain song
            // rows do.
            return super.onSongMenuItemClick(menuItem);
        }

        @Override
        protected int getSongMenuRes()
        {
            return R.menu.playlist_selection;
        }
    }
}
