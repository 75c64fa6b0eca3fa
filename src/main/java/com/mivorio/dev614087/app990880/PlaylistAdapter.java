/*
 * RecyclerView adapter that inflates one row per Playlist item, showing the title (or the URI when
 * the title is empty) and a description that is hidden when empty. Only the row at the playlist's
 * current index gets a status icon: play while Playing or Preparing, pause while Paused, none
 * otherwise. Row clicks and context menus are passed with the row's adapter position to the two
 * listeners given in the constructor. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev614087.app990880;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item; the current item's row shows the playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the count is then 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Full refresh, because the new list may differ in length and in its current item.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false), itemClickListener, contextMenuListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);

        // An empty title falls back to the URI, so a track without a title still shows its
        // address.
        holder.titleView.setText(item.title.length() > 0 ? item.title : item.uri);

        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);

        // INVISIBLE keeps the icon's space, so current and other rows share one layout; recycled
        // rows also need this reset.
        if (!playlist.isCurrentIndex(position)) {
            holder.statusView.setVisibility(View.INVISIBLE);
            return;
        }
        switch (playlist.playbackState) {
            case Playing:
            case Preparing:
                holder.statusView.setImageResource(android.R.drawable.ic_media_play);
                holder.statusView.setVisibility(View.VISIBLE);
                break;
            case Paused:
                holder.statusView.setImageResource(android.R.drawable.ic_media_pause);
                holder.statusView.setVisibility(View.VISIBLE);
                break;
            // Stopped and any other state show no icon, even on the current row.
            default:
                holder.statusView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView statusView;
        final TextView titleView;
        final TextView descriptionView;
        private final ItemClickListener itemClickListener;
        private final ContextMenuListener contextMenuListener;

        ViewHolder(View itemView, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener) {
            super(itemView);
            statusView = itemView.findViewById(R.id.row_status);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            this.itemClickListener = itemClickListener;
            this.contextMenuListener = contextMenuListener;
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed; the listener gets the value as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
