/*
 * Tests the track info context action, which shows progress dialog 3, then info dialog 2 or a
 * failure toast. Each test writes a playlist file, launches Audio536944 from the launcher intent
 * and waits until every item has a row. It then selects the context item with group 6. Live items
 * are served by a loopback HTTP server that answers /7.html with a given page. hits counts those
 * requests and hold can block them, so a test can check whether a status page is fetched again. It
 * can also keep a fetch in flight while the progress dialog is cancelled.
 */
package com.ixdevo.kwessi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info (context group 6): progress dialog 3, then info dialog 2 or a failure toast. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final ServiceRunner services = new ServiceRunner();
    /**
     * Incremented on the server's thread, hence atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A count of zero never blocks; a test swaps in a count of one to stall the page. The field is
     * volatile because the server thread reads it.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private Audio536944 activity;

    @After
    public void tearDown() {
        // Releases a stalled request so its server thread can finish before the server stops.
        hold.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page as /7.html and returns the live stream's URI on that server. */
    private String serve(String page) throws Exception {
        // Port 0 picks a free port; the server is kept in a field so tearDown stops it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // Blocks here until hold reaches zero, which keeps the app's fetch in flight.
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes("UTF-8");
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static String item(String uri, String title, String type) {
        // Each item's description is "About " plus its title, which the tests check against the
        // dialog.
        return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\"About " + title
                + "\",\"type\":\"" + type + "\"}";
    }

    private void launch(String... items) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 overwrites any earlier playlist file.
        try (OutputStream out = context.openFileOutput("Audio536944_playlist.json", 0)) {
            out.write(("{\"id\":\"Audio536944/playlist_978058_850642_536944\",\"owner\":"
                    + "\"com.ixdevo.kwessi.Audio536944\",\"savedAt\":" + System.currentTimeMillis()
                    + ",\"currentIndex\":-1,\"items\":[" + String.join(",", items) + "]}").getBytes("UTF-8"));
        }
        activity = Robolectric.buildActivity(Audio536944.class,
                context.getPackageManager().getLaunchIntentForPackage("com.ixdevo.kwessi")).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waiting for one row per item ensures the context action has a row for every index.
        services.runUntil(() -> list.getChildCount() == items.length);
    }

    private void trackInfo(int index) {
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(6);
        // Robolectric's showDialog runs onPrepareDialog only when it creates the dialog, Android's on every show.
        activity.removeDialog(2);
        // The handler must return true, meaning it consumed the item.
        assertTrue(activity.onContextItemSelected(menuItem));
    }

    /** Waits for the track info dialog 2 and returns it. */
    private Dialog infoDialog() {
        // Waits past the progress dialog, which is shown first and is not an AlertDialog.
        services.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Robolectric's removeDialog forgets the dialog without dismissing it. */
    private void assertNoInfoDialog() {
        // Only the progress dialog was ever shown last, and it has been removed.
        assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
        assertEquals(null, shadowOf(activity).getDialogById(3));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields count as null, so absent tags are asserted as null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsServerStatusAndSong() throws Exception {
        // The numbers 3, 9, 100, 2 and 128 from the page reappear in the status lines asserted
        // below, and the song text after the sixth comma keeps its own comma.
        launch(item(serve("<html><body>3,1,9,100,2,128,Band - Song, live</body></html>"), "Radio", "LIVE"));
        trackInfo(0);
        Dialog dialog = infoDialog();
        String nl = System.lineSeparator();
        // The title and song are joined by a blank line in the platform's line separator.
        assertEquals("Radio" + nl + nl + "Band - Song, live", text(dialog, R.id.title_text));
        assertEquals(String.join(nl, "Online", "Listeners: 3 (2 unique)", "Peak listeners: 9",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        assertEquals("About Radio", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void badStatusPageShowsNoStatusAndIsNotFetchedAgain() throws Exception {
        // The page's fields cannot be read as a status.
        launch(item(serve("<html><body>not,a,status,page,at,all,here</body></html>"), "Radio", "LIVE"));
        trackInfo(0);
        Dialog dialog = infoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        // Without a status, the title is shown alone and the status text is hidden.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        trackInfo(0);
        assertEquals("About Radio", text(infoDialog(), R.id.description_text));
        // One request across two info dialogs shows the bad result was kept and not fetched again.
        assertEquals(1, hits.get());
    }

    @Test
    public void connectionFailureToastsWithoutInfoDialog() throws Exception {
        String uri = serve("");
        // Stopping the server before launch leaves the URI unreachable, so the fetch fails.
        server.stop(0);
        launch(item(uri, "Radio", "LIVE"));
        trackInfo(0);
        String message = activity.getString(R.string.unable_to_get_track_info);
        // The toast is shown asynchronously, so the test polls for its text.
        services.runUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertNoInfoDialog();
    }

    @Test
    public void assetAndFileShowTheirTags() throws Exception {
        // Any descriptor source becomes "asset", so the bundled track reads the tags registered
        // under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.ogg", METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.ogg", METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.ogg", METADATA_KEY_ALBUM, "First album");
        launch(item("sample_tone.ogg", "Tone", "ASSET"), item("/sdcard/song.ogg", "Song", "FILE"));
        trackInfo(0);
        Dialog dialog = infoDialog();
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("Tone maker", text(dialog, R.id.artist_text));
        // The asset has only an artist tag, so the album field is hidden.
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals("About Tone", text(dialog, R.id.description_text));
        dialog.dismiss();
        trackInfo(1);
        dialog = infoDialog();
        // The file's tagged title replaces the playlist title "Song".
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("Singer", text(dialog, R.id.artist_text));
        assertEquals("First album", text(dialog, R.id.album_text));
        assertEquals("About Song", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingProgressDialogCancelsFetch() throws Exception {
        // Stalls the status page so the task is still running when its dialog is cancelled.
        hold = new CountDownLatch(1);
        launch(item(serve("<body>3,1,9,100,2,128,Song</body>"), "Radio", "LIVE"));
        trackInfo(0);
        // Reaching one hit proves the request is blocked in the server.
        services.runUntil(() -> hits.get() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The task is captured before cancelling so it can be checked after the activity lets go
        // of it.
        AsyncTask<?, ?, ?> task = activity.trackInfoTask;
        progress.cancel();
        services.deliver();
        assertTrue(task.isCancelled());
        // Releases the request so the cancelled task runs to FINISHED; no info dialog may follow.
        hold.countDown();
        services.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNoInfoDialog();
    }
}
