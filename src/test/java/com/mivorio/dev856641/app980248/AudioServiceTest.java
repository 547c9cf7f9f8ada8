/*
 * Drives AudioService under Robolectric to check what happens when a track ends under each repeat
 * mode, and pins TimeFormatter's output at its boundaries. A local receiver, registered before
 * each test, records every state the service announces into states. playToEnd clears that list and
 * checks it between steps. It gives the shadow media player a fixed length for both files, builds
 * a fresh service around a two-track playlist and starts the chosen track. It then advances the
 * main looper by that length so the completion fires, leaving the caller to read which states
 * followed and which item is current.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the action and extra names the service uses; full names are built by
     * appending to it.
     */
    static final String P = "com.mivorio.dev856641.app980248.";
    static final String[] FILES = {"http://localhost:18089/audio/one.mp3", "http://localhost:18089/audio/two.mp3"};
    /**
     * Milliseconds each file reports as its length; playToEnd idles for exactly this long so
     * playback reaches its end.
     */
    static final int DURATION = 2000;

    /**
     * Filled on the main thread by the receiver from listen; a list rather than a set, so both the
     * order and any repeats of states are checked.
     */
    private final List<String> states = new ArrayList<String>();
    /**
     * Kept across playToEnd calls so the previous service is destroyed before the next one is
     * created within the same test.
     */
    private ServiceController<AudioService> controller;

    @Before
    public void listen() {
        // An intent that carries a category matches only if the filter lists that category too, so
        // CATEGORY_DEFAULT is added below.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
    }

    /** Starts track index of a two-track list under mode and lets the host play it to its end. */
    private AudioService playToEnd(Playlist.RepeatMode mode, int index) {
        // Cleared first so the Preparing/Playing check below sees only this start.
        states.clear();
        for (String file : FILES) {
            // Without registered media info the shadow player has no length for these sources;
            // each gets DURATION ms and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        Playlist playlist = new Playlist.PlaylistBuilder("AudioServiceTest/playlist", "Test")
                .addTracks(FILES, new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"file", "file"})
                .build();
        // Set on the built playlist, so each call can choose its own mode.
        playlist.repeatMode = mode;
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        service.setPlaylist(playlist);
        // Startup id 1; the extra picks which of the two tracks plays first.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        // Runs the posted preparation so the service reaches Playing before the clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        states.clear();
        // Moving the clock by the full length lets the shadow player complete, and whatever the
        // service does next is what the caller inspects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        return service;
    }

    /**
     * Under OFF, the end of track 0 starts track 1, while the end of the last track announces only
     * Stopped and leaves the index at 1. ONE_TRACK restarts track 1, and ALL_TRACKS wraps from
     * track 1 back to track 0.
     */
    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        AudioService service = playToEnd(Playlist.RepeatMode.OFF, 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(FILES[1], service.getCurrentItem().source);

        service = playToEnd(Playlist.RepeatMode.OFF, 1);
        assertEquals(Arrays.asList("Stopped"), states);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        service = playToEnd(Playlist.RepeatMode.ONE_TRACK, 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(FILES[1], service.getCurrentItem().source);

        service = playToEnd(Playlist.RepeatMode.ALL_TRACKS, 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(FILES[0], service.getCurrentItem().source);
    }

    @Test
    public void timeFormatterBoundaries() {
        // Input is in milliseconds and seconds are truncated: 999 gives 0:00 and 59999 gives 0:59.
        // Negative input gives 0:00. An hour field appears from 3600000 on, with minutes padded to
        // two digits, as 36065000 ms = 10 h 1 min 5 s shows.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:01:05", TimeFormatter.format(36065000));
    }
}
