/*
 * Keeps an in-memory cache map for the current cache file and runs work on it through helper
 * services: AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader are started
 * with intents, and their results come back to four receivers that onCreate registers on a
 * LocalBroadcastManager. Each result updates the map or the service's bookkeeping and is re-sent
 * as an AudioCache broadcast for the rest of the app. Maps are kept in a static filename-to-map
 * registry, which startSave fills before starting the saver. The loadingFile and savingFile fields
 * stop a second load or save of the same name, and only results for those names are acted on. The
 * activeDownloads and pendingDownloads fields count downloads started here, keep the service in
 * the foreground while any run, and trigger a save when the count drops to zero.
 */
package com.ixdevo.kwessi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
Hands cache load, save and update work and file downloads off to helper services and relays
their results as local broadcasts.
*/
public class AudioCacheService extends Service implements AudioCacheClient {
    /**
     * Created lazily by registerCacheMap, so it stays null until the first non-empty filename is
     * registered; being static, it outlives any one service instance and getCacheMap can read it
     * without a service reference.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // N.B.  we hold onto ALL cache file contents between media file changes

    /**
     * Handles loader outcomes; a LOADED result takes one of three paths: merge another file into
     * the current one, adopt the current file's freshly loaded map, or just announce a file that
     * was loaded by name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixdevo.kwessi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // In merge mode the loaded map is adopted as the current file's map, and the
                    // loaded file itself is deleted and marked not found.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.kwessi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The currentFile check matters: without it the steps below would delete
                        // the current file's own database and drop its registry entry.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // merge the loaded map into the current one, then drop its file
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            // The loader is expected to have registered the map under this name;
                            // if it did not, nothing changes and no LOADED broadcast is sent.
                            if (newCacheMap != null) {
                                // Reattaching both listeners makes status changes and deletions on
                                // the adopted map reach this service's broadcasts.
                                newCacheMap.mapListener = mapListener;
                                newCacheMap.statusListener = cacheListener;

                                // The loaded map absorbs the entries of the map in use; this is
                                // skipped when they are the same object or no map is in use.
                                if (newCacheMap != cacheMap && cacheMap != null) {
                                    newCacheMap.mergeFrom(cacheMap);
                                }

                                cacheMap = newCacheMap;
                                // Registered under currentFile, not under the loaded name, so
                                // getCacheMap(currentFile) and later saves of the current file see
                                // the merged contents.
                                registerCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File dbFile = getFileStreamPath(filename);
                                String dbFilePath = dbFile.getAbsolutePath();
                                if (dbFile.exists()) {
                                    // Deletion runs through FileDeleteTask; its outcome is
                                    // ignored, and the not-found mark below is written whether or
                                    // not the file existed.
                                    FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // result is not used
                                        }
                                    });
                                    deleteFileTask.execute(dbFilePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Only the registry entry under the loaded name goes; the same
                                    // map object stays registered under currentFile.
                                    cacheMaps.remove(filename);
                                }

                                // Stamping a change makes hasUnsavedChanges true, so the next
                                // saveIfChanged writes the merged map out.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // Picks up the map the loader registered and merges the previous in-memory
                        // map into it. Because loadingFile still holds this name until it is
                        // cleared below, a missing registry entry makes setCurrentFile create an
                        // empty map without starting another load.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        // The merged map differs from what is on disk, so it is marked as changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFile lets a later loadFile for this same name start
                        // again.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // Another file's map is registered under its name by the loader.
                        broadcastLoaded(filename);
                        // No map switch happens here; listeners only learn that the file is ready.
                        loadingFile = "";
                    }
                }

            } else if ("com.ixdevo.kwessi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");
                // Cancellations for any name other than the load in flight are ignored as stale.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.ixdevo.kwessi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.kwessi.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded; no broadcast goes out and
                // loadingFile is left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.ixdevo.kwessi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.kwessi.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are silent; only a failed normal load is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }


    }

    /**
     * Handles saver outcomes, acting only on results for savingFile; every accepted outcome clears
     * savingFile and then starts the load held in queuedFile, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevo.kwessi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // hasUnsavedChanges compares against this time, so changes stamped before the
                    // save started count as saved, and those made while it ran do not.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";

                    // load whatever was queued while saving
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadFile clears queuedFile itself when it starts the load, but if it
                        // skips the name because that load is already running, the next line still
                        // clears it.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.ixdevo.kwessi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // if we queued something up - get to it
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.ixdevo.kwessi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader progress and results. A download counts as the current file's own when
     * its AUDIO_CACHE_FILENAME extra, set by startDownload, equals currentFile; otherwise it is
     * handled only if the current map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.ixdevo.kwessi.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFile was "a" finishes after a switch to
            // "b"; matchesFilename is false, the map for "b" is updated only if it tracks the URI,
            // and DOWNLOADED is also forwarded to the updater for "a".
            boolean matchesFilename = intentFilename != null && intentFilename.equals(currentFile);

            if ("com.ixdevo.kwessi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.kwessi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesFilename || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixdevo.kwessi.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.ItemState.DOWNLOADING);

                        // Adds downloads this service did not start itself; the set ignores a URI
                        // that startDownload already added.
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.ixdevo.kwessi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.kwessi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesFilename || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixdevo.kwessi.extra.TO_PATH");
                        boolean pendingDownload = false;

                        // The flag is set when a file arrives; deleteItem clears it again once the
                        // file is removed.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.ItemState.DOWNLOADED);

                        // The autoplay PendingIntent is fired once the file is in place; if it was
                        // cancelled the download still counts as done.
                        if (intent.getBooleanExtra("com.ixdevo.kwessi.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixdevo.kwessi.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // fine, just won't autoplay
                                }
                            }
                        }

                        // Taken before removePendingDownload, since after the removal
                        // isPendingDownload would always be false.
                        pendingDownload = matchesFilename || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);
                        // only decrement when we have a pending download
                        if (pendingDownload)
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                    }
                    // the download belongs to another cache file, so have that file updated
                    if (!matchesFilename) {
                        String toPath = intent.getStringExtra("com.ixdevo.kwessi.extra.TO_PATH");
                        // The updater gets a request only when the file name, key and path are all
                        // non-empty.
                        if (intentFilename != null && intentFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.ixdevo.kwessi.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All incoming extras, including any autoplay ones, are copied
                                // first, then the filename, key and path extras are set
                                // explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ixdevo.kwessi.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateIntent.putExtra("com.ixdevo.kwessi.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixdevo.kwessi.extra.PATH", toPath);

                            // Started as a foreground service so it can run when the app is in the
                            // background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.ixdevo.kwessi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.kwessi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesFilename || cacheMap.isTracked(fromUri)) {
                        // Both counts default to 0 when the downloader leaves them out.
                        long progress = intent.getLongExtra("com.ixdevo.kwessi.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.ixdevo.kwessi.extra.TOTAL_BYTES", 0L);

                        String toPath = intent.getStringExtra("com.ixdevo.kwessi.extra.TO_PATH");
                        // The notification shows only the last path segment; '/' is tried first
                        // and '\\' only if no '/' exists. Example: "/files/audio/track.mp3" gives
                        // "track.mp3", and "track.mp3" with no separator stays as is.
                        String filename = "";
                        if (toPath != null) {
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) lastSlash = toPath.lastIndexOf('\\');
                            if (lastSlash >= 0) {
                                filename = toPath.substring(lastSlash + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // The builder is shared, so each update overwrites the text and progress
                        // of the last one; setProgress takes ints, so both byte counts are cast.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ixdevo.kwessi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.kwessi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesFilename || cacheMap.isTracked(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.ItemState.CANCELLED);

                        // Same counting rule as for DOWNLOADED: only downloads of the current file
                        // or in pendingDownloads lower activeDownloads.
                        if (matchesFilename || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixdevo.kwessi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.kwessi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesFilename || cacheMap.isTracked(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.ItemState.ERROR);

                        String message = intent.getStringExtra("com.ixdevo.kwessi.extra.ERROR_MESSAGE");
                        // With a message, the error broadcast carries the message in its FILE
                        // extra; without one, broadcastError sends an empty FILE.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixdevo.kwessi.extra.FILE", message);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (matchesFilename || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests forwarded to AudioCacheUpdater; only keys in
     * pendingDownloads change activeDownloads, while every SAVED result is still broadcast as
     * DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevo.kwessi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixdevo.kwessi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixdevo.kwessi.extra.PATH");
                    boolean pendingDownload = false;

                    if (intent.getBooleanExtra("com.ixdevo.kwessi.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixdevo.kwessi.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // fine, just won't autoplay
                            }
                        }
                    }

                    // The removal below does what removePendingDownload does, including dropping
                    // the set to null once it is empty.
                    pendingDownload = isPendingDownload(key);
                    if (pendingDownload) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // only update activeDownloads if the request originated w/i AudioCacheService
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixdevo.kwessi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixdevo.kwessi.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pendingDownload = isPendingDownload(key);
                    if (pendingDownload) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.ixdevo.kwessi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixdevo.kwessi.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pendingDownload = isPendingDownload(key);
                    if (pendingDownload) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every status change on the current map stamps lastChangeTime, so a later saveIfChanged
     * writes it, then goes out as a STATUS_CHANGE broadcast carrying the enum name and key, and
     * last reaches the optional statusListener.
     */
    private AudioCacheClient.StatusListener cacheListener = new AudioCacheClient.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixdevo.kwessi.extra.STATUS", status.name());
            intent.putExtra("com.ixdevo.kwessi.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Null or empty names are ignored; a null map removes the entry for that name instead of
     * storing null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename); // null means remove
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Reports whether markNotFound has flagged the name; filename must not be null, and an empty
     * name returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        int length = filename.length();
        boolean notFound = false;
        if (length > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Stores a "notfound_" flag in the service's private preferences; apply() updates the
     * in-memory values at once and writes to disk in the background, and nothing here ever clears
     * the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the cache file whose map is in cacheMap; empty until setCurrentFile runs, and
     * startDownload tags each download with it.
     */
    String currentFile = "";
    /**
     * Name of the load in flight, or empty; set to "" in onCreate and compared by equals, so an
     * unset null never matches a name.
     */
    private String loadingFile;
    private String savingFile;
    private String queuedFile = "";

    /**
     * lastChangeTime, lastSaveTime and saveStartTime are epoch milliseconds from
     * System.currentTimeMillis, compared only with each other.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Null whenever empty, because every removal path drops an empty set, so null and empty mean
     * the same thing.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by startDownload and lowered as counted downloads end; reaching zero saves a changed
     * map and ends the foreground state.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * An extra listener that cacheListener calls after broadcasting; when null it is skipped.
     */
    private AudioCacheClient.StatusListener statusListener;

    /**
     * Saves under currentFile; nothing happens when currentFile is empty, because startSave
     * ignores empty names.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFile);
        }
    }
    /**
     * Example: a save starts at 1000 and a status change arrives at 1200 while it runs; on SAVED,
     * lastSaveTime becomes 1000, and 1200 > 1000, so the map still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once, on first use, and reused for every download notification; on Android O and later
     * it posts to the "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(true); // don't allow user to remove
        }

        return notificationBuilder;
    }

    /**
     * Each broadcast helper sends through the LocalBroadcastManager, so only receivers registered
     * with it in this process get the intent; each adds CATEGORY_DEFAULT to match filters that
     * declare that category.
     */
    void broadcastSaved( String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.kwessi.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String sourcePath, String destFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.kwessi.extra.FROM_URI", sourcePath);
        intent.putExtra("com.ixdevo.kwessi.extra.TO_PATH", destFile);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String sourcePath, String destFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.kwessi.extra.FROM_URI", sourcePath);
        intent.putExtra("com.ixdevo.kwessi.extra.TO_PATH", destFile);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String sourceFile, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.kwessi.extra.FROM_URI", sourceFile);
        intent.putExtra("com.ixdevo.kwessi.extra.TO_PATH", destPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.kwessi.extra.FILENAME", cacheFilename);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastCancelled(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.kwessi.extra.FILENAME", cacheFilename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sends an ERROR with an empty FILE extra and no message; broadcastErrorFor below also names
     * the file and adds the message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.kwessi.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.kwessi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixdevo.kwessi.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns file deletions reported by a map into DELETED broadcasts, or into ERROR broadcasts
     * carrying a formatted message when the delete failed.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file,
                        path));
            }
        }
    };
    // created here instead of onCreate() so we can setCurrentFile immediately after it launches
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    LocalBroadcastManager broadcaster;

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver or broadcast helper runs; onCreate runs before
        // onStartCommand and onBind.
        broadcaster = LocalBroadcastManager.getInstance( this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; low importance keeps the download
        // notification silent, and VISIBILITY_SECRET keeps it off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel( "audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map so this service always starts with a map
        // of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Routes the map's status changes through cacheListener so they are broadcast and mark
        // unsaved changes.
        cacheMap.statusListener = cacheListener;
        // Each receiver is registered at most once per instance; onDestroy unregisters it and sets
        // the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.ixdevo.kwessi.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.ixdevo.kwessi.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.ixdevo.kwessi.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.ixdevo.kwessi.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.ixdevo.kwessi.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory( Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, fileDownloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter cacheSaverFilter = new IntentFilter("com.ixdevo.kwessi.AudioCacheSaver.broadcast.SAVED");
            cacheSaverFilter.addAction("com.ixdevo.kwessi.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverFilter.addAction("com.ixdevo.kwessi.AudioCacheSaver.broadcast.ERROR");
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, cacheSaverFilter);
                // savingFile is reset to empty here, and loadingFile is reset below, so no earlier
                // name can match a result.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter cacheLoaderFilter = new IntentFilter("com.ixdevo.kwessi.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderFilter.addAction("com.ixdevo.kwessi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheLoaderFilter.addAction("com.ixdevo.kwessi.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderFilter.addAction("com.ixdevo.kwessi.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, cacheLoaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter cacheUpdaterFilter = new IntentFilter("com.ixdevo.kwessi.AudioCacheUpdater.broadcast.SAVED");
            cacheUpdaterFilter.addAction("com.ixdevo.kwessi.AudioCacheUpdater.broadcast.CANCELLED");
            cacheUpdaterFilter.addAction("com.ixdevo.kwessi.AudioCacheUpdater.broadcast.ERROR");
            cacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, cacheUpdaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no late result touches state while the service shuts down; the
        // saver's reply to the save below is therefore not heard by this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is dropped, since startSave needs a non-null map.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // With cacheMap null, the public getters return their defaults and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true; // so that onRebind is called
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; START_NOT_STICKY means the system will not restart
        // the service on its own after killing it.
        String action = intent.getAction();

        if (action.equals("com.ixdevo.kwessi.AudioCache.action.START")) {
            // nothing to do beyond starting the service
        } else if (action.equals("com.ixdevo.kwessi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFile;
            }

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
            boolean saveIfChanged = intent.getBooleanExtra("com.ixdevo.kwessi.extra.ONLY_IF_CHANGED", false);
            if ( !saveIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }

        } else if (action.equals("com.ixdevo.kwessi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixdevo.kwessi.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFile;
            }

            // A load for a name already loading is skipped inside loadFile.
            loadFile(filename);
        } else if (action.equals("com.ixdevo.kwessi.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.ixdevo.kwessi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixdevo.kwessi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixdevo.kwessi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixdevo.kwessi.extra.AUTOPLAY", false);
            PendingIntent playAction = intent.getParcelableExtra("com.ixdevo.kwessi.extra.AUTOPLAY_INTENT");
            // The boolean result of startDownload is not reported back to the sender.
            startDownload(fromUri, overwrite, autoplay, playAction);
        } else if (action.equals("com.ixdevo.kwessi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixdevo.kwessi.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;

    }

    /**
     * Safe to call with a null URI or before any download was added.
     */
    final boolean isPendingDownload( String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private void addPendingDownload( String uri) {
        if (pendingDownloads == null) {
            // ArraySet keeps the small set of in-flight URIs compact.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    private void removePendingDownload( String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * These setters delegate to the current map and do nothing after onDestroy has dropped it.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.ItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or newly
     * queued; returns false when there is no map, the URL is null or empty, or ConnectivityUtil
     * reports no connection.
     */
    public final boolean startDownload(String fromAbsoluteUrl, boolean overwrite, boolean autoplay, PendingIntent playAction) {
        if (isPendingDownload(fromAbsoluteUrl)) {
            return true;
        }

        if (cacheMap != null && fromAbsoluteUrl != null && fromAbsoluteUrl.length() > 0) {
            // overwrite only skips this cache check; a cached entry whose file is gone also falls
            // through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromAbsoluteUrl)) {
                String cachedPath = cacheMap.getPath(fromAbsoluteUrl);
                if (new File(cachedPath).exists()) {
                    cacheMap.setState(fromAbsoluteUrl, CacheItem.ItemState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.ixdevo.kwessi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.ixdevo.kwessi.extra.FROM_URI", fromAbsoluteUrl);
                    cachedIntent.putExtra("com.ixdevo.kwessi.extra.TO_PATH", cachedPath);
                    broadcaster.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            if (ConnectivityUtil.isAvailable()) {
                cacheMap.setState(fromAbsoluteUrl, CacheItem.ItemState.QUEUED);
                File localDir = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                localDir.mkdirs();
                String filePath = cacheMap.buildPath(fromAbsoluteUrl);
                // The path is stored before the download starts, so getPath already returns the
                // target while it runs.
                cacheMap.setPath(fromAbsoluteUrl, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ixdevo.kwessi.extra.FROM_URI", fromAbsoluteUrl);
                downloadIntent.putExtra("com.ixdevo.kwessi.extra.TO_PATH", cacheMap.getPath(fromAbsoluteUrl)); // absolute path of file
                downloadIntent.putExtra("com.ixdevo.kwessi.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ixdevo.kwessi.extra.AUTOPLAY", autoplay);
                // Tags the download with the current file so FileDownloaderReceiver can tell, via
                // matchesFilename, whether a result belongs to the map in use.
                downloadIntent.putExtra("com.ixdevo.kwessi.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.ixdevo.kwessi.extra.TIMESTAMP", System.currentTimeMillis());
                if (playAction != null) {
                    downloadIntent.putExtra("com.ixdevo.kwessi.extra.AUTOPLAY_INTENT", playAction);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // affected the cache check above.
                downloadIntent.putExtra("com.ixdevo.kwessi.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ixdevo.kwessi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // Each queued download raises activeDownloads by one and enters the foreground.
                Notification notification = getNotificationBuilder()
                        .setContentText("") // updated by broadcast notifications
                        .build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(downloadIntent);

                // Added after the service start, so isPendingDownload makes a repeat request for
                // this URL return true at once.
                addPendingDownload(fromAbsoluteUrl);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for a cached URI when connectivity is reported; an existing file is deleted in
     * the background and reported through the callback, a missing file resets the flag and state
     * right away, and an empty path returns true with no change.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtil.isAvailable()
                && cacheMap.isCached(fromUri)) {
            final String filePath = cacheMap.getPath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (success) {
                                // The service's setters skip the map that onDestroy drops.
                                setFlag(fromUri, false);
                                setState(fromUri, CacheItem.ItemState.READY);
                                broadcastDeleted(fromUri, filePath);
                                return;
                            }
                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    });
                    deleteFileTask.execute(filePath);
                    return true;
                }
                cacheMap.setFlag(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.ItemState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map is held.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean isCached( String absolutePath) {
        if ( cacheMap != null) {
            return cacheMap.isCached(absolutePath);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Joins the map's directory and the name with "/"; the name is not looked up in the map.
     */
    public final String getItemPath(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getDirectory() + "/" + fileName;
        }
        return "";
    }

    /**
     * Always saves the map in use, even under another name. Example: SAVE_CACHE with FILENAME "b"
     * while currentFile is "a" registers the current map under "b" as well and saves it there.
     */
    final void saveFile( String filename) {
        startSave(filename, cacheMap);
    }

    private void startSave( String filename, AudioCacheMap map) {
        // Skips a name that is already saving; a save for another name replaces savingFile, so
        // only the latest save's result is matched by the receiver.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent( this, AudioCacheSaver.class);
            registerCacheMap( filename, map);
            intent.putExtra( "com.ixdevo.kwessi.extra.FILENAME", filename);
            savingFile = filename; // set before execution, cleared when the saver reports back
            // Taken before the saver starts so that changes made during the save count as unsaved
            // afterwards.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Switches the map in use to the one registered for filename; if none is registered, an empty
     * map is registered and a load is started, and mergeMaps decides whether the previous map's
     * entries carry over.
     */
    final void setCurrentFile(String filename, boolean mergeMaps) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheListener;
            registerCacheMap(filename, cacheMap);

            // startService returns before the loader runs, so by the time it reports LOADED this
            // name is currentFile and the receiver calls setCurrentFile again, which finds the
            // registered map.
            loadFile(filename);
        } else {
            // reapply in case changed elsewhere
            map.mapListener = mapListener;
            map.statusListener = cacheListener;
            if (mergeMaps && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }

        // Set last, after the map switch and any load request.
        currentFile = filename;
    }

    /**
     * Ignores null, empty, or already-loading names; a started load also clears queuedFile when it
     * names the same file.
     */
    final void loadFile( String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixdevo.kwessi.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

}
