/*
 * Records a finished download in a cache map and writes it out from the IntentService worker
 * thread. The key is given its path, kept offline and set DOWNLOADED. The map is then registered
 * with AudioCacheService under the file name and saved. A SAVED broadcast passes on the path and
 * the AUTOPLAY flag and intent of the request, and every broadcast carries KEY. Each start puts
 * the service in the foreground with AudioCacheSaver's notification, which is removed once the
 * intent is handled.
 */
package com.ixdevo.kwessi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the current one, and broadcasts SAVED, CANCELLED or
 * ERROR. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id, so both services can hold a foreground notification at
     * the same time.
     */
    private static final int NOTIFICATION_ID = 5369442;

    /** Set when the service is destroyed while an update is under way. */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, but stopForeground below still runs for them.
        if ("com.ixdevo.kwessi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.ixdevo.kwessi.extra.KEY");
            String path = intent.getStringExtra("com.ixdevo.kwessi.extra.PATH");
            Intent broadcast;
            try {
                // The registered map, else the one in the file, else a new one.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the first download recorded for that
                        // file starts a new map. Any other read failure goes to ERROR below.
                        map = new AudioCacheMap(null);
                    }
                }
                if (cancelled) {
                    broadcast = new Intent("com.ixdevo.kwessi.AudioCacheUpdater.broadcast.CANCELLED");
                } else {
                    // The state is set last, so a status listener on the map, if it has one,
                    // already sees the new path and flag when it is told DOWNLOADED. With a null
                    // KEY the setters change nothing, yet the map is still saved and SAVED is
                    // sent.
                    map.setPath(key, path);
                    map.setFlag(key, true);
                    map.setState(key, CacheItem.ItemState.DOWNLOADED);
                    // Registering before saving makes the updated map the one AudioCacheService
                    // hands out, even if the save then throws.
                    AudioCacheService.registerCacheMap(filename, map);
                    map.save(this, filename);
                    broadcast = new Intent("com.ixdevo.kwessi.AudioCacheUpdater.broadcast.SAVED");
                    broadcast.putExtra("com.ixdevo.kwessi.extra.PATH", path);
                    broadcast.putExtra("com.ixdevo.kwessi.extra.AUTOPLAY",
                            intent.getBooleanExtra("com.ixdevo.kwessi.extra.AUTOPLAY", false));
                    // The cast picks the Parcelable overload of putExtra for the generic
                    // getParcelableExtra result; a missing extra puts null.
                    broadcast.putExtra("com.ixdevo.kwessi.extra.AUTOPLAY_INTENT",
                            (Parcelable) intent.getParcelableExtra("com.ixdevo.kwessi.extra.AUTOPLAY_INTENT"));
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcast = new Intent("com.ixdevo.kwessi.AudioCacheUpdater.broadcast.ERROR");
            }
            // Added for every outcome, so receivers can match the broadcast to its key.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixdevo.kwessi.extra.KEY", key);
            broadcaster.sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
