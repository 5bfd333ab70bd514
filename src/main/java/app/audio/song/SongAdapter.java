/*
 * Binds Song rows into a RecyclerView and routes taps, row menus and long presses. Each ViewHolder
 * looks up its song by adapter position in the shared dataSet, and every action on one song or on
 * many goes through onMenuAction. Selection state lives in checked together with cab. When a
 * CabHolder was given, the first long press opens an action mode. While that mode is open, taps
 * toggle rows instead of playing them. Ending the mode clears the selection and redraws every row,
 * and onBindViewHolder marks selected rows as activated.
 */
package app.audio.song;

import android.content.Intent;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.audio.glide.SongGlideRequest;
import app.audio.playing.AudioService;
import app.audio.playlist.AddTrackToPlaylistDialog;
import app.audio.util.interfaces.CabHolder;
import app.jamendo.SongClickDialog;
import app.radio.lanlevan.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Song rows: a tap plays the list from the song (a Jamendo song opens SongClickDialog first), the
 * row menu adds the song to a playlist or removes it from this list, and a long press starts a
 * multi-selection whose menu acts on every selected song.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {
    protected final AppCompatActivity activity;
    /**
     * Stored without a copy, so removals made in onMenuAction change the caller's list in place.
     */
    protected ArrayList<Song> dataSet;
    @LayoutRes
    private final int itemLayoutRes;
    /**
     * Null turns multi-selection off: onLongClick then declines, so cab is never opened.
     */
    @Nullable
    private final CabHolder cabHolder;
    /**
     * Read only when an action mode is created, so overriding it while a cab is open takes effect
     * from the next one.
     */
    @MenuRes
    private int multiSelectMenuRes = R.menu.song_item;
    /**
     * Selected songs, matched through Song.equals by contains and remove; emptied when the action
     * mode ends.
     */
    private final ArrayList<Song> checked = new ArrayList<>();
    /**
     * Set while an action mode opened by this adapter is showing; onClick checks it to switch a
     * tap from playing to selecting.
     */
    private ActionMode cab;

    public SongAdapter(AppCompatActivity activity, ArrayList<Song> dataSet, @LayoutRes int itemLayoutRes,
                       boolean usePalette, @Nullable CabHolder cabHolder) {
        this.activity = activity;
        this.dataSet = dataSet;
        this.itemLayoutRes = itemLayoutRes;
        this.cabHolder = cabHolder;
    }

    public void overrideMultiSelectMenuRes(@MenuRes int menuRes) {
        multiSelectMenuRes = menuRes;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createViewHolder(LayoutInflater.from(activity).inflate(itemLayoutRes, parent, false));
    }

    /**
     * Hook for subclasses that need their own ViewHolder, for example one that returns another
     * getSongMenuRes.
     */
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Song song = dataSet.get(position);
        holder.title.setText(song.name);
        holder.text.setText(song.tags);
        // Activated state is reapplied on every bind, so a recycled view never keeps a previous
        // row's selection.
        holder.itemView.setActivated(checked.contains(song));
        // Jamendo songs load their cover from the favicon address; other songs hand the Song
        // itself to the request builder.
        SongGlideRequest.Builder cover = song.isJamendo()
                ? SongGlideRequest.Builder.from(Glide.with(activity), song.favicon)
                : SongGlideRequest.Builder.from(Glide.with(activity), song);
        cover.checkIgnoreMediaStore(activity).build().into(holder.image);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Adds the songs to a playlist, or removes them from this list.
     */
    protected boolean onMenuAction(int itemId, List<Song> songs) {
        if (itemId == R.id.action_add_to_playlist) {
            // songs may be the unmodifiable singleton list from a row menu, so the dialog gets a
            // new ArrayList.
            AddTrackToPlaylistDialog.create(new ArrayList<>(songs))
                    .show(activity.getSupportFragmentManager(), "ADD_PLAYLIST");
            return true;
        }
        if (itemId == R.id.action_remove_from_playlist) {
            // removeAll drops every equal element, so each duplicate of a song goes; a full redraw
            // follows because positions shift.
            dataSet.removeAll(songs);
            notifyDataSetChanged();
            return true;
        }
        // false tells the menu that the item was not handled.
        return false;
    }

    /**
     * Flips one song's selection, opens the action mode on the first pick and finishes it when the
     * last pick is undone. Example: selecting A opens the cab titled 1, selecting B makes it 2,
     * and deselecting both leaves checked empty, so cab.finish() runs and onDestroyActionMode
     * clears cab.
     */
    private void toggleChecked(Song song) {
        if (!checked.remove(song)) {
            checked.add(song);
        }
        if (cab == null) {
            // cabHolder is non-null here: a first toggle can only come from onLongClick, which
            // returns early when there is no holder.
            cab = cabHolder.openCab(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(multiSelectMenuRes, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // false: the menu stays as inflated while the mode is open.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // A copy is passed because mode.finish() ends in onDestroyActionMode, which
                    // empties checked.
                    boolean handled = onMenuAction(item.getItemId(), new ArrayList<>(checked));
                    mode.finish();
                    return handled;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Reached when an item is used, when the last pick is undone or when the user
                    // dismisses the mode; each path resets the selection and unmarks all rows.
                    cab = null;
                    checked.clear();
                    notifyDataSetChanged();
                }
            });
        } else if (checked.isEmpty()) {
            cab.finish();
        }
        // Skips the title once finishing the mode has cleared cab.
        if (cab != null) {
            cab.setTitle(String.valueOf(checked.size()));
        }
        // Redraws all rows so that each bind reapplies the activated state from checked.
        notifyDataSetChanged();
    }

    /**
     * One row. Its handlers resolve the song when the click happens, not when the row is bound, so
     * they follow list changes.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final TextView title;
        public final TextView text;
        public final ImageView image;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            text = itemView.findViewById(R.id.text);
            image = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // The row's overflow button; its popup acts on this row's song alone through
            // onMenuAction.
            itemView.findViewById(R.id.menu).setOnClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(activity, v);
                popupMenu.inflate(getSongMenuRes());
                popupMenu.setOnMenuItemClickListener(this::onSongMenuItemClick);
                popupMenu.show();
            });
        }

        protected Song getSong() {
            // Reads the current position on each call, so a recycled or moved row still maps to
            // its song.
            return dataSet.get(getAdapterPosition());
        }

        protected int getSongMenuRes() {
            return R.menu.song_item;
        }

        protected boolean onSongMenuItemClick(MenuItem item) {
            return onMenuAction(item.getItemId(), Collections.singletonList(getSong()));
        }

        @Override
        public void onClick(View v) {
            // During a selection a tap only toggles the row. Otherwise a Jamendo song opens its
            // dialog, and a local song plays the whole list from this position if the service is
            // running; without the service the tap only starts it and plays nothing.
            int position = getAdapterPosition();
            if (cab != null) {
                toggleChecked(getSong());
            } else if (getSong().isJamendo()) {
                SongClickDialog.create(dataSet, position).show(activity.getSupportFragmentManager(), "song_click");
            } else if (AudioService.sInstance != null) {
                AudioService.sInstance.playTrack(dataSet, position);
            } else {
                activity.startService(new Intent(activity, AudioService.class));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed, so no selection starts without a
            // holder.
            if (cabHolder == null) {
                return false;
            }
            toggleChecked(getSong());
            return true;
        }
    }
}
