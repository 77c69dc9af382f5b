/*
 * Feeds a RecyclerView from a Playlist, inflating the constructor's row layout for every row and
 * letting each view holder forward its own taps and long presses. Binding reads the current index
 * and player state from the playlist and the cache entry from AudioCacheService each time a row is
 * bound, so a change shows only once that row is bound again. setPlaylist swaps the data and
 * rebinds everything. On a long press the screen's listener fills the menu first, and
 * addTrackActions then adds the track actions.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title and description, a marker on the current track that
 * follows the player state, and its cache state. A tap selects the track; a long press opens the
 * screen's context menu, to which the track actions that fit the row are added (groups 11 to 19,
 * item id = position, handled by the screen's onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Told of a tap, with the holder's adapter position at the moment of the tap.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    /**
     * Called before addTrackActions, so when neither side sets an order the screen's own entries
     * appear above the track actions.
     */
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache every screen selects in AudioCacheService.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final TrackContextMenuListener contextMenuListener;
    private final TrackSelectListener selectListener;
    /**
     * Must hold TextViews with ids row_title, row_description, row_marker and row_cache_state,
     * since the holder casts each of them.
     */
    private final int rowLayoutResId;
    /**
     * May be null, which gives zero rows; replaced through setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final TrackContextMenuListener contextMenuListener,
            final TrackSelectListener selectListener, final Playlist playlist, final int rowLayoutResId) {
        this.context = context;
        this.contextMenuListener = contextMenuListener;
        this.selectListener = selectListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Every row is rebound because the adapter keeps no per-row state to compare against.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist or for a position out of range.
     */
    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder is never called then and can use
        // playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the row's layout params are still resolved.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // 0 means no marker. Only the current index gets one: if the current index is 3 and the
        // state is Paused, row 3 shows the paused marker and every other row shows nothing.
        // Stopped and any other state fall to the default.
        int marker = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Playing:
                    marker = R.string.playlist_marker_playing;
                    break;
                case Paused:
                    marker = R.string.playlist_marker_paused;
                    break;
                case Preparing:
                    marker = R.string.playlist_marker_preparing;
                    break;
                default:
                    marker = R.string.playlist_marker_stopped;
                    break;
            }
        }
        // Set to "" instead of being left alone, so a recycled holder loses a marker from the row
        // it showed before.
        holder.marker.setText(marker != 0 ? context.getString(marker) : "");
        // The cached flag wins over the status: an entry that is LRU-cached but has status ERROR
        // shows as cached. Otherwise the order is QUEUED, DOWNLOADING, ERROR, and any other status
        // or no entry shows nothing.
        int cacheState = 0;
        CacheItem cacheItem = getCacheItem(item);
        if (isCached(cacheItem)) {
            cacheState = R.string.playlist_cache_cached;
        }
        else if (cacheItem != null && cacheItem.status == CacheItem.CacheItemStatus.QUEUED) {
            cacheState = R.string.playlist_cache_queued;
        }
        else if (cacheItem != null && cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING) {
            cacheState = R.string.playlist_cache_downloading;
        }
        else if (cacheItem != null && cacheItem.status == CacheItem.CacheItemStatus.ERROR) {
            cacheState = R.string.playlist_cache_error;
        }
        holder.cacheState.setText(cacheState != 0 ? context.getString(cacheState) : "");
        // Text and visibility are both set each time so a recycled holder is reset. GONE frees the
        // space in rows with no cache state.
        holder.cacheState.setVisibility(cacheState != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Null while the cache service has not selected its cache.
     */
    private static CacheItem getCacheItem(final AudioItem item) {
        // Read afresh on every bind and menu build. The map is keyed by the item's uri, so an item
        // without a uri never has a cache entry.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        return map != null && item.uri != null ? map.getItem(item.uri) : null;
    }

    /**
     * The cache flag, set on download and cleared when the file is gone.
     */
    private static boolean isCached(final CacheItem cacheItem) {
        return cacheItem != null && cacheItem.isLruCached;
    }

    /**
     * Adds the track actions that fit the row: download (and play) or add to cache for a remote
     * file not yet cached, cancel while it downloads, play, resume, pause and stop by the player
     * state of the current row, rewind a track that is playing or has a saved position, and delete a
     * cached file.
     */
    private void addTrackActions(final ContextMenu menu, final int position) {
        // getItem returns null for any position outside the playlist, including NO_POSITION (-1)
        // from getAdapterPosition. In that case no track action is added.
        AudioItem item = getItem(position);
        if (item == null)
            return;
        CacheItem cacheItem = getCacheItem(item);
        boolean cached = isCached(cacheItem);
        // QUEUED counts as downloading, so a queued file offers cancel rather than download.
        boolean downloading = cacheItem != null && (cacheItem.status == CacheItem.CacheItemStatus.QUEUED
                || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING);
        // Example: a remote file with no cache entry gets download and add-to-cache. Once it is
        // queued it gets cancel instead, and once it is cached it gets delete.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_add_to_cache);
        }
        if (downloading)
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        // Rows other than the current one count as stopped, so they always offer play. A current
        // row that is Paused offers resume and stop, plus rewind unless it is a live stream.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
        if (state == AudioService.State.Stopped)
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        if (state == AudioService.State.Paused)
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        if (state == AudioService.State.Playing)
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        if (state != AudioService.State.Stopped)
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        // A cache entry with progress above 0 stands for a saved position, so a stopped track can
        // be rewound too. Live streams are never offered rewind.
        if (!item.type.isLiveStream() && (state == AudioService.State.Playing || state == AudioService.State.Paused
                || cacheItem != null && cacheItem.progress > 0))
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        if (cached)
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
    }

    /**
     * Inner rather than static, so that it can reach the adapter's listeners and addTrackActions.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView marker;
        final TextView cacheState;

        TrackViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            marker = (TextView) view.findViewById(R.id.row_marker);
            cacheState = (TextView) view.findViewById(R.id.row_cache_state);
            // The holder itself handles its row's taps and long presses, which is why it
            // implements both listener interfaces.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                final ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read when the menu opens, not when the row was bound, so it still
            // matches after items have moved without a rebind.
            int position = getAdapterPosition();
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
