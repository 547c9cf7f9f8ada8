/*
 * Checks Playlist's rules under Robolectric against the app's own resources. It covers which list
 * resources count as expandable, getItem's bounds, how next and previous behave at the ends for
 * each repeat mode, that a shuffle visits every track once starting from the current one, and that
 * a saved playlist reads back with its modes and tracks. Each test builds a fresh playlist through
 * build, so the tests do not depend on one another's in-memory state.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The playlist rules the screens and the player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application, so the R.array resources and the app's private files resolve as
     * they would on a device.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the three-track Audio538968 playlist from four parallel resource arrays (files,
     * titles, descriptions, types) with the given repeat mode. The preferences prefix set here is
     * the value the round-trip test later expects back as audioFolder.
     */
    private Playlist build(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.preferencesPrefix = "Audio538968/playlist_1";
        builder.repeatMode = repeatMode;
        return builder.fromResources(context, R.array.Audio538968_track_files, R.array.Audio538968_track_titles,
                R.array.Audio538968_track_descriptions, R.array.Audio538968_track_types).build();
    }

    @Test
    public void aListIsExpandableOnlyWhenItNamesAFeed() {
        // Audio538970's type array names a feed and Audio538968's does not, so only the first is
        // expected to be expandable.
        assertTrue(Playlist.isExpandable(context, R.array.Audio538970_track_types, R.array.Audio538970_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio538968_track_types, R.array.Audio538968_track_files));
    }

    @Test
    public void getItemOutOfRangeIsNull() {
        Playlist playlist = build(Playlist.RepeatMode.OFF);
        // Both -1 and size() lie just outside the valid range 0..size()-1, and each is expected to
        // give null rather than throw.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(playlist.size()));
        assertEquals("chime.wav", playlist.getItem(0).source);
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = build(Playlist.RepeatMode.OFF);
        // Index 2 is the last of the three tracks. With repeat OFF, neither reason moves past it,
        // and previous at index 0 stays at 0.
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist one = build(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK tells the reasons apart: a track that ended plays again, so the index stays 2,
        // while a manual next wraps to 0.
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        Playlist all = build(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, then previous goes from 0 back to 2.
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist playlist = build(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        // Copied right after shuffle(), so the expected order is fixed before any next runs.
        int[] order = playlist.shuffleOrder.clone();
        assertEquals(1, order[0]);
        int[] played = new int[playlist.size()];
        played[0] = playlist.getCurrentIndex();
        // Plays out size()-1 track ends and records each index. With repeat OFF, one more next
        // must then fail. The recorded order must equal shuffleOrder, and sorted it must give
        // 0,1,2, so no track is skipped or played twice.
        for (int i = 1; i < played.length; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
            played[i] = playlist.getCurrentIndex();
        }
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertArrayEquals(order, played);
        Arrays.sort(played);
        assertArrayEquals(new int[]{0, 1, 2}, played);
    }

    @Test
    public void aSavedPlaylistReadsBackWithItsModesAndTracks() throws Exception {
        Playlist playlist = build(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        playlist.getItem(1).artist = "Artist";
        // Sets shuffle, repeat, the current index and an edited artist before saving, so the
        // read-back can check that each of them survives the file.
        new Playlist.PlaylistLoader(playlist).save(context, "round_trip.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round_trip.json");
        // The loader's timestamp is expected to be the save time, checked as within one minute of
        // now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist read = loader.readPlaylist(context);
        assertTrue(read.hasSameOrder(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Audio538968/playlist_1", read.audioFolder);
        assertEquals("Artist", read.getItem(1).artist);
        // Track 2's STREAM type comes from the resource types array, so types are checked to
        // survive as well as the edited field.
        assertEquals(AudioItem.TrackType.STREAM, read.getItem(2).type);
    }
}
