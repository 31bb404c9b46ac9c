/*
 * Drives playback through the Screen helper and checks both the player state and a controls()
 * summary. That summary holds the title, the elapsed and total time, and whether the play or pause
 * button shows. The assertions show the list as A (1:01), B (2:05) and C (3:00), with idle
 * advancing the playback clock by the given milliseconds. The tests cover the buttons, the seek
 * bar, the context menu, and how the end of a track moves on under each repeat and shuffle mode.
 */
package com.ixdevo.kwessi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Screen s;

    @Before
    public void launch() throws Exception {
        s = new Screen();
    }

    @After
    public void close() {
        s.close();
    }

    @Test
    public void tapPlaysAndButtonsPauseResumeStop() {
        s.tap(0);
        assertEquals("A 0:00/1:01 pause", s.controls());
        // 5500 ms shows as 0:05, so the display drops the part-second.
        s.idle(5500);
        assertEquals("A 0:05/1:01 pause", s.controls());
        s.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, s.service().getState());
        assertEquals("A 0:05/1:01 play", s.controls());
        // While paused, the elapsed time blinks: 500 ms later it is hidden, and pressing play
        // shows it again.
        s.idle(500);
        assertEquals(View.INVISIBLE, s.activity.findViewById(R.id.time_current).getVisibility());
        s.click(R.id.play);
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.time_current).getVisibility());
        s.idle(2000);
        // 0:05 plus 2 s of play gives 0:07, so no time passed in the player while it was paused.
        assertEquals("A 0:07/1:01 pause", s.controls());
        s.menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, s.service().getState());
        // Stopping clears the title but leaves the last track's length on screen.
        assertEquals("No track 0:00/1:01 play", s.controls());
    }

    @Test
    public void nextPreviousAndSeekBarDrag() {
        // The group 15 item for track 1 starts B directly, without a tap on the list.
        s.activity.onContextItemSelected(s.contextItem(1, 15));
        s.services.deliver();
        assertEquals("B 0:00/2:05 pause", s.controls());
        s.click(R.id.next);
        assertEquals("C 0:00/3:00 pause", s.controls());
        // From C, two presses of previous step back through B to A.
        s.click(R.id.prev);
        s.click(R.id.prev);
        assertEquals("A 0:00/1:01 pause", s.controls());
        SeekBar bar = s.activity.findViewById(R.id.seekbar);
        // A tap at the bar's horizontal middle. For A's 61000 ms that is about 30500 ms, with 2000
        // ms of slack for the bar's padding.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, 1, 0));
        }
        s.services.deliver();
        assertEquals(30500, bar.getProgress(), 2000);
        // The seek goes to the service, and the elapsed-time label follows it.
        assertEquals(bar.getProgress(), s.service().getPosition());
        assertEquals(TimeFormatter.format(bar.getProgress()), s.text(R.id.time_current));
    }

    @Test
    public void contextMenuPausesAndStopsOnlyTheCurrentTrack() {
        s.tap(0);
        // While A plays, track 1 offers no group 16 item. A hand-built one is sent anyway, and
        // playback must stay Playing.
        assertNull(s.contextItem(1, 16));
        RoboMenuItem other = new RoboMenuItem(1);
        other.setGroupId(16);
        s.activity.onContextItemSelected(other);
        s.services.deliver();
        assertEquals(AudioService.PlayerState.Playing, s.service().getState());
        s.activity.onContextItemSelected(s.contextItem(0, 16));
        s.services.deliver();
        assertEquals("A 0:00/1:01 play", s.controls());
        // Once A is paused, the group 16 item is no longer offered for it, and after the stop the
        // group 17 item is gone too.
        assertNull(s.contextItem(0, 16));
        s.activity.onContextItemSelected(s.contextItem(0, 17));
        s.services.deliver();
        assertEquals(AudioService.PlayerState.Stopped, s.service().getState());
        assertNull(s.contextItem(0, 17));
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        s.tap(0);
        // A lasts 61 s, so after 61.5 s B has started from 0:00.
        s.idle(61500);
        assertEquals("B 0:00/2:05 pause", s.controls());
        s.menu(R.id.repeat_mode_single);
        // With one-track repeat, the end of B's 125 s starts B again.
        s.idle(125000);
        assertEquals("B 0:00/2:05 pause", s.controls());
        s.menu(R.id.repeat_mode_all);
        // With repeat-all, B ends into C, and C's 180 s end wraps round to A.
        s.idle(125000);
        s.idle(180000);
        assertEquals("A 0:00/1:01 pause", s.controls());
    }

    /** With repeat off a pass ends once as many tracks ended as the list holds, counted from the tapped track. */
    @Test
    public void repeatOffStopsOnceEveryTrackEnded() {
        s.tap(0);
        s.idle(61500);
        // Tapping A again restarts the count. After that, A and B end (C is playing), and C's end
        // makes three ended tracks for three items, so playback stops.
        s.tap(0);
        s.idle(61000);
        s.idle(125000);
        assertEquals("C 0:00/3:00 pause", s.controls());
        s.idle(180000);
        // After the stop there is no title, and C's length stays shown.
        assertEquals("No track 0:00/3:00 play", s.controls());
    }

    @Test
    public void shuffledEndOfTrackFollowsTheShuffleOrder() {
        s.menu(R.id.shuffle_mode_on);
        s.tap(0);
        Playlist playlist = s.service().getPlaylist();
        // The expected next index is the entry after track 0 in the shuffled order, wrapping with
        // % 3 when 0 is last.
        int next = playlist.shuffledItems.get((playlist.shuffledItems.indexOf(0) + 1) % 3);
        s.idle(61500);
        assertEquals(next, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(next).title, s.text(R.id.track_title));
    }
}
