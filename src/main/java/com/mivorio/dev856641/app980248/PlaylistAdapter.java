/*
 * Backs a RecyclerView with a Playlist that can be swapped at any time, or be null. The row count
 * and each row's track are read from that playlist on demand. Rows are inflated from the layout id
 * passed in, and each row's holder keeps its title view. Binding fills the title and the activated
 * state. The holder forwards taps and context-menu creation to the two listeners, passing the
 * row's position at the moment of the event.
 */
package com.mivorio.dev856641.app980248;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given: each row the track title, the current
 * track marked as activated. A tap reports the row to the ItemClickListener, a long press builds
 * the row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout must contain a TextView with id row_title, because RowHolder casts that view.
     */
    private final int rowLayoutResId;
    /**
     * May be null; the count is then zero, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since nothing records which tracks changed; passing null empties the
        // list.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no track at the position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the row's layout params.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing track clears the title, so a recycled row does not keep its previous text.
        holder.title.setText(item != null ? item.title : "");
        // Set on every bind, true or false, so a reused row drops an old mark: if the row that
        // showed current track 3 is reused for track 10, it gets false.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Not static, so it can reach the adapter's listener fields.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens rather than at bind time, so rows moved
            // since binding report where they are now.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
