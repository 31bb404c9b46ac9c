package com.ixdevo.kwessi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, driven by action intents, and reports its
 * state, track and position as local broadcasts.
 */
public class AudioService extends Service {
    enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.ixdevo.kwessi.audio.action.";
    private static final String BROADCAST = "com.ixdevo.kwessi.broadcast.";
    private static final String EXTRA = "com.ixdevo.kwessi.extra.";
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, set in onCreate and cleared in onDestroy; only touched on the main thread. */
    private static AudioService instance;

    /** Set to 0 by the activity whenever it hands a playlist over. */
    int trackIndex;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    /** The item loaded in the player, which can differ from the playlist's current item. */
    private AudioItem currentItem;
    private boolean started;
    private boolean streaming;
    private boolean resetPosition;
    /** An autoplay request waiting for the playlist with pendingPlaylistId to be loaded. */
    private boolean pending;
    private int pendingIndex = -1;
    private String pendingPlaylistId;

    /** Called by the playlist manager on its worker thread once a fresh playlist is loaded. */
    static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    private static void handOver(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (instance != null) {
                instance.takePlaylist(p);
            }
        });
    }

    /**
     * Takes p when the service has no playlist, or one that isSamePlaylist(p), or when a pending
     * autoplay waits for p's id; keeps the playing track's index, then runs the pending autoplay.
     */
    private void takePlaylist(Playlist p) {
        boolean awaited = pending && ObjectUtils.equal(pendingPlaylistId, p.id);
        if (playlist != null && !awaited && (playlist == p || !playlist.isSamePlaylist(p))) {
            return;
        }
        if (hasTrack()) {
            for (int i = 0; i < p.size(); i++) {
                if (AudioItem.isSameTrack(currentItem, p.getItem(i))) {
                    p.setCurrentIndex(i);
                    break;
                }
            }
        }
        p.playerState = state;
        playlist = p;
        if (awaited) {
            pending = false;
            play(pendingIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null && (playlist == null || !ObjectUtils.equal(playlist.id, playlistId))) {
                pending = true;
                pendingIndex = index;
                pendingPlaylistId = playlistId;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pending = false;
                }
            } else if (!intent.hasExtra(EXTRA + "TRACK_INDEX")
                    || (state == PlayerState.Paused && playlist != null
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index)))) {
                resume();
            } else {
                // A track the user picks starts a new pass.
                Playlist.resetCounter();
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                play(playlist.advance(Playlist.AdvanceSource.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPrevAction() {
        return ACTION + "PREV";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** True once the service has had a start command, not merely a bind. */
    boolean isStarted() {
        return started;
    }

    /** True when the current track plays from its URL rather than an asset or a cached file. */
    boolean isStreaming() {
        return streaming;
    }

    boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms, -1 without a prepared player. */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 without a prepared player. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seek(int ms) {
        if (prepared) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** True makes the next tracks start from 0 instead of their saved progress. */
    void setResetPosition(boolean resetPosition) {
        this.resetPosition = resetPosition;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** An invalid index plays the first track in play order. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            index = playlist.advance(Playlist.AdvanceSource.MANUAL);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        saveProgress();
        releasePlayer();
        playlist.setCurrentIndex(index);
        boolean changed = !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;
        if (changed) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> onPlayerPrepared());
        player.setOnCompletionListener(mp -> onPlayerCompleted());
        player.setOnErrorListener((mp, what, extra) -> {
            fail("Playback error (" + what + ", " + extra + ")");
            return true;
        });
        try {
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
            return;
        }
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        player.prepareAsync();
    }

    /** An asset, else a cached file that exists, else the stream URL. */
    private void setDataSource(AudioItem item) throws IOException {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            String name = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            try (AssetFileDescriptor fd = getAssets().openFd(name)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else if (cacheMap != null && cacheMap.isCached(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
            player.setDataSource(cacheMap.getPath(item.uri));
        } else {
            player.setDataSource(item.uri);
            streaming = true;
        }
    }

    /** Starts from the item's saved progress unless a reset was asked. */
    private void onPlayerPrepared() {
        prepared = true;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (!resetPosition && cacheMap != null) {
            int progress = cacheMap.getItem(currentItem.uri).progress;
            if (progress > 0) {
                player.seekTo(progress);
            }
        }
        player.start();
        setState(PlayerState.Playing);
    }

    /** A finished track starts from 0 next time; Playlist decides what follows, -1 stops. */
    private void onPlayerCompleted() {
        releasePlayer();
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null) {
            cacheMap.setProgress(currentItem.uri, 0);
        }
        int next = playlist != null ? playlist.advance(Playlist.AdvanceSource.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    private void fail(String message) {
        releasePlayer();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        stop();
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            saveProgress();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        saveProgress();
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
    }

    private void saveProgress() {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null && prepared) {
            cacheMap.setProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
