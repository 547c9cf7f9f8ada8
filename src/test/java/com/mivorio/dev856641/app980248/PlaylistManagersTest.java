/*
 * Runs the same scenarios against four IntentService playlist managers, one per screen. Each
 * parameter row holds the screen name, the manager class, and the names of its static status,
 * setter and getter methods. Intents are handled by calling onHandleIntent reflectively on a
 * service Robolectric builds, so the work runs on the calling thread, and the main looper is then
 * idled so local broadcasts reach the receiver from listen. After each step, assertLast checks
 * both the last broadcast action and the status the manager reports. Playlists are placed and read
 * through the manager's static methods, which call finds by name.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The four playlist managers driven with the intents their screens send: LOAD, EXPAND (with the
 * feed from the stand-in server), SAVE, CANCEL. Each manager names its static calls its own way.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String P = "com.mivorio.dev856641.app980248.";
    /**
     * Every intent carries this file name, so LOAD reads what SAVE wrote, and the tests can edit
     * or replace the file directly.
     */
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Two naming schemes are in use: getStatus with setLoadedPlaylist and getLoadedPlaylist,
        // and readStatus with setCurrentPlaylist and getCurrentPlaylist.
        return Arrays.asList(new Object[][]{
                {"Audio538966", Audio538966_PlaylistManager.class, "getStatus", "setLoadedPlaylist", "getLoadedPlaylist"},
                {"Audio538968", Audio538968_PlaylistManager.class, "readStatus", "setCurrentPlaylist", "getCurrentPlaylist"},
                {"Audio538969", Audio538969_PlaylistManager.class, "getStatus", "setLoadedPlaylist", "getLoadedPlaylist"},
                {"Audio538970", Audio538970_PlaylistManager.class, "readStatus", "setCurrentPlaylist", "getCurrentPlaylist"}});
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final String statusCall, setCall, getCall;
    /**
     * Filled by the receiver; only the last one or two entries are ever checked.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;

    public PlaylistManagersTest(String screen, Class<? extends IntentService> manager, String statusCall,
                                String setCall, String getCall) {
        this.screen = screen;
        this.manager = manager;
        this.statusCall = statusCall;
        this.setCall = setCall;
        this.getCall = getCall;
    }

    @Before
    public void listen() {
        LocalMediaServer.start();
        // A new process: the local receivers a former test's screens registered are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One filter takes all five results of this screen's manager; actions are namespaced by
        // screen, so other managers' broadcasts are not collected.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadExpandSaveAndLoadAgain() throws Exception {
        handle(intent("LOAD"));
        // With nothing written to FILE yet, LOAD ends with NOT_FOUND.
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // The manager now holds a playlist built with no tracks added, which EXPAND fills from the
        // feed.
        call(setCall, bareFeedPlaylist());
        // The player holds the playlist being expanded, so it takes the expanded one.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist((Playlist) call(getCall));
        // SAVE_AFTER_EXPANDING is set, so EXPANDED is followed by SAVED, and the file is written
        // for the later LOAD.
        handle(expandIntent(R.array.Audio538970_track_files));
        assertEquals(broadcast("PLAYLIST_EXPANDED"), broadcasts.get(broadcasts.size() - 2).getAction());
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        List<String> expanded = sources((Playlist) call(getCall));
        // The feed yields two episodes and then the bonus track, in that order.
        assertEquals(Arrays.asList(LocalMediaServer.BASE_URL + "/audio/episode1.mp3",
                LocalMediaServer.BASE_URL + "/audio/episode2.mp3", LocalMediaServer.BASE_URL + "/audio/bonus.mp3"), expanded);
        assertEquals(expanded, sources(player.getPlaylist()));
        // It keeps the screen's key, which the notification opens, and its repeat mode.
        assertEquals(P + screen, player.getPlaylist().key);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // The cast passes one null argument rather than a null array, which call would fail on.
        // Clearing the held playlist makes the next LOAD read the saved file instead of reusing
        // the one in memory.
        call(setCall, (Object) null);
        handle(intent("LOAD"));
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals(expanded, sources((Playlist) call(getCall)));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        call(setCall, bareFeedPlaylist());
        // The same instance must take both intents, so the CANCEL reaches the one doing the
        // expand.
        final IntentService service = Robolectric.buildService(manager).create().get();
        final CountDownLatch fetching = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Kept so it can be restored in finally and so the real proxy choice is made once the wait
        // ends.
        final ProxySelector system = ProxySelector.getDefault();
        // The feed fetch waits, on its way to the network, until the CANCEL has been taken.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                fetching.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // EXPAND runs on its own thread because the proxy wait blocks it; handle does not idle
            // the main looper there, since that thread is not the main one.
            Thread worker = new Thread() {
                @Override
                public void run() {
                    try {
                        handle(service, expandIntent(R.array.Audio538970_track_files));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            };
            worker.start();
            // Returns after ten seconds at most, even if select was never reached.
            fetching.await(10, TimeUnit.SECONDS);
            // Called directly on the test thread rather than through the worker queue, so the
            // CANCEL is taken while the expand is still blocked.
            service.onStartCommand(intent("CANCEL"), 0, 1);
            cancelled.countDown();
            // Joining ensures everything the worker posted is queued before the main looper is
            // drained.
            worker.join();
        } finally {
            ProxySelector.setDefault(system);
        }
        // The worker never idled the looper, so its broadcasts are delivered here.
        shadowOf(Looper.getMainLooper()).idle();
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void aFeedThatCannotBeFetchedIsAnExpandError() throws Exception {
        call(setCall, bareFeedPlaylist());
        // The feed entry of the type array now names the asset file name, which is no URL.
        handle(expandIntent(R.array.Audio538968_track_files));
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void aFileOlderThanTheMaxAgeOrFromTheFutureIsStale() throws Exception {
        call(setCall, bareFeedPlaylist());
        // After expanding and saving, at least 5 ms pass, so with a max age of 2 ms the saved file
        // is older than allowed and LOAD reports STALE.
        handle(expandIntent(R.array.Audio538970_track_files));
        Thread.sleep(5);
        handle(intent("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 2L));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A timestamp one hour ahead of now is also stale, with no max age passed.
        json.put("timestamp", System.currentTimeMillis() + 3600000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        handle(intent("LOAD"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void aFileThatIsNoPlaylistIsALoadError() throws Exception {
        // Text that is not JSON in the playlist file gives ERROR_LOADING rather than NOT_FOUND.
        FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        out.close();
        handle(intent("LOAD"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }

    private Playlist bareFeedPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.preferencesPrefix = screen + "/playlist_test";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The key and repeat mode set here are what loadExpandSaveAndLoadAgain expects the
        // expanded playlist to keep.
        builder.key = P + screen;
        return builder.build();
    }

    private Intent intent(String action) {
        // The component is the parameter's manager class, and FILENAME is added to every intent so
        // all actions use the same file.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, context, manager)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
    }

    private Intent expandIntent(int filesResId) {
        // Every expand uses the Audio538970 titles, descriptions and types; only the files array
        // changes between tests.
        return intent("EXPAND")
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", filesResId)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538970_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538970_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538970_track_types)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Intent intent) throws Exception {
        handle(Robolectric.buildService(manager).create().get(), intent);
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is reached by reflection; this runs it on the current
        // thread instead of on the service's worker queue.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Only the main thread idles the main looper; the worker in cancelStopsARunningExpand
        // leaves that to the test thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // Takes the first declared method with the name, ignoring overloads, and invokes
                // it as static with a null receiver. With no arguments and a one-parameter method
                // it passes context, so call(getCall) becomes, for example,
                // getLoadedPlaylist(context).
                return m.invoke(null, args.length == 0 && m.getParameterTypes().length == 1 ? new Object[]{context} : args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private String broadcast(String name) {
        return P + screen + ".PlaylistManager.broadcast." + name;
    }

    private void assertLast(String name, PlaylistStatus status) throws Exception {
        assertEquals(broadcast(name), broadcasts.get(broadcasts.size() - 1).getAction());
        // The status method is given a ContextWrapper around the application rather than the
        // application itself.
        assertEquals(status, call(statusCall, new ContextWrapper(context)));
    }

    private static List<String> sources(Playlist playlist) {
        // A null playlist fails here as an assertion instead of a NullPointerException in the
        // loop.
        assertNotNull(playlist);
        List<String> sources = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            sources.add(playlist.getItem(i).source);
        }
        return sources;
    }
}
