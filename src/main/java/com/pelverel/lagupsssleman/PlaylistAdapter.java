/*
 * Binds a Playlist to RecyclerView rows. The playlist is held in a field that can be null, which
 * makes the list empty, and setPlaylist swaps it and redraws everything. Click and context-menu
 * listeners are attached once per holder when it is created. They look up the holder's position
 * only when the event fires, so a reused holder always reports the row it currently shows.
 */
package com.pelverel.lagupsssleman;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list. Each row shows the track's title (or its uri when it has no
 * title) and description, and a marker icon on the row at the playlist's current index. A tap
 * goes to the ItemClickListener and a long-press opens a context menu that the
 * ContextMenuListener fills.
 *
 * Row layouts hold android.R.id.text1 (title), android.R.id.text2 (description) and
 * android.R.id.icon (the marker).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Can be null: getItemCount then gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist can differ in size, order and current index.
        notifyDataSetChanged();
    }

    /** The item at the position, or null when there is no playlist or no such position. */
    public AudioItem getItem(int position) {
        // The index is checked before getItem is called, so a bind or menu for a stale position
        // yields null instead.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the row take its layout params from the parent while RecyclerView
        // attaches it itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position can be RecyclerView.NO_POSITION while the row is being removed,
                    // so listeners must check it.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = null;
        String description = null;
        if (item != null) {
            // An empty title counts as missing: a title of "" with uri "a.mp3" shows "a.mp3".
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
            description = item.description;
        }
        if (holder.title != null) {
            holder.title.setText(title);
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // A null or empty description removes the line with GONE, so the title row does not
            // keep a blank line.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.marker != null) {
            boolean current = playlist != null && playlist.getCurrentIndex() == position;
            // INVISIBLE keeps the icon's space, so marked and unmarked rows line up.
            holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final ImageView marker;

        ViewHolder(View itemView) {
            super(itemView);
            // Each lookup is null when the row layout lacks that id, which is why onBindViewHolder
            // checks all three views.
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
            marker = (ImageView) itemView.findViewById(android.R.id.icon);
        }
    }
}
