/*
 * Checks that screen state survives rotation, done as a Robolectric recreate followed by waiting
 * for the Screen to load. It covers the track-info dialog while its fetch is pending and after it
 * ends, the paused blink, the track chosen by the launching intent, and the go-to-current-track
 * message.
 */
package com.ixdevo.kwessi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {
    private Screen s;

    @Before
    public void launch() throws Exception {
        s = new Screen();
    }

    @After
    public void close() {
        s.close();
    }

    /** Robolectric's ShadowActivity keeps managed dialogs and saves none, so the test shows again the one showing, as Android does. */
    @Test
    public void trackInfoSurvivesRotationWhileLoadingAndWhileShown() {
        // Gives the retriever a title for track a's URL so the info dialog has something to show.
        ShadowMediaMetadataRetriever.addMetadata(s.url + "a", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the fetch is still pending when the screen
        // rotates.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        s.activity.onContextItemSelected(s.contextItem(0, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        rotate();
        // Dialog id 3 is shown again while loading, and id 2 once the info is shown.
        s.activity.showDialog(3);
        // The copy is iterated so that tasks queued while the list runs do not change it mid-loop.
        new ArrayList<>(fetches).forEach(Runnable::run);
        s.services.deliver();
        assertEquals("Tone A", infoTitle());
        rotate();
        s.activity.showDialog(2);
        assertEquals("Tone A", infoTitle());
    }

    @Test
    public void rotationWhilePausedKeepsTheControlsBlinking() {
        s.tap(0);
        s.idle(5500);
        s.click(R.id.pause);
        rotate();
        assertEquals("A 0:05/1:01 play", s.controls());
        s.idle(500);
        assertEquals(View.INVISIBLE, s.activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void rotationDoesNotPlayAgainTheTrackTheIntentAskedFor() throws Exception {
        s.close();
        // The Screen is started with an intent for track 1, B. Next moves to C, and the rotation
        // must not return to B.
        s = new Screen(1);
        s.click(R.id.next);
        rotate();
        assertEquals("C 0:00/3:00 pause", s.controls());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        s.tap(0);
        s.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    private void rotate() {
        // recreate rebuilds the activity, and loaded() waits for the new one to be ready before
        // the checks.
        s.controller.recreate();
        s.loaded();
    }

    private String infoTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }
}
