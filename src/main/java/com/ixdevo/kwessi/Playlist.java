package com.ixdevo.kwessi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, the current index and the order they play in. Built from the track
 * arrays by PlaylistExpander, or read back from its saved file by PlaylistLoader.
 */
public class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ExpandMode { AUTOMATIC }

    /** MANUAL is the user's next or previous, AUTOMATIC the end of a track. */
    enum AdvanceSource { MANUAL, AUTOMATIC }

    /** Tracks ended in a row since the last reset: with repeat off, a pass ends after every track. */
    private static int counter;

    String id;
    String title;
    String description;
    String author;
    String category;
    String artwork;
    String owner;
    String folder;
    List<String> titles;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long savedAt;
    ArrayList<AudioItem> items = new ArrayList<>();
    /** The play order while shuffling: a permutation of the item indexes. */
    ArrayList<Integer> shuffledItems;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        id = read.id;
        title = read.title;
        description = read.description;
        author = read.author;
        category = read.category;
        artwork = read.artwork;
        owner = read.owner;
        folder = read.folder;
        savedAt = loader.savedAt;
        items = read.items;
        currentIndex = isValidIndex(read.currentIndex) ? read.currentIndex : -1;
    }

    /** Only a playlist built while the network can be reached is expanded, saved and refreshed. */
    static boolean isExpandable(Context context) {
        return ConnectivityUtil.isAvailable();
    }

    static void resetCounter() {
        counter = 0;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Only the current track can be paused, stopped or reset. */
    boolean canControl(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(owner, other.owner);
    }

    /** A new random order, with the current track first. */
    void shuffle() {
        shuffledItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledItems.add(i);
        }
        Collections.shuffle(shuffledItems);
        if (isValidIndex(currentIndex)) {
            shuffledItems.remove(Integer.valueOf(currentIndex));
            shuffledItems.add(0, currentIndex);
        }
    }

    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledItems == null || shuffledItems.size() != items.size()) {
                shuffle();
            }
            return shuffledItems;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track, repeat
     * ONE_TRACK stays on it, and with repeat OFF the pass ends (-1) once every track has ended;
     * otherwise the order wraps around.
     */
    int advance(AdvanceSource source) {
        if (items.isEmpty()) {
            return -1;
        }
        if (source == AdvanceSource.AUTOMATIC) {
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return currentIndex;
            }
            if (++counter >= items.size() && repeatMode == RepeatMode.OFF) {
                counter = 0;
                return -1;
            }
        } else {
            counter = 0;
        }
        List<Integer> order = order();
        currentIndex = order.get((order.indexOf(currentIndex) + 1) % order.size());
        return currentIndex;
    }

    /** Moves to the previous track in play order, wrapping to the last, and returns its index. */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        counter = 0;
        List<Integer> order = order();
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        return currentIndex;
    }

    /** Builds a playlist from the four track arrays (file, title, description, type). */
    static class PlaylistExpander {
        enum ExpandState { RESOURCES, PENDING, RUNNING, DONE, CANCELLED }

        String id;
        String title;
        String description;
        String author;
        String category;
        String artwork;
        String owner;
        volatile ExpandState state = ExpandState.PENDING;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        private List<String> titles;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Type names are AudioItem.Type's, in any case: "asset", "file" or "live". */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.titles = Arrays.asList(titles);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US))));
            }
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return this;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.owner = owner;
            playlist.titles = titles;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Writes a playlist to its file as JSON and reads it back, with the time it was saved. */
    static class PlaylistLoader {
        enum LoadState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.LOADING;
        long savedAt;
        /** The playlist written, or the one read back. */
        final Playlist playlist;

        PlaylistLoader() {
            playlist = new Playlist();
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                savedAt = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("artwork", playlist.artwork).put("owner", playlist.owner)
                        .put("folder", playlist.folder).put("currentIndex", playlist.currentIndex)
                        .put("savedAt", savedAt).put("items", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** A missing file throws FileNotFoundException; a file that is not such JSON ends FAILED. */
        void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.owner = json.optString("owner", null);
                playlist.folder = json.optString("folder", null);
                playlist.currentIndex = json.optInt("currentIndex", -1);
                savedAt = json.getLong("savedAt");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type"))));
                }
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }
    }
}
