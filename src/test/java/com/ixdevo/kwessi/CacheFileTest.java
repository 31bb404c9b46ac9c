/*
 * Robolectric tests of how AudioCacheService keeps its cache map in a file. Each test starts
 * services through ServiceRunner and records the cache service's local SAVED, LOADED and
 * DOWNLOADED broadcasts. It then waits with runUntil for the expected event before checking maps
 * and files. One test saves and reloads the current file. One launches the screen so that its old
 * cache file is merged into the shared one. One sends a finished-download broadcast that names
 * another file.
 */
package com.ixdevo.kwessi;

import static org.junit.Assert.*;

import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The cache map's file: save and load, the merge of the screen's old cache file, and updates of another file. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    /**
     * A URI key with a percent-escaped space; every lookup below uses this exact string.
     */
    private static final String KEY = "http://127.0.0.1/a%20b.ogg";
    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceRunner services;
    /**
     * Holds the last word of each received action, so "...broadcast.SAVED" is recorded as SAVED,
     * in arrival order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        services = new ServiceRunner();
        // CacheTest.filter adds CATEGORY_DEFAULT, which the filter must list to match broadcasts
        // carrying that category.
        IntentFilter filter = CacheTest.filter("com.ixdevo.kwessi.AudioCache.broadcast.SAVED");
        filter.addAction("com.ixdevo.kwessi.AudioCache.broadcast.LOADED");
        filter.addAction("com.ixdevo.kwessi.AudioCache.broadcast.DOWNLOADED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * Builds a standalone map with one downloaded, kept-offline entry at progress 42, the shape
     * assertDownloaded checks.
     */
    private static AudioCacheMap map(String key, String path) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(key, path);
        map.setFlag(key, true);
        map.setProgress(key, 42);
        map.setState(key, CacheItem.ItemState.DOWNLOADED);
        return map;
    }

    private void start(String action) {
        // "SAVE_CACHE" becomes com.ixdevo.kwessi.AudioCache.action.SAVE_CACHE, sent to
        // AudioCacheService.
        app.startService(new Intent("com.ixdevo.kwessi.AudioCache.action." + action, null, app, AudioCacheService.class));
    }

    private static void assertDownloaded(CacheItem item, String path) {
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertTrue(item.keepOffline);
        assertEquals(path, item.path);
        // fileName must be the last path segment, so "/c/k.ogg" gives "k.ogg".
        assertEquals(path.substring(path.lastIndexOf('/') + 1), item.fileName);
    }

    @Test
    public void saveAndLoadRoundTrip() {
        AudioCacheService cache = services.service(AudioCacheService.class);
        cache.currentFile = "audio_cache.dat";
        cache.cacheMap.mergeFrom(map(KEY, "/c/k.ogg"));
        start("SAVE_CACHE");
        services.runUntil(() -> events.contains("SAVED"));
        AudioCacheMap saved = cache.cacheMap;
        // Changed after the save, so progress 42 after the load shows the value came from the file
        // and not from memory.
        cache.setProgress(KEY, 1);
        start("LOAD_CACHE");
        services.runUntil(() -> events.contains("LOADED"));
        // A new map object shows the load replaced the instance, and that new object is the one
        // registered under the file name.
        assertNotSame(saved, cache.cacheMap);
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertDownloaded(cache.getItem(KEY), "/c/k.ogg");
        assertEquals(42, cache.getItem(KEY).progress);
    }

    @Test
    public void screenMergesItsOldCacheFileOnBind() throws IOException {
        // The screen's old cache file is written before the screen exists, next to a registered
        // shared map with a different entry, so binding has to merge the two.
        map(KEY, "/old/k.ogg").save(app, "Audio536944_cache.dat");
        AudioCacheService.registerCacheMap("audio_cache.dat", map("http://127.0.0.1/mine.ogg", "/c/mine.ogg"));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.ixdevo.kwessi");
        Robolectric.buildActivity(Audio536944.class, intent).setup();
        // also until the screen's playlist is expanded and saved, so that no work of it runs on in the next test
        services.runUntil(() -> events.contains("LOADED") && !app.getFileStreamPath("Audio536944_cache.dat").exists()
                && Audio536944_PlaylistManager.getStatus((ContextWrapper) app) == PlaylistStatus.SAVED);
        AudioCacheService cache = services.service(AudioCacheService.class);
        // After the merge the old file is gone and reported not found, and nothing is registered
        // under its name. The shared map keeps its own entry and gains the old one's path.
        assertTrue(AudioCacheService.isNotFound(app, "Audio536944_cache.dat"));
        assertNull(AudioCacheService.getCacheMap("Audio536944_cache.dat"));
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertEquals("/old/k.ogg", cache.getPath(KEY));
        assertDownloaded(cache.getItem("http://127.0.0.1/mine.ogg"), "/c/mine.ogg");
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        // The other file starts with one entry, and the download must be added to it without
        // dropping that entry.
        map("http://127.0.0.1/kept.ogg", "/c/kept.ogg").save(app, "other.dat");
        AudioCacheService cache = services.service(AudioCacheService.class);
        cache.currentFile = "audio_cache.dat";
        // Imitates the downloader's finished broadcast, naming other.dat as the cache file to
        // record in.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.ixdevo.kwessi.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.ixdevo.kwessi.extra.FROM_URI", KEY)
                .putExtra("com.ixdevo.kwessi.extra.TO_PATH", "/c/k.ogg")
                .putExtra("com.ixdevo.kwessi.extra.AUDIO_CACHE_FILENAME", "other.dat"));
        services.runUntil(() -> events.contains("DOWNLOADED"));
        AudioCacheMap other = AudioCacheMap.load(app, "other.dat");
        assertDownloaded(other.getItem(KEY), "/c/k.ogg");
        assertDownloaded(other.getItem("http://127.0.0.1/kept.ogg"), "/c/kept.ogg");
        // KEY stays untracked in the current map, because the broadcast named another file.
        assertFalse(cache.isTracked(KEY));
    }
}
