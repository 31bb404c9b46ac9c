/*
 * Checks the text the screen shares through an ACTION_SEND intent. It shares from the options menu
 * with nothing playing, and from a row's context menu for a bundled track and a live stream. Each
 * test builds the activity at construction, waits for rows and reads the next started activity.
 */
package com.ixdevo.kwessi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Declared before the activity so its resets and binds run first; JUnit makes a new instance,
     * and so a new activity, for each test.
     */
    private final ServiceRunner services = new ServiceRunner();
    private final Audio536944 activity = Robolectric.buildActivity(Audio536944.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

    private String shared() {
        // Returns null when nothing was started, which makes the next check throw; each call takes
        // one intent from the queue.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void menuShareWithNothingPlayingNamesTheScreen() {
        // The list must show rows before sharing, because the share text comes from the playlist.
        services.runUntil(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() > 0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio", shared());
    }

    @Test
    public void contextShareNamesTheChosenTrackAndALiveStreamsUri() {
        services.runUntil(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() > 0);
        // The context item's id selects the row: id 0 is the first row and id 2 the third, while
        // group 4 selects share.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        assertEquals("Listening to Sample tone", shared());
        item = new RoboMenuItem(2);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        // The live stream's text also carries its URI.
        assertEquals("Listening to Live radio http://localhost:8000/stream", shared());
    }
}
