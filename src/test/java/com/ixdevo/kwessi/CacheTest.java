/*
 * End-to-end Robolectric tests of the download cache as seen from the player screen. setUp starts
 * a local HTTP server whose four tracks behave differently, writes a saved playlist pointing at
 * them, launches Audio536944 and waits for four rows. Each test picks context items by group id
 * through select, then waits with runUntil for the cache map, files, notifications or player to
 * reach the expected state. revisit leaves and re-enters the screen so the cache sync runs on
 * rebind. A receiver collects the FILE extra of each cache ERROR broadcast for the error test.
 */
package com.ixdevo.kwessi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** The download cache through a row's context items 11, 12, 13, 18 and 19. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CacheTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private final String[] names = {"tone.ogg", "slow.ogg", "page.ogg", "gone.ogg"};
    private final String[] uris = new String[4];
    private ServiceRunner services;
    private org.robolectric.android.controller.ActivityController<Audio536944> screen;
    private Audio536944 activity;
    private RecyclerView list;
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below when the URIs are
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path decides the behaviour. /page is served as text/html and /gone returns 404.
            // /slow sends 40 chunks of 1000 bytes with 200 ms pauses, about 8 seconds in all, and
            // the others send one 1000-byte chunk.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/ogg");
            // A length of 0 makes HttpServer send a chunked body of unknown length.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (path.startsWith("/slow") ? 40 : 1); i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    if (path.startsWith("/slow")) Thread.sleep(200);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            uris[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + names[i];
            items.append(i > 0 ? "," : "").append("{\"uri\":\"").append(uris[i]).append("\",\"title\":\"T")
                    .append(i).append("\",\"description\":\"d\",\"type\":\"FILE\"}");
        }
        try (OutputStream out = app.openFileOutput("Audio536944_playlist.json", 0)) {
            // The playlist file is written before the activity is built, so it is already present
            // when the screen starts.
            out.write(("{\"id\":\"Audio536944/playlist_978058_850642_536944\",\"owner\":\"com.ixdevo.kwessi.Audio536944\","
                    + "\"savedAt\":" + System.currentTimeMillis() + ",\"currentIndex\":-1,\"items\":[" + items + "]}").getBytes());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = new ServiceRunner();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.ixdevo.kwessi");
        screen = Robolectric.buildActivity(Audio536944.class, intent).setup();
        activity = screen.get();
        list = activity.findViewById(R.id.recycler);
        // The rows are filled asynchronously, so all four must exist before any select can find
        // them.
        services.runUntil(() -> list.getChildCount() == 4);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.ixdevo.kwessi.extra.FILE"));
            }
        }, filter("com.ixdevo.kwessi.AudioCache.broadcast.ERROR"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An IntentFilter matches only if it lists every category the intent carries, and the
        // cache broadcasts here are expected to carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Picks the row's context item of the given group, which the row's menu must offer. */
    private void select(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Building the row view's context menu fills the builder with that row's items.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The test expects the menu to use the row index as item id, so both ids must match.
            if (item.getGroupId() == group && item.getItemId() == row) {
                // onContextItemSelected must report the item as handled.
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        fail("no context item " + group + " on row " + row);
    }

    private CacheItem item(int row) {
        // The registered map is looked up on each call, since a reload can replace the map object.
        return AudioCacheService.getCacheMap("audio_cache.dat").getItem(uris[row]);
    }

    private String status(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.status)).getText().toString();
    }

    /**
     * Leaves the screen and comes back: the cache service is bound again, CacheSyncTask runs, and
     * the saved playlist is loaded again; waits until that load reaches the player, so that no
     * load of this test is still running in the next.
     */
    private void revisit() {
        services.runUntil(() -> Audio536944_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        // The current playlist object is kept so the wait below can tell, by identity, when a new
        // load has replaced it.
        Playlist before = services.service(AudioService.class).getPlaylist();
        screen.pause().stop().restart().resume();
        services.runUntil(() -> services.service(AudioService.class).getPlaylist() != before);
    }

    @Test
    public void downloadShowsInRowAndDeleteMakesReady() {
        select(0, 12);
        services.runUntil(() -> item(0).state == CacheItem.ItemState.DOWNLOADED);
        File file = new File(item(0).path);
        // The file sits at the path buildPath derives for the URI and holds exactly the 1000 bytes
        // the server sent.
        assertEquals(AudioCacheService.getCacheMap("audio_cache.dat").buildPath(uris[0]), file.getPath());
        assertEquals(1000, file.length());
        assertTrue(item(0).keepOffline);
        revisit();
        // After the revisit the row's status text must read DOWNLOADED, and keep-offline must
        // survive the sync.
        services.runUntil(() -> status(0).equals("DOWNLOADED"));
        assertTrue(item(0).keepOffline);

        // Group 19 deletes the download: the item returns to READY, its file is removed and
        // keep-offline is cleared.
        select(0, 19);
        services.runUntil(() -> item(0).state == CacheItem.ItemState.READY);
        assertFalse(file.exists());
        assertFalse(item(0).keepOffline);
    }

    @Test
    public void syncDropsKeepOfflineOfMissingFile() {
        AudioCacheService cache = services.service(AudioCacheService.class);
        // Marks row 0 as downloaded and kept offline with no file at the built path, so the sync
        // on revisit must find it missing.
        cache.cacheMap.setPath(uris[0], cache.cacheMap.buildPath(uris[0]));
        cache.setFlag(uris[0], true);
        cache.setState(uris[0], CacheItem.ItemState.DOWNLOADED);
        revisit();
        services.runUntil(() -> !item(0).keepOffline);
    }

    @Test
    public void downloadAndPlayPlaysCachedFile() {
        String path = AudioCacheService.getCacheMap("audio_cache.dat").buildPath(uris[0]);
        // Registers a 5000 ms duration for the cached path with ShadowMediaPlayer, so the shadow
        // player can prepare that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        select(0, 11);
        AudioService player = services.service(AudioService.class);
        services.runUntil(player::isPlaying);
        assertEquals(uris[0], player.getCurrentItem().uri);
        // Not streaming means the player used the local copy, which still exists afterwards.
        assertFalse(player.isStreaming());
        assertTrue(new File(path).exists());
    }

    @Test
    public void cancelStopsRunningDownload() {
        select(1, 12);
        String path = AudioCacheService.getCacheMap("audio_cache.dat").buildPath(uris[1]);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        services.runUntil(() -> {
            // Each check moves the shadow clock 100 ms forward. The wait ends once the slow item
            // is DOWNLOADING and the notification text names its file.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100)); // the progress interval runs on the clock
            Notification note = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return item(1).state == CacheItem.ItemState.DOWNLOADING && note != null
                    && path.endsWith("/" + note.extras.getCharSequence(Notification.EXTRA_TEXT));
        });
        // Group 13 cancels mid-download: neither the final file nor its .part file may remain, and
        // the notification must be gone.
        select(1, 13);
        services.runUntil(() -> item(1).state == CacheItem.ItemState.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadWhileOfflineLeavesNoNotification() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        select(0, 12);
        // Checked right after select with no wait: with no active network, no download
        // notification is posted.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void resetProgressClearsItemProgress() {
        services.service(AudioCacheService.class).setProgress(uris[0], 4000);
        // Group 18 resets progress, checked at once with no wait, from 4000 down to 0.
        select(0, 18);
        assertEquals(0, item(0).progress);
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() {
        // Row 2 is refused for its text/html type and row 3 gets a 404. Both must end in ERROR and
        // report their reasons through the error receiver.
        select(2, 12);
        select(3, 12);
        services.runUntil(() -> item(2).state == CacheItem.ItemState.ERROR && item(3).state == CacheItem.ItemState.ERROR);
        assertTrue(errors.contains("Unacceptable content type text/html"));
        assertTrue(errors.stream().anyMatch(e -> e != null && e.startsWith("HTTP 404")));
        // The refused page leaves no file at the item's path.
        assertFalse(new File(item(2).path).exists());
    }
}
