/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller supplies, and looks
 * items up by adapter position on every bind, tap and long press. The adapter holds one Playlist
 * reference at a time, and setPlaylist swaps it and redraws every row. Each holder gets its
 * listeners once, in onCreateViewHolder, and they read the holder's position only when the event
 * fires, so a recycled row reports the row it currently shows.
 */
package com.mivorio.dev717264.app887919;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description of each track, the current track in bold. A tap
 * reports the row to the ItemClickListener; a long press opens the row's context menu, which the
 * ContextMenuListener fills; the adapter adds the cache actions of downloadable tracks.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Not final because setPlaylist replaces it; every method dereferences it, so a null playlist
     * throws on the first count, bind or event.
     */
    private Playlist playlist;
    /**
     * Layout resource id; it must contain views with the ids row_title and row_description, or
     * binding fails on a null TextView.
     */
    private final int rowLayout;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because any row may have changed, including which row is bold.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist.getItem(position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During removal animations getAdapterPosition can return RecyclerView.NO_POSITION
                // (-1), which is passed on unchanged.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The listener fills the menu first, so the cache actions follow its items.
                contextMenuListener.onCreateItemContextMenu(menu, position);
                if (playlist.getItem(position).isDownloadable()) {
                    // The cache actions, which the screens handle by group id in onContextItemSelected
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Set in both branches because a recycled holder keeps the typeface of the row it showed
        // before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is removed from the layout, and the visibility is reset for
        // recycled holders.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }
}
