/*
 * Turns a Playlist into RecyclerView rows: getItemCount and onBindViewHolder read the playlist
 * held in a field, which setPlaylist swaps before redrawing every row. Each ViewHolder registers
 * itself as its row's click and context-menu listener and forwards the row's adapter position to
 * the two listeners the screen passed in. The playing mark comes from the playlist's cursor and
 * player state, which the adapter does not watch, so the mark only moves when the screen asks for
 * rows to be rebound.
 */
package com.melrilia.anittaapps.apv;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each, in the screen's row layout (TextViews title and
 * description). The row being played is marked; a tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onTrackClicked(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            // Looks up the two TextViews once per row so binding only sets values; the row layout
            // must contain the ids title and description.
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the time of the tap, not the one it
            // was bound with, so it stays right after rows move.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description hides its view, leaving just the title in the row.
        holder.description.setVisibility(
            item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.title.setTypeface(null, isPlaying(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(isPlaying(position));
    }

    /**
     * The row is the playlist's current one and the player is not stopped on it.
     */
    boolean isPlaying(int position) {
        // For example, with current index 2 and any player state but Stopped, row 2 is marked;
        // once stopped, no row is marked although index 2 stays current.
        return playlist.isCurrentIndex(position)
            && playlist.playerState != AudioService.PlayerState.Stopped;
    }
}
