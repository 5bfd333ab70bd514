/*
 * Song adapter for the play queue with stable ids and drag-to-reorder. Each row's title is bold
 * when its position equals appPref.currentTrackIndex. A drag may start only from a touch on the
 * row's cover. A drop is handed to OnMoveItemListener, which must reorder the data; swapDataSet
 * then rebinds every row.
 */
package app.audio.playing;

import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.ToolsApplication;
import app.audio.song.Song;
import app.audio.song.SongAdapter;
import app.audio.util.interfaces.CabHolder;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

import java.util.ArrayList;

/**
 * The playing queue: the current track is shown in bold, and a row dragged by its cover is
 * dropped through the move listener.
 */
public class PlayingAdapter extends SongAdapter implements DraggableItemAdapter<SongAdapter.ViewHolder> {

    /**
     * Receives from and to positions when a dragged row lands; it owns the list change.
     */
    public interface OnMoveItemListener {
        void onMoveItem(int fromPosition, int toPosition);
    }

    private final OnMoveItemListener onMoveItemListener;

    public PlayingAdapter(AppCompatActivity activity, ArrayList<Song> dataSet, @LayoutRes int itemLayoutRes,
                          boolean usePalette, @Nullable CabHolder cabHolder, OnMoveItemListener onMoveItemListener) {
        super(activity, dataSet, itemLayoutRes, usePalette, cabHolder);
        this.onMoveItemListener = onMoveItemListener;
        // Stable ids require getItemId to give each song a lasting id, which is derived from
        // idStr.
        setHasStableIds(true);
    }

    /**
     * Replaces the list and redraws everything, for example after the listener has reordered the
     * queue.
     */
    public void swapDataSet(ArrayList<Song> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Equal songs share an idStr, so they also share this id.
        return dataSet.get(position).idStr.hashCode();
    }

    @Override
    protected SongAdapter.ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SongAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The bold row follows positions, not songs, so dataSet must be in queue order for the
        // highlight to be right.
        boolean current = position == ToolsApplication.appPref.currentTrackIndex;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public boolean onCheckCanStartDrag(@NonNull SongAdapter.ViewHolder holder, int position, int x, int y) {
        // A drag starts only when the touch point falls inside the cover image's left, top, right
        // and bottom bounds.
        View handle = holder.image;
        return x >= handle.getLeft() && x < handle.getRight() && y >= handle.getTop() && y < handle.getBottom();
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(@NonNull SongAdapter.ViewHolder holder, int position) {
        // No range limit is given, so a row can be dragged anywhere in the list.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Only forwards the move; the adapter's own data is not touched here.
        onMoveItemListener.onMoveItem(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Every drop position is accepted.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    /**
     * Holds the drag state flags that the drag library sets and reads.
     */
    public class ViewHolder extends SongAdapter.ViewHolder implements DraggableItemViewHolder {
        private int dragStateFlags;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void setDragStateFlags(int flags) {
            dragStateFlags = flags;
        }

        @Override
        public int getDragStateFlags() {
            return dragStateFlags;
        }
    }
}
