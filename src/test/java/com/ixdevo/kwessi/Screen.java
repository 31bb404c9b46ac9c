/*
 * Runs the app's screen against a known saved playlist. The constructor starts a loopback HTTP
 * server only to get a real port for the track URIs. It gives Robolectric's media player a
 * duration for each URI and writes the playlist file the screen reads at launch. It then builds
 * the activity from the launcher intent and waits until the list and seek bar are ready. The tap,
 * click, menu and idle helpers each drive the UI, then hand queued service intents to the shared
 * ServiceRunner. close() must run after each test so receivers and the server do not outlive it.
 */
package com.ixdevo.kwessi;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

/** The screen on a saved playlist of A (1:01), B (2:05) and C (3:00) on a local server. */
final class Screen {
    /**
     * Field initializers run before the constructor body, so the static resets and service binds
     * are in place before the activity is built.
     */
    final ServiceRunner services = new ServiceRunner();
    final HttpServer server;
    final String url;
    final ActivityController<Audio536944> controller;
    Audio536944 activity;

    Screen() throws Exception {
        // -1 is the "no track" value, so the screen launches without auto play.
        this(-1);
    }

    /** Launched as Android does, with autoPlayTrack (-1 for none) asked for by the intent. */
    Screen(int autoPlayTrack) throws Exception {
        // Port 0 lets the system pick a free port; the server has no contexts, so it only supplies
        // a reachable host and port for the URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The URL ends in a slash so that "a", "b" and "c" append as paths.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Durations are in milliseconds with no preparation delay, e.g. 61000 ms shows as 1:01 and
        // 125000 ms as 2:05.
        addMediaInfo(DataSource.toDataSource(url + "a"), new MediaInfo(61000, 0));
        addMediaInfo(DataSource.toDataSource(url + "b"), new MediaInfo(125000, 0));
        addMediaInfo(DataSource.toDataSource(url + "c"), new MediaInfo(180000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 is private mode, which overwrites any playlist a previous test left in the app's
        // files.
        try (OutputStream out = context.openFileOutput("Audio536944_playlist.json", 0)) {
            // Single quotes become double quotes to form JSON, so no title or URI here may contain
            // a single quote.
            out.write(("{'id':'Audio536944/playlist_978058_850642_536944','owner':'com.ixdevo.kwessi.Audio536944',"
                    + "'savedAt':" + System.currentTimeMillis() + ",'currentIndex':-1,'items':["
                    + "{'uri':'" + url + "a','title':'A','type':'FILE'},{'uri':'" + url + "b','title':'B','type':'FILE'},"
                    + "{'uri':'" + url + "c','title':'C','type':'FILE'}]}").replace('\'', '"').getBytes());
        }
        // setup() takes the activity through create, start and resume, as a real launch does.
        controller = Robolectric.buildActivity(Audio536944.class, context.getPackageManager()
                .getLaunchIntentForPackage("com.ixdevo.kwessi").putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        loaded();
    }

    /**
     * Rereads the activity from the controller, then polls until more than one row is laid out,
     * the adapter holds 3 items and the seek bar is enabled. ServiceRunner.runUntil fails the test
     * after about 10 seconds.
     */
    void loaded() {
        activity = controller.get();
        services.runUntil(() -> list().getChildCount() > 1 && list().getAdapter().getItemCount() == 3
                && activity.findViewById(R.id.seekbar).isEnabled());
    }

    /** Stops the screen, so its receivers leave the shared LocalBroadcastManager. */
    void close() {
        // Steps through pause, stop and destroy in lifecycle order so unbinding and unregistering
        // run as on a device; then stops the server without delay.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    void tap(int row) {
        // The view holder is null for a row that is not laid out, which makes this throw; the row
        // must be on screen.
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        services.deliver();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        services.deliver();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        services.deliver();
    }

    /** The row's context menu item of that group, null when the menu has none. */
    MenuItem contextItem(int row, int group) {
        // Fills an internal menu builder through the row's own context menu listener and returns
        // the first item whose group matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void idle(long ms) {
        // Advances the main looper's clock by ms so delayed posts such as progress updates run,
        // then delivers any intents they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        services.deliver();
    }

    /** Title, times and the play or pause button shown. */
    String controls() {
        // Gives, for example, "A 0:00/1:01 play" before track A starts and "A 0:00/1:01 pause"
        // once it plays.
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " play" : "")
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : "");
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    AudioService service() {
        // Returns the one AudioService instance the ServiceRunner created and passes intents to.
        return services.service(AudioService.class);
    }
}
