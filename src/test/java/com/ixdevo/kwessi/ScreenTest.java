/*
 * Checks the launched screen against the app's built-in playlist. The first test takes the
 * launcher intent and waits until three rows exist and the playlist manager reports SAVED. It then
 * checks the rows, the idle controls and the filled ad slot. The other tests check that tapping
 * the bundled track plays it, and that stopping before the service connections complete leaves no
 * binding behind.
 */
package com.ixdevo.kwessi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Tall enough for all three rows. */
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void launcherOpensTheAudioScreen() throws Exception {
        // Resets statics and registers the binds before the activity is built.
        ServiceRunner services = new ServiceRunner();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixdevo.kwessi");
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Both conditions are needed: rows can appear before the playlist is saved, and a later
        // save would race with the assertions.
        services.runUntil(() -> list.getChildCount() == 3
                && Audio536944_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(screen.getString(R.string.Audio536944_activity_title), screen.getTitle().toString());
        StringBuilder rows = new StringBuilder();
        // Children are read in layout order, which matches adapter order here because all three
        // rows fit the tall screen.
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            rows.append(text(row.findViewById(R.id.title))).append(" | ").append(text(row.findViewById(R.id.description))).append('\n');
        }
        assertEquals("Sample tone | A tone bundled with the app.\nDownload tone | A tone file to download.\n"
                + "Live radio | A live radio stream.\n", rows.toString());
        assertEquals(screen.getString(R.string.no_track), text(screen.findViewById(R.id.track_title)));
        // With no track chosen, both times show zero.
        assertEquals("0:00", text(screen.findViewById(R.id.time_current)));
        assertEquals("0:00", text(screen.findViewById(R.id.time_total)));
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertFalse(screen.findViewById(R.id.pause).isShown());
        // The ad slot must hold at least one view after launch.
        assertTrue(((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount() > 0);
    }

    @Test
    public void tappingTheBundledTrackPlaysTheAsset() {
        // Every file-descriptor data source becomes the key "asset", so the bundled track opened
        // by descriptor finds the 1000 ms entry added next, which shows as 0:01.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceRunner services = new ServiceRunner();
        Audio536944 screen = Robolectric.setupActivity(Audio536944.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        services.runUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        AudioService player = services.service(AudioService.class);
        // Playback starts asynchronously, so the test polls until the service reports playing.
        services.runUntil(() -> player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals("Sample tone", text(screen.findViewById(R.id.track_title)));
        assertEquals("0:01", text(screen.findViewById(R.id.time_total)));
        assertTrue(screen.findViewById(R.id.pause).isShown());
    }

    @Test
    public void stopBeforeTheServicesConnectUnbindsThem() {
        // Kept only for its constructor, which resets static state and registers the bind answers.
        new ServiceRunner();
        // Stops straight after start without idling the looper, so the service connections never
        // complete.
        Robolectric.buildActivity(Audio536944.class).create().start().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
