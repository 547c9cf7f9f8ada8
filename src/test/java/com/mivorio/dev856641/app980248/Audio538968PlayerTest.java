/*
 * Opens the Audio538968 screen on top of AppHost's services and records the player states that
 * AudioService broadcasts locally. Each test checks how taps, menu items and seek-bar drags change
 * those states and the screen's text and buttons. Every action is followed by AppHost.pump, so the
 * service command it causes runs before the assertions. idleFor moves the main looper's clock
 * forward for time-based updates.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player of Audio538968 driving AudioService, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio538968PlayerTest {

    /**
     * The URL that row 1 plays; failingDataSourceShowsTheError keys its exception on it.
     */
    static final String FILE = LocalMediaServer.BASE_URL + "/audio/session1.mp3";

    /**
     * STATE extras in the order they were broadcast.
     */
    private final List<String> states = new ArrayList<String>();
    private AudioService service;
    private Audio538968 screen;

    @Before
    public void openScreen() {
        // install runs first so the service binders exist before the screen binds.
        AppHost.install();
        service = AppHost.service(AudioService.class);
        IntentFilter filter = new IntentFilter(AppHost.P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AppHost.P + "extra.STATE"));
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio538968.class).setup().get();
        // Pumping after setup runs the services the screen started while opening.
        AppHost.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.pump();
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseAndResume() {
        ScreensTest.tapRow(screen, 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Session One", text(R.id.track_title));
        // AppHost gives every track 30000 ms.
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Two seconds of playback before pausing, so the resumed position is at least 2000 ms.
        idleFor(2000);
        click(R.id.pause);
        assertEquals("Paused", states.get(states.size() - 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        idleFor(500);
        int blink = time.getVisibility();
        idleFor(500);
        // VISIBLE is 0 and INVISIBLE is 4, so a sum of 4 means one sample of each: the paused time
        // changes visibility between the two half-second samples.
        assertEquals(View.VISIBLE + View.INVISIBLE, blink + time.getVisibility());

        // Cleared so only the states from resuming are checked.
        states.clear();
        click(R.id.play);
        assertEquals(Arrays.asList("Playing"), states);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(service.getCurrentPosition() >= 2000);
    }

    @Test
    public void nextAndPreviousPlayTheAssetTheFileAndTheStream() {
        ScreensTest.tapRow(screen, 0);
        assertEquals("Studio Chime", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Session One", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Studio Live", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Session One", text(R.id.track_title));
        // Each of the four track changes broadcasts Preparing, then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing"), states);
    }

    @Test
    public void stopFromTheMenu() {
        ScreensTest.tapRow(screen, 1);
        idleFor(3000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        // A menu click does not go through click, so the pump is explicit.
        AppHost.pump();
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarDragMovesThePosition() {
        ScreensTest.tapRow(screen, 1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passing fromUser as true makes the call look like a drag to 20000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        AppHost.pump();
        // A range, since playback may move past 20000 before the check.
        assertTrue(seekBar.getProgress() >= 20000 && seekBar.getProgress() < 21000);
        assertEquals("0:20", text(R.id.time_current));
    }

    @Test
    public void failingDataSourceShowsTheError() {
        // The shadow player throws this IOException when given FILE; the screen shows its message
        // as the title, and the state ends at Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("Not Found"));
        ScreensTest.tapRow(screen, 1);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals("Not Found", text(R.id.track_title));
    }
}
