/*
 * Tests the shuffle and repeat controls of the audio screen under Robolectric. Each test clicks an
 * indicator or picks a menu item, then check compares four things: the latest toast, the mode name
 * stored under a key in the activity's shared preferences, the service's enum name, and the
 * indicator's SRC_IN colour filter. A new Screen is built before each test and closed after it, so
 * any state a test needs across starts it sets up itself by closing and rebuilding the Screen.
 */
package com.ixdevo.kwessi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * Indicator tints as ARGB ints, compared through PorterDuffColorFilter equality: ACTIVE when a
     * mode is on, INACTIVE when it is off.
     */
    private static final int ACTIVE = 0xFFFFFFFF;
    private static final int INACTIVE = 0xFF78909C;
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
    public void shuffleButtonToggles() {
        s.click(R.id.indicator_shuffle);
        check("Shuffle is on", "PLAYLIST_MODE", "SHUFFLE", s.service().getShuffleMode(), R.id.indicator_shuffle, ACTIVE);
        // Turning shuffle on gives the playlist a shuffled order holding an entry for each of its
        // three tracks.
        assertEquals(3, s.service().getPlaylist().shuffledItems.size());
        s.click(R.id.indicator_shuffle);
        check("Shuffle is off", "PLAYLIST_MODE", "SEQUENTIAL", s.service().getShuffleMode(), R.id.indicator_shuffle, INACTIVE);
    }

    @Test
    public void repeatButtonCyclesOffOneAllOff() {
        // The three arrays are read together by click index, so the cycle runs OFF, ONE_TRACK,
        // ALL_TRACKS, then back to OFF. ALL_TRACKS and OFF share an icon, so only the tint (the i
        // < 2 test) tells them apart.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            s.click(R.id.indicator_repeat);
            check(toasts[i], "REPEAT_MODE", modes[i], s.service().getRepeatMode(), R.id.indicator_repeat, i < 2 ? ACTIVE : INACTIVE);
            // The drawable's shadow reports the resource id it was inflated from, which shows the
            // icon was swapped rather than only tinted.
            assertEquals(icons[i], shadowOf(((ImageView) s.activity.findViewById(R.id.indicator_repeat)).getDrawable())
                    .getCreatedFromResId());
        }
    }

    @Test
    public void menuItemsSetModesSilentlyAndTheNextStartKeepsThem() throws Exception {
        s.menu(R.id.repeat_mode_single);
        s.menu(R.id.shuffle_mode_on);
        // Unlike the indicator buttons, the menu items must not toast.
        assertEquals(0, ShadowToast.shownToastCount());
        // Closing and rebuilding the Screen checks that the modes are read back from preferences
        // on the next start.
        s.close();
        s = new Screen();
        // A null toast expects that no toast has been shown since the restart.
        check(null, "REPEAT_MODE", "ONE_TRACK", s.service().getRepeatMode(), R.id.indicator_repeat, ACTIVE);
        check(null, "PLAYLIST_MODE", "SHUFFLE", s.service().getShuffleMode(), R.id.indicator_shuffle, ACTIVE);
        Menu menu = shadowOf(s.activity).getOptionsMenu();
        // The options menu is prepared by hand so its check marks reflect the modes loaded at
        // start.
        s.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /** The toast, the saved preference, the service's mode and the indicator's colour. */
    private void check(String toast, String key, String mode, Enum<?> serviceMode, int indicator, int colour) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The preferences file is named after the activity class and opened with mode 0 (private),
        // and the stored value is the enum's name.
        assertEquals(mode, s.activity.getSharedPreferences("com.ixdevo.kwessi.AudioActivity", 0).getString(key, null));
        assertEquals(mode, serviceMode.name());
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN),
                ((ImageView) s.activity.findViewById(indicator)).getColorFilter());
    }
}
