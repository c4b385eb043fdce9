/*
 * Binds a Playlist to RecyclerView rows. It inflates the row layout that the screen gives, and
 * fills in the title, the description and, on the current row only, the playback state text. The
 * adapter reads the list live rather than copying it, so after the shared Playlist changes its
 * index or state the screen must call setPlaylist or another notify method for rows to redraw.
 * Taps and long presses pass through RowHolder, which forwards the holder's adapter position to
 * the screen's listeners.
 */
package com.calmenix.clearmind.nature;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a sound screen's list: each track's title and description, and on the current
 * track the state it plays in. A tap reports the row's position, and a long press asks the screen
 * for the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {

        /** position may be RecyclerView.NO_POSITION for a row that is going away. */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {

        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another list, or another copy of it, keeping the scroll position. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new list may differ in size and in its current index.
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // position is always below getItemCount, so item is non-null while a playlist is set.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current row shows a state. Other rows hide it with GONE, so a recycled row does
        // not keep a stale label.
        if (playlist.isCurrentIndex(position)) {
            holder.state.setText(stateText(playlist.playerState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    private static int stateText(AudioService.PlaybackState state) {
        // Any other state, including Stopped, shows the stopped text.
        switch (state) {
            case Preparing:
                return R.string.state_preparing;
            case Playing:
                return R.string.state_playing;
            case Paused:
                return R.string.state_paused;
            default:
                return R.string.state_stopped;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION during a layout change, and the listener has
            // to handle that.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen fills the row's context menu, keyed by the same adapter position that a
            // tap reports.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
