package com.ixdevo.kwessi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the app file FILENAME, registers it with AudioCacheService under that
 * name and broadcasts LOADED; otherwise FILE_NOT_FOUND, ERROR or CANCELLED. Every broadcast carries
 * FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {
    /** Set when the service is destroyed while a load is under way. */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.kwessi.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixdevo.kwessi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdevo.kwessi.extra.FILENAME", filename);
        broadcast.putExtra("com.ixdevo.kwessi.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcaster.sendBroadcast(broadcast);
    }
}
