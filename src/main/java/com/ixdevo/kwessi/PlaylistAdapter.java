/*
 * Shows each playlist track as a row with its title, description and a state label, and builds the
 * row's long-press menu. The row label and the menu options both come from the same data: the
 * track's cache entry, read through getCacheItem, and the playlist's current index and player
 * state. setPlaylist swaps in a new list and redraws every row. Clicks and menu requests go to the
 * two listeners, with the row's adapter position as the track index.
 */
package com.ixdevo.kwessi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the playlist's tracks (title, description, state). A long press opens the context menu:
 * the listener's items, then the adapter's own, groups 11 to 19, by the track's cache and play
 * state. Each item's id is the track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    interface ItemClickListener {
        void onItemClick(int index);
    }

    interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
            Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    /**
     * Assigning the field directly skips the redraw, so a new list should come in through here.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder never runs without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The label is the player state for the current track unless it is Stopped, else any cache
        // state other than NONE, else nothing. For example, a current Playing track reads Playing,
        // while another track that is DOWNLOADED reads DOWNLOADED.
        String state = "";
        CacheItem.ItemState cacheState = getCacheItem(item).state;
        if (position == playlist.getCurrentIndex() && playlist.playerState != AudioService.PlayerState.Stopped) {
            state = playlist.playerState.name();
        } else if (cacheState != CacheItem.ItemState.NONE) {
            state = cacheState.name();
        }
        holder.state.setText(state);
    }

    /** The track's entry in the cache file the screens use, an empty one while none is loaded. */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // An empty item has state NONE, progress 0 and keepOffline false. Such a track shows no
        // cache label and gets no cancel, delete or reset entries.
        return map != null && item.uri != null ? map.getItem(item.uri) : CacheItem.empty();
    }

    private void addOwnItems(ContextMenu menu, int index) {
        AudioItem item = playlist.getItem(index);
        // getItem returns null for an index out of range, such as -1 when the row has no adapter
        // position; then no entries are added.
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // A keep-offline track counts as cached before its download ends, so it is offered Play
        // instead of Stream.
        boolean cached = cacheItem.keepOffline || cacheItem.state == CacheItem.ItemState.DOWNLOADED;
        boolean current = index == playlist.getCurrentIndex();
        if (current && playlist.playerState == AudioService.PlayerState.Playing) {
            menu.add(16, index, 0, R.string.pause);
        } else {
            // Group 14 plays from an asset or cached file, and group 15 streams; the title follows
            // the same test.
            menu.add(item.isAsset() || cached ? 14 : 15, index, 0, item.isAsset() || cached ? R.string.play : R.string.stream);
        }
        if (current && playlist.playerState != AudioService.PlayerState.Stopped) {
            menu.add(17, index, 0, R.string.stop);
        }
        // Cancel is checked first, so a queued or downloading track gets it even when keepOffline
        // makes it count as cached.
        if (item.isCacheable()) {
            if (cacheItem.state == CacheItem.ItemState.QUEUED || cacheItem.state == CacheItem.ItemState.DOWNLOADING) {
                menu.add(13, index, 0, R.string.cache_cancel);
            } else if (cached) {
                menu.add(19, index, 0, R.string.cache_delete);
            } else {
                menu.add(11, index, 0, R.string.cache_download_and_play);
                menu.add(12, index, 0, R.string.cache_download);
            }
        }
        if (cacheItem.progress > 0) {
            menu.add(18, index, 0, R.string.reset_progress);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            state = view.findViewById(R.id.status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int index = getAdapterPosition();
            contextListener.onCreateItemContextMenu(menu, index);
            addOwnItems(menu, index);
        }
    }
}
