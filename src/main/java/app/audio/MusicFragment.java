/*
 * Shows either the list of library entries or the songs of one chosen entry, switching on the
 * entry field. refresh() rebuilds the entry names from five fixed strings plus appPref.playlists,
 * resets an out-of-range entry, then sets the toolbar title, the options menu and the adapter to
 * match. A click in EntryAdapter selects an entry, and handleBackPress returns to the list. The
 * fragment listens on EventBus only between onCreateView and onDestroyView, and most events simply
 * call refresh() so the open list reflects the new data. The clear action shows only for Favorites
 * and Recent.
 */
package app.audio;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ToolsApplication;
import app.audio.event.PlayingRadioEvent;
import app.audio.playlist.ClearSmartPlaylistDialog;
import app.audio.playlist.CustomPlaylistSongAdapter;
import app.audio.song.Song;
import app.audio.song.SongAdapter;
import app.audio.util.interfaces.CabHolder;
import app.event.DataUpdateEvent;
import app.event.FavUpdateEvent;
import app.event.PlaylistUpdateEvent;
import app.event.PlaylistsUpdateEvent;
import app.jamendo.DownloadQueueUpdateEvent;
import app.jamendo.RemoveDownloadedMusicDialog;
import app.radio.lanlevan.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static app.ToolsApplication.appPref;

/**
 * The library: its entries (songs, Jamendo, favorites, recent, downloads, then each playlist),
 * and the songs of the entry that is open.
 */
public class MusicFragment extends Fragment implements MusicActivity.MainActivityFragmentCallbacks {
    /**
     * Each index matches the position of its name in entryNames(). Playlist i sits at PLAYLISTS +
     * i, so the second playlist (i = 1) is entry 6.
     */
    private static final int SONGS = 0;
    private static final int JAMENDO = 1;
    private static final int FAVORITES = 2;
    private static final int RECENT = 3;
    private static final int DOWNLOADS = 4;
    private static final int PLAYLISTS = 5;
    /**
     * The entry value while the entry list itself is on screen.
     */
    private static final int NONE = -1;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * The open entry's index, or NONE. refresh(), the menu callbacks and handleBackPress all
     * branch on it.
     */
    private int entry = NONE;

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(appPref.primaryColor);
        // The host must be an AppCompatActivity for the toolbar setup, and createSongAdapter also
        // casts it to CabHolder.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Registration is paired with the unregister in onDestroyView, so handlers that call
        // refresh() only run while toolbar and recyclerView exist.
        EventBus.getDefault().register(this);
        // Builds the first adapter, which is the entry list because entry starts as NONE.
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * The order here defines the entry indices. Changing it requires changing the constants above
     * and createSongAdapter's switch.
     */
    private List<String> entryNames() {
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.songs));
        names.add(getString(R.string.jamendo));
        names.add(getString(R.string.favorites));
        names.add(getString(R.string.recent));
        names.add(getString(R.string.downloads));
        for (int i = 0; i < appPref.playlists.size(); i++) {
            names.add(appPref.playlists.get(i).getName());
        }
        return names;
    }

    private void refresh() {
        List<String> names = entryNames();
        // A removed playlist can leave entry past the end. With one playlist there are 6 names and
        // entry 5 is valid; after deleting it there are 5 names, so 5 >= 5 and the view falls back
        // to the entry list.
        if (entry >= names.size()) {
            entry = NONE;
        }
        toolbar.setTitle(entry == NONE ? getActivity().getTitle() : names.get(entry));
        // Makes onPrepareOptionsMenu run again so the clear item's visibility follows the new
        // entry.
        getActivity().invalidateOptionsMenu();
        recyclerView.setAdapter(entry == NONE ? new EntryAdapter(names) : createSongAdapter());
    }

    private SongAdapter createSongAdapter() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        CabHolder cabHolder = (CabHolder) activity;
        switch (entry) {
            case SONGS:
                // Songs and Jamendo get a copied list, while Favorites and Recent hand over the
                // playlist's live songs list.
                return new SongAdapter(activity, new ArrayList<>(ToolsApplication.songs), R.layout.item_list, false, cabHolder);
            case JAMENDO:
                return new SongAdapter(activity, new ArrayList<>(ToolsApplication.jamendoSongs), R.layout.item_list, false, cabHolder);
            case FAVORITES:
                return new CustomPlaylistSongAdapter(activity, appPref.favPlaylist.songs, R.layout.item_list, false, cabHolder);
            case RECENT:
                return new CustomPlaylistSongAdapter(activity, appPref.recentPlaylist.songs, R.layout.item_list, false, cabHolder);
            case DOWNLOADS:
                // Downloads shows the live download queue with no CabHolder. Its rows reroute the
                // remove-from-playlist action to RemoveDownloadedMusicDialog and leave every other
                // menu item to the default handling.
                return new SongAdapter(activity, appPref.downloadingQueue, R.layout.item_list, false, null) {
                    @Override
                    protected SongAdapter.ViewHolder createViewHolder(View view) {
                        return new ViewHolder(view) {
                            @Override
                            protected boolean onSongMenuItemClick(MenuItem item) {
                                if (item.getItemId() != R.id.action_remove_from_playlist) {
                                    return super.onSongMenuItemClick(item);
                                }
                                RemoveDownloadedMusicDialog.create(getSong())
                                        .show(activity.getSupportFragmentManager(), "REMOVE_DOWNLOAD");
                                return true;
                            }
                        };
                    }
                };
            default:
                // Any index from PLAYLISTS up maps onto appPref.playlists: entry 7 gives
                // playlists.get(2).
                return new CustomPlaylistSongAdapter(activity, appPref.playlists.get(entry - PLAYLISTS).songs,
                        R.layout.item_list, false, cabHolder);
        }
    }

    @Override
    public boolean handleBackPress() {
        // False tells the caller nothing was handled, so it can apply its own back behaviour.
        if (entry == NONE) {
            return false;
        }
        entry = NONE;
        refresh();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_clear).setVisible(entry == FAVORITES || entry == RECENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_clear) {
            return super.onOptionsItemSelected(item);
        }
        // The item is only visible for Favorites or Recent, so any entry other than Favorites here
        // clears the recent playlist.
        ClearSmartPlaylistDialog.create(entry == FAVORITES ? appPref.favPlaylist : appPref.recentPlaylist)
                .show(getFragmentManager(), "CLEAR_PLAYLIST");
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdateEvent(DataUpdateEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavUpdateEvent(FavUpdateEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistUpdateEvent(PlaylistUpdateEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistsUpdateEvent(PlaylistsUpdateEvent event) {
        refresh();
    }

    /** Playback adds to Recent while it may be open: the open list is told its data changed. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayingRadioEvent(PlayingRadioEvent event) {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadQueueUpdateEvent(DownloadQueueUpdateEvent event) {
        refresh();
    }

    /**
     * Lists the entry names. A row's position is the entry index it opens.
     */
    private class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> names;

        EntryAdapter(List<String> names) {
            this.names = names;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(names.get(position));
            // getAdapterPosition is read at click time rather than captured when the row was
            // bound.
            holder.itemView.setOnClickListener(v -> {
                // Works only because names follow the constant order. For example, position 2
                // opens FAVORITES.
                entry = holder.getAdapterPosition();
                refresh();
            });
        }

        @Override
        public int getItemCount() {
            return names.size();
        }
    }
}
