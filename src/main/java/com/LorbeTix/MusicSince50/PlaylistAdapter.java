/*
 * Binds a Playlist to RecyclerView rows. Each row shows the track title and a state text: on the
 * current track the text comes from the player state, and otherwise from the track's entry in the
 * audio cache. setPlaylist can swap the playlist at any time and redraws every row. Taps and long
 * presses on a row reach the two listeners as the row's adapter position, so the host decides what
 * an item click or a context menu does.
 */
package com.LorbeTix.MusicSince50;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: the track's title and, on the current track, whether it plays. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain R.id.row_title and R.id.row_state,
     * which RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null; the adapter then reports no items and binds nothing.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, since the old and new playlists are never compared.
        notifyDataSetChanged();
    }

    /** The track at a position, or null. */
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // 0 means an empty row text; otherwise it holds a string resource id.
        int state = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    state = R.string.row_playing;
                    break;
                case Paused:
                    state = R.string.row_paused;
                    break;
                default:
                    break;
            }
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cache only fills a row the player left empty. A current track that is Paused shows
        // row_paused even when its file is pinned. A current track in any state but Preparing,
        // Playing or Paused falls through to its cache entry.
        if (state == 0 && cache != null && cache.contains(item.uri)) {
            state = cacheStateText(cache.getItem(item.uri));
        }
        holder.state.setText(state != 0 ? context.getString(state) : "");
    }

    /** What a row says of its track's file in the audio cache, or 0. */
    private static int cacheStateText(CacheItem cached)
    {
        // Pinned wins over the download state, so a pinned item in ERROR still reads row_offline;
        // any state not listed gives 0 and an empty row text.
        if (cached.pinned) {
            return R.string.row_offline;
        }
        switch (cached.state) {
            case QUEUED:
                return R.string.row_queued;
            case DOWNLOADING:
                return R.string.row_downloading;
            case ERROR:
                return R.string.row_download_failed;
            default:
                return 0;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed or
            // rebound; both listeners get that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
