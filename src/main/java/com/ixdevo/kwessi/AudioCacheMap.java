package com.ixdevo.kwessi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by URI. Setters on an untracked key start tracking it;
 * a null key is never tracked.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    MapListener mapListener;
    /** Told of every state change. */
    AudioCacheClient.StatusListener statusListener;

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    final CacheItem.ItemState getItemState(String key) {
        return getItem(key).state;
    }

    final boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** Never null: an untracked key gives a fresh empty item. */
    final CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    final void setState(String key, CacheItem.ItemState state) {
        CacheItem item = track(key);
        if (item != null && item.state != state) {
            item.state = state;
            notifyStatus(key, state);
        }
    }

    final void setFlag(String key, boolean keepOffline) {
        CacheItem item = track(key);
        if (item != null) {
            item.keepOffline = keepOffline;
        }
    }

    final void setProgress(String key, int progress) {
        CacheItem item = track(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** Kept offline, or downloaded to a known path. */
    final boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.keepOffline || (item.state == CacheItem.ItemState.DOWNLOADED && item.path.length() > 0);
    }

    /** "" when the key has no path. */
    final String getPath(String key) {
        return getItem(key).path;
    }

    /** Sets the path and, as fileName, its last segment. */
    final void setPath(String key, String path) {
        CacheItem item = track(key);
        if (item != null) {
            item.path = path;
            item.fileName = path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /** The cache directory on external storage. */
    final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixdevo.kwessi/files/audio_cache").getAbsolutePath();
    }

    /** Example: "http://host/a/b%20c.mp3?x=1" gives directory + "/" + hex hash + "_b_c.mp3". */
    final String buildPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment == null) {
            segment = "";
        }
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_"
                + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Takes a copy of each of other's entries whose key this map lacks or has as NONE. */
    final void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || mine.state == CacheItem.ItemState.NONE) {
                CacheItem theirs = entry.getValue();
                CacheItem copy = new CacheItem();
                copy.state = theirs.state;
                copy.keepOffline = theirs.keepOffline;
                copy.progress = theirs.progress;
                copy.fileName = theirs.fileName;
                copy.path = theirs.path;
                items.put(entry.getKey(), copy);
                if (copy.state != CacheItem.ItemState.NONE) {
                    notifyStatus(entry.getKey(), copy.state);
                }
            }
        }
    }

    /**
     * Writes the map to the app file of that name: an int count, then per item its key (UTF),
     * state name (UTF), keepOffline (boolean), progress (int), fileName (UTF) and path (UTF).
     */
    final void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            write(out);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.keepOffline);
            out.writeInt(item.progress);
            out.writeUTF(item.fileName);
            out.writeUTF(item.path);
        }
    }

    /** Reads what save wrote to that app file, into a new map with no listeners. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return read(in);
        }
    }

    private static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0, count = in.readInt(); i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.ItemState.valueOf(in.readUTF());
            item.keepOffline = in.readBoolean();
            item.progress = in.readInt();
            item.fileName = in.readUTF();
            item.path = in.readUTF();
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem track(String key) {
        return key != null ? items.computeIfAbsent(key, k -> new CacheItem()) : null;
    }

    private void notifyStatus(String key, CacheItem.ItemState state) {
        AudioCacheClient.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
