/*
 * Tests how the playlist file is kept across starts of the screen. It writes a playlist JSON file
 * with a chosen savedAt, launches the activity, and uses ServiceRunner.runUntil to run queued work
 * until a condition holds. Each test then reads back the list rows, the manager's status and the
 * file. A file saved now is listed as it is, while one saved two days ago is replaced by the three
 * tracks from the resource arrays and saved again. Refresh and stopping the screen both lead to a
 * save, CANCEL turns queued work into error broadcasts, and with no network the arrays are listed
 * with no manager service started.
 */
package com.ixdevo.kwessi;

import static com.ixdevo.kwessi.PlaylistStatus.ERROR_EXPANDING;
import static com.ixdevo.kwessi.PlaylistStatus.SAVED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** LOAD, EXPAND, SAVE and CANCEL of Audio536944_PlaylistManager as the screen drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistKeepingTest {
    /**
     * The file lives in the app's private files directory and is written and deleted through
     * Context.
     */
    private static final String FILE = "Audio536944_playlist.json";
    /**
     * Each track is written as uri|title|type plus a space, in the form saved() builds, so whole
     * lists compare as one string.
     */
    private static final String ARRAYS = "sample_tone.ogg|Sample tone|ASSET http://localhost:8080/download_tone.ogg|"
            + "Download tone|FILE http://localhost:8000/stream|Live radio|LIVE ";
    /**
     * Robolectric's application context, used for the files, the status and the system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private ActivityController<Audio536944> screen;
    private RecyclerView list;

    private void launch() {
        screen = Robolectric.buildActivity(Audio536944.class).setup();
        list = screen.get().findViewById(R.id.recycler);
    }

    /** A saved playlist with one track, "Kept". */
    private void save(long savedAt) throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            // A one-track playlist whose only track is titled Kept. The savedAt argument decides
            // whether the screen treats the file as fresh or stale.
            out.write(("{\"id\":\"Audio536944/playlist_978058_850642_536944\",\"owner\":\"com.ixdevo.kwessi.Audio536944\","
                    + "\"savedAt\":" + savedAt + ",\"currentIndex\":-1,\"items\":[{\"uri\":\"sample_tone.ogg\","
                    + "\"title\":\"Kept\",\"description\":\"From file\",\"type\":\"ASSET\"}]}").getBytes());
        }
    }

    private String saved() throws Exception {
        // Reads the file with the same loader the app uses, so the check goes through the saved
        // format rather than the UI.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        String tracks = "";
        for (AudioItem item : loader.playlist.items) {
            tracks += item.uri + "|" + item.title + "|" + item.type + " ";
        }
        return tracks;
    }

    private PlaylistStatus status() {
        return Audio536944_PlaylistManager.getStatus(app);
    }

    private boolean shows(String first, int rows) {
        // A row must be laid out as well as counted, because the first child's title view is read.
        return list.getChildCount() > 0 && list.getAdapter().getItemCount() == rows
                && first.equals(((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void freshFileIsLoadedAndRefreshExpandsTheArraysAgain() throws Exception {
        save(System.currentTimeMillis());
        launch();
        // Waits until the Kept file is listed and the manager reports SAVED, so refresh is not
        // mixed up with the first load.
        services.runUntil(() -> shows("Kept", 1) && status() == SAVED);
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(screen.get().onOptionsItemSelected(refresh));
        // During the expansion the refresh item carries an action view, and it is cleared once the
        // expansion ends.
        assertNotNull(refresh.getActionView());
        services.runUntil(() -> shows("Sample tone", 3) && refresh.getActionView() == null && status() == SAVED);
        assertEquals(ARRAYS, saved());
    }

    @Test
    public void expansionReachesThePlayerAfterTheScreenStops() throws Exception {
        save(System.currentTimeMillis());
        launch();
        services.runUntil(() -> shows("Kept", 1) && status() == SAVED);
        screen.get().onOptionsItemSelected(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
        // The screen is stopped before the expansion ends. The AudioService must still receive the
        // three expanded tracks.
        screen.pause().stop();
        services.runUntil(() -> services.service(AudioService.class).getPlaylist().size() == 3);
    }

    @Test
    public void staleFileIsExpandedFromTheArraysAndSaved() throws Exception {
        // 2 * 86400000 ms is 48 hours, which makes the file stale and leads to an expansion from
        // the arrays.
        save(System.currentTimeMillis() - 2 * 86400000L);
        launch();
        services.runUntil(() -> shows("Sample tone", 3) && status() == SAVED);
        assertEquals(ARRAYS, saved());
    }

    @Test
    public void withoutNetworkTheArraysAreListedWithNoManagerJob() {
        // A null active network takes the path without the manager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertTrue(shows("Sample tone", 3));
        screen.pause().stop();
        // No started service has a class name ending in PlaylistManager, so nothing was queued for
        // the manager.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .noneMatch(intent -> intent.getComponent().getClassName().endsWith("PlaylistManager")));
        // Without the manager there is no refresh item to offer.
        assertNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void stopSavesAndRestartReloads() throws Exception {
        launch();
        services.runUntil(() -> status() == SAVED);
        // Deleting the file after the first save shows that stopping the screen writes it afresh.
        app.deleteFile(FILE);
        screen.pause().stop();
        services.runUntil(() -> app.getFileStreamPath(FILE).exists() && status() == SAVED);
        assertEquals(ARRAYS, saved());
        save(System.currentTimeMillis());
        // The Kept file saved just before the restart must replace the list, so a restart loads
        // from the file again.
        screen.restart();
        services.runUntil(() -> shows("Kept", 1) && status() == SAVED);
    }

    @Test
    public void cancelStopsTheQueuedLoadAndExpand() throws Exception {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio536944_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects the status extra of each ERROR broadcast in arrival order, to check the order
        // in which the cancelled jobs end.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.ixdevo.kwessi.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        save(System.currentTimeMillis());
        launch();
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        screen.get().onOptionsItemSelected(refresh);
        // CANCEL goes straight to onStartCommand (flags 0, start id 1) right after refresh, while
        // the first load and the expansion are still queued.
        services.service(Audio536944_PlaylistManager.class).onStartCommand(
                new Intent(Audio536944_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        // Waits for three error broadcasts and for the refresh spinner to go.
        services.runUntil(() -> errors.size() > 2 && refresh.getActionView() == null);
        // A cancelled EXPAND expands nothing, so it also ends as ERROR_EXPANDING, which stops the spinner.
        assertEquals("[CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_EXPANDING]", errors.toString());
        assertEquals(ERROR_EXPANDING, status());
        // The cancelled load leaves the list empty.
        assertEquals(0, list.getChildCount());
    }
}
