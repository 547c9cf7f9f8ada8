package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player of Audio538968 driving AudioService, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class Audio538968PlayerTest {

    static final String P = "com.mivorio.dev856641.app980248.";
    static final String FILE = "http://localhost:18089/audio/session1.mp3";
    static final String STREAM = "http://localhost:18089/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<String>();
    private AudioService service;
    private Audio538968 screen;

    @Before
    public void openScreen() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // An asset's descriptor is keyed by its identity, so the host reports this for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        bind(new Intent(P + "audio.action.START", null, app, AudioService.class), service);
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio538968.class).setup().get();
        run();
    }

    private void bind(Intent intent, Service target) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), target.onBind(intent));
    }

    /** Hands what the screen started to the service, as the system would, and runs the main thread. */
    private void run() {
        Intent intent;
        do {
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseAndResume() {
        tapRow(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Session One", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        click(R.id.pause);
        assertEquals("Paused", states.get(states.size() - 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE + View.INVISIBLE, first + time.getVisibility());

        states.clear();
        click(R.id.play);
        assertEquals(Arrays.asList("Playing"), states);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(service.getCurrentPosition() >= 2000);
    }

    @Test
    public void nextAndPreviousPlayTheAssetFileAndStream() {
        tapRow(0);
        assertEquals("Studio Chime", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        click(R.id.next);
        assertEquals("Session One", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Studio Live", text(R.id.track_title));
        assertEquals("1:00:00", text(R.id.time_total));
        click(R.id.prev);
        assertEquals("Session One", text(R.id.track_title));
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing"), states);
    }

    @Test
    public void stopFromTheMenu() {
        tapRow(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarDragMovesThePosition() {
        tapRow(1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertTrue(seekBar.getProgress() >= 30000 && seekBar.getProgress() < 31000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void failingDataSourceShowsTheError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("Not Found"));
        tapRow(1);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals("Not Found", text(R.id.track_title));
    }
}
