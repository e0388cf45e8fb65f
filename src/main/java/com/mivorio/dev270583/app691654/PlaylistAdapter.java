/*
 * Binds a Playlist to a RecyclerView. The holder, its click listener and its context-menu listener
 * are set up once per created row. Each bind then fills the row from the playlist's track at that
 * position. setPlaylist swaps the data and redraws every row, and a null playlist shows an empty
 * list.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description, the current track in
 * bold. A tap on a row goes to the click listener, and a long press builds the row's context menu
 * through the context listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnItemClickListener {
        void onItemClick(int trackIndex);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Looks up the title and description views once per row, so binding does not search the row
     * again. The row layout must contain both ids.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnTrackContextListener contextListener;
    /**
     * The row layout is chosen by the caller, which is why the holder looks its views up by id.
     */
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnTrackContextListener contextListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, which also updates which row is bold when a new playlist has another
        // current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null both when there is no playlist and when the position is out of range.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // No playlist means no rows, so onBindViewHolder never runs with a null playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
        // The listeners are created once per holder, not per bind. They read the position when the
        // event happens, so a reused row reports its current track.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition() may be RecyclerView.NO_POSITION, which is -1, while the row
                // is being removed, and that value reaches the listener as given.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The same position rule as for clicks applies, so the menu is built for whichever
                // track the row shows at the moment of the long press.
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // An empty or missing title falls back to the track's uri, so a row never shows a blank
        // title.
        holder.title.setText(item.title == null || item.title.isEmpty() ? item.uri : item.title);
        // Bold is set or cleared on every bind, because a reused row may still carry the bold
        // style of another track.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }
}
