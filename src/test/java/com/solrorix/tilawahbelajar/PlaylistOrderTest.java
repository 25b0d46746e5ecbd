/*
 * Checks the order of indices a Playlist hands the player. It covers what next returns at the end
 * of the list for each repeat mode, both when a track completes and when the user skips, and that
 * previous steps back. It also checks that a shuffled list visits every track once. A helper
 * builds plain playlists of numbered asset tracks, and each test walks them with next, previous
 * and setCurrentIndex.
 */
package com.solrorix.tilawahbelajar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The order the player follows: Playlist.next by repeat mode and advance reason, previous, and
 * the shuffled order.
 */
public class PlaylistOrderTest {

    /**
     * Builds count tracks whose file, title and description are all trackN.wav, with both modes
     * set on the builder before build.
     */
    private static Playlist tracks(int count, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void endOfListFollowsRepeatModeAndReason() {
        Playlist off = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Starting at index 0 of three tracks with repeat off, completed tracks advance to the
        // last, after which -1 marks the end; a manual skip from there wraps to 0, and previous
        // from 0 wraps to 2.
        assertEquals(1, off.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, off.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(-1, off.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.previous());

        Playlist all = tracks(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_COMPLETED));

        Playlist one = tracks(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // Repeat one replays index 0 when a track completes, yet a manual skip still moves on to
        // 1.
        assertEquals(0, one.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffledListPlaysEachTrackOnceFromTheCurrentOne() {
        // given the mode after it was made, as the screens do with a loaded or expanded list
        Playlist playlist = tracks(12, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        int index;
        while ((index = playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) != -1) {
            played.add(index);
        }
        assertEquals(0, (int) played.get(0));
        // With track 0 fixed first, a sequential result needs the other 11 to land in order, 1
        // chance in 11! (39,916,800) if every order is equally likely.
        assertNotEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]", played.toString());
        // Walking the played order backwards, previous must return the track played just before,
        // so it follows the shuffled order rather than the track numbers.
        for (int i = played.size() - 1; i > 0; i--) {
            playlist.setCurrentIndex(played.get(i));
            assertEquals((int) played.get(i - 1), playlist.previous());
        }
        // Sorted, the indices must be exactly 0 to 11, so no track was skipped or played twice.
        Collections.sort(played);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]", played.toString());
    }
}
