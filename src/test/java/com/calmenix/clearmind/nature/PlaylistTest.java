/*
 * Checks Playlist navigation on its own, without services. A four-track list is built from the
 * first screen's resource arrays, then advance, previous and shuffle are called directly and the
 * current index is read back. One test covers how repeat mode and advance reason decide between
 * wrapping, repeating and refusing. The other checks that a shuffle yields a full permutation that
 * previous retraces exactly.
 */
package com.calmenix.clearmind.nature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The index checks below assume this list has exactly four tracks, indexes 0 to 3.
     */
    private static Playlist fourTracks() {
        return new Playlist.Builder(RuntimeEnvironment.getApplication())
                .fromResources(RuntimeEnvironment.getApplication(), R.array.Audio336988_track_files,
                        R.array.Audio336988_track_titles, R.array.Audio336988_track_descriptions,
                        R.array.Audio336988_track_types)
                .build();
    }

    @Test
    public void nextAndPreviousWrapAsTheRepeatModeSays() {
        Playlist playlist = fourTracks();
        playlist.setCurrentIndex(3);
        // With the builder's default repeat mode, a track ending at the last index returns false
        // and leaves the index at 3.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current index when a track ends, but a MANUAL advance still moves
        // on and wraps from 3 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysInItsShuffledOrderBothWays() {
        Playlist playlist = fourTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order;
        int tries = 0;
        // A shuffle may legitimately produce the plain order 1, 2, 3, 0. Retrying up to 20 times
        // lets the not-equal check below pass without testing luck.
        do {
            playlist.setCurrentIndex(1);
            playlist.shuffle();
            order = new ArrayList<>(Arrays.asList(1));
            // Advances until advance returns false. order then holds the full playback sequence
            // starting from index 1.
            while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                order.add(playlist.getCurrentIndex());
            }
        } while (order.equals(Arrays.asList(1, 2, 3, 0)) && ++tries < 20);

        assertEquals(4, order.size());
        assertEquals(4, order.stream().distinct().count());
        assertNotEquals(Arrays.asList(1, 2, 3, 0), order);
        // Walks back from the second-to-last entry, so previous must retrace the shuffled order,
        // not the numeric one.
        for (int i = order.size() - 2; i >= 0; i--) {
            playlist.previous();
            assertEquals((int) order.get(i), playlist.getCurrentIndex());
        }

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }
}
