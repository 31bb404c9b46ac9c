/*
 * Tests the Playlist rules. playlist() builds a three-track list a, b, c with a PlaylistExpander
 * and sets the repeat mode and current index. The tests then check the indexes that advance and
 * previous return for each repeat mode and advance source, that shuffle keeps the current track
 * first, how playlists are matched and controlled, and that PlaylistLoader reads back what it
 * wrote.
 */
package com.ixdevo.kwessi;

import static com.ixdevo.kwessi.Playlist.AdvanceSource.AUTOMATIC;
import static com.ixdevo.kwessi.Playlist.AdvanceSource.MANUAL;
import static com.ixdevo.kwessi.Playlist.RepeatMode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(Playlist.RepeatMode repeat, int current) {
        // The expander's two arguments come back as the id and title, shown by the "p T" read back
        // in the loader test.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "T");
        expander.owner = "o";
        expander.repeatMode = repeat;
        Playlist playlist = expander.expand(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"da", "db", "dc"}, new String[] {"asset", "File", "LIVE"}).build();
        playlist.setCurrentIndex(current);
        Playlist.resetCounter();
        return playlist;
    }

    private static List<Integer> run(Playlist playlist, Playlist.AdvanceSource... sources) {
        List<Integer> indexes = new ArrayList<>();
        for (Playlist.AdvanceSource source : sources) {
            // Records the index each advance returns; -1 marks the end of a pass.
            indexes.add(playlist.advance(source));
        }
        return indexes;
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        // Off: a manual move starts the pass again; it ends once every track has ended.
        assertEquals(Arrays.asList(1, 2, 0, 1, 2, -1), run(playlist(OFF, 0),
                AUTOMATIC, AUTOMATIC, MANUAL, AUTOMATIC, AUTOMATIC, AUTOMATIC));
        // One-track repeat keeps track 1 on automatic ends, but a manual move still goes on to 2.
        assertEquals(Arrays.asList(1, 1, 2), run(playlist(ONE_TRACK, 1),
                AUTOMATIC, AUTOMATIC, MANUAL));
        // Repeat-all wraps from 2 back to 0 and never returns -1.
        assertEquals(Arrays.asList(2, 0, 1, 2, 0), run(playlist(ALL_TRACKS, 1),
                AUTOMATIC, AUTOMATIC, AUTOMATIC, AUTOMATIC, AUTOMATIC));
        Playlist playlist = playlist(OFF, 0);
        // previous wraps too: from 0 it goes to 2, then to 1.
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndAdvanceFollowsIt() {
        // Repeated 20 times because the shuffle is random, to catch an order that moves the
        // current track.
        for (int i = 0; i < 20; i++) {
            Playlist playlist = playlist(OFF, 1);
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.shuffle();
            List<Integer> order = new ArrayList<>(playlist.shuffledItems);
            assertEquals(1, (int) order.get(0));
            Collections.sort(order);
            assertEquals(Arrays.asList(0, 1, 2), order);
            order = playlist.shuffledItems;
            // Manual moves follow the shuffled order, and the third move wraps to its first entry,
            // track 1.
            assertEquals(Arrays.asList(order.get(1), order.get(2), 1), run(playlist, MANUAL, MANUAL, MANUAL));
            // From the first entry of the order, previous wraps to its last.
            assertEquals((int) order.get(2), playlist.previous());
        }
    }

    @Test
    public void sameListAndControlNeedIdOwnerAndCurrentIndex() {
        Playlist playlist = playlist(OFF, 1);
        Playlist other = playlist(ALL_TRACKS, -1);
        // Repeat mode and current index differ, yet the lists count as the same, so only id and
        // owner are compared here, and a changed owner breaks the match.
        assertTrue(playlist.isSamePlaylist(other));
        other.owner = "x";
        assertFalse(playlist.isSamePlaylist(other));
        assertFalse(playlist.isSamePlaylist(null));
        // Only the current index can be controlled, and a list with index -1 cannot control -1.
        assertTrue(playlist.canControl(1));
        assertFalse(playlist.canControl(0));
        assertFalse(other.canControl(-1));
    }

    @Test
    public void loaderReadsBackWhatItWroteAndRejectsOtherFiles() throws Exception {
        // The writer is built from a playlist whose current index is 2, so that index is checked
        // on the way back.
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist(OFF, 2));
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            writer.write(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.DONE, loader.state);
        // savedAt survives the round trip, which is what the stale check on launch relies on.
        assertEquals(writer.savedAt, loader.savedAt);
        Playlist read = new Playlist(loader, app);
        assertEquals("p T o 2", read.id + " " + read.title + " " + read.owner + " " + read.getCurrentIndex());
        String tracks = "";
        for (AudioItem item : read.items) {
            tracks += item.uri + item.title + item.description + item.type + " ";
        }
        assertEquals("aAdaASSET bBdbFILE cCdcLIVE ", tracks);

        try (OutputStream out = app.openFileOutput("p.json", 0)) {
            out.write("not json".getBytes());
        }
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
        // Unreadable content ends as FAILED state, while a missing file throws
        // FileNotFoundException out of load.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(app, "none.json"));
    }
}
