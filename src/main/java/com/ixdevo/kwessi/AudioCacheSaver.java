/*
 * Saves the in-memory cache map that AudioCacheService holds under FILENAME to the app's private
 * file of that name, then reports the outcome as a local broadcast. IntentService queues the
 * intents and handles them one at a time on its worker thread. Each start puts the service in the
 * foreground, and handling each intent takes the notification away again. The cancel flag is
 * checked once, before writing.
 */
package com.ixdevo.kwessi;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name and broadcasts
 * SAVED, CANCELLED or ERROR. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so the two services' foreground notifications are
     * separate notifications.
     */
    private static final int NOTIFICATION_ID = 5369441;

    /** Set when the service is destroyed while a save is under way. */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A minimal notification on the "audio_cache" channel, which is created when absent. */
    static Notification foregroundNotification(Context context) {
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, so the service goes to the foreground soon
        // after startForegroundService, before the queued intent is handled.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");
        // Stays ERROR when no map is registered under the name or when save throws.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map != null) {
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.save(this, filename);
                    result = "SAVED";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.ixdevo.kwessi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdevo.kwessi.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
        // Runs after every intent; the next queued start calls startForeground again.
        stopForeground(true);
    }
}
