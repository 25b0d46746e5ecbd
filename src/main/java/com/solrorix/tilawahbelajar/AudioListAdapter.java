/*
 * Feeds a RecyclerView from a Playlist that can be swapped with setPlaylist. onBindViewHolder
 * picks each row's detail text in a fixed order: the player state for the current track, then the
 * stored listening position from the download cache, then the description. RowHolder forwards taps
 * and context-menu requests to the two listeners with the row's current adapter position.
 */
package com.solrorix.tilawahbelajar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a player screen. Each row shows a track's title and, for the current track
 * while the player is busy with it, the player's state (otherwise the listening position the
 * download cache keeps for it, or the track's description). A tap goes to the
 * ItemClickListener, a long press opens the track's context menu through the ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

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
     * A layout resource that must contain the views row_title and row_detail.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the whole list may differ.
        notifyDataSetChanged();
    }

    /** The track at the position, or null without a playlist or for a position out of range. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Only the current track gets bold text and a player-state line.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // 0 means no state text; Stopped and any other state fall through to the default branch.
        int stateText = 0;
        if (current) {
            switch (playlist.playerState) {
                case Preparing:
                    stateText = R.string.track_state_preparing;
                    break;
                case Playing:
                    stateText = R.string.track_state_playing;
                    break;
                case Paused:
                    stateText = R.string.track_state_paused;
                    break;
                default:
                    break;
            }
        }
        // Progress is read from the download cache by the track's path; without a registered cache
        // it counts as 0.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        int progress = (cache != null) ? cache.getItem(item.path).progress : 0;
        // Example: the current track paused at 90 000 ms shows the paused text, not the position;
        // the same track when not current shows the position through TimeFormatter.format.
        if (stateText != 0) {
            holder.detail.setText(stateText);
        } else if (progress > 0) {
            holder.detail.setText(inflater.getContext().getString(R.string.track_progress, TimeFormatter.format(progress)));
        } else {
            holder.detail.setText(item.description);
        }
    }

    /**
     * One row. The listeners ask for the holder's position when they fire, so a row reused for
     * another track reports that track.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView detail;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            detail = row.findViewById(R.id.row_detail);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the list is
            // changing, and it is passed on unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Called each time the row's context menu is built, so the listener fills the menu for
            // the track now bound.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
