/*
 * Drives AudioCacheService directly through Robolectric ServiceControllers, without AppHost. A
 * first intent creates and starts the service, and later ones reach the same instance.
 * FileDownloaderTest's helpers listen for local broadcasts and run the services the cache starts,
 * such as the download itself, while LocalMediaServer serves the track. The checks cover a
 * download and its broadcasts, a cache saved to a file and read back by a fresh service, deleting
 * a downloaded file, and how AudioCacheMap.merge resolves clashing keys.
 */
package com.mivorio.dev856641.app980248;

import static com.mivorio.dev856641.app980248.FileDownloaderTest.P;
import static com.mivorio.dev856641.app980248.FileDownloaderTest.actions;
import static com.mivorio.dev856641.app980248.FileDownloaderTest.listen;
import static com.mivorio.dev856641.app980248.FileDownloaderTest.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Served by LocalMediaServer, which setUp starts.
     */
    private static final String TRACK = LocalMediaServer.BASE_URL + "/audio/cached.mp3";

    @Before
    public void setUp() {
        LocalMediaServer.start();
        // The registry of caches is static: a new test starts as a new process would.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private static ServiceController<AudioCacheService> start(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        // Builds and starts a service with this intent as start id 1.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Sends a further command to a running service as start id 2, then idles the main looper and
     * runs any services that command started, so its broadcasts and files exist when this returns.
     */
    private static void send(ServiceController<AudioCacheService> controller, String action, String extra, String value) throws Exception {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        controller.withIntent(intent).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        // Listening starts before the download so both broadcasts are recorded.
        List<Intent> received = listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED");

        ServiceController<AudioCacheService> controller = start("DOWNLOAD", "FROM_URI", TRACK);
        AudioCacheService service = controller.get();
        // Runs the services the DOWNLOAD command started.
        runStartedServices();

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions(received));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(TRACK).status);
        assertTrue(service.isDownloaded(TRACK));
        File file = new File(service.getItemPath(TRACK));
        assertTrue(file.length() > 0);
        // The DOWNLOADED broadcast carries the same path the cache reports.
        assertEquals(file.getPath(), received.get(1).getStringExtra(P + "extra.TO_PATH"));

        // Asked again, the file is already in the cache and the service leaves the foreground.
        send(controller, "DOWNLOAD", "FROM_URI", TRACK);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheIsReadBackByANewService() throws Exception {
        ServiceController<AudioCacheService> first = start("START", "FILENAME", "");
        first.get().selectFile("audio_cache.dat");
        runStartedServices();
        // Status, downloaded flag and progress are set so each can be checked after the round
        // trip.
        first.get().setItemStatus(TRACK, CacheItem.CacheState.PAUSED);
        first.get().setItemDownloaded(TRACK, true);
        first.get().setItemProgress(TRACK, 42);

        send(first, "SAVE_CACHE", "FILENAME", "audio_cache.dat");
        // SAVE_CACHE writes the file into the app's private file storage.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat").exists());
        // Destroying the service and registering the cache again leaves nothing in memory, so the
        // second service can only get these values from the file.
        first.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);

        ServiceController<AudioCacheService> second = start("START", "FILENAME", "");
        send(second, "LOAD_CACHE", "FILENAME", "audio_cache.dat");
        // Bound, a screen selects the shared file: the loaded cache takes over.
        second.get().selectFile("audio_cache.dat");

        CacheItem item = second.get().getItem(TRACK);
        assertEquals(CacheItem.CacheState.PAUSED, item.status);
        assertTrue(item.cached);
        // All three values survived the save and load.
        assertEquals(42, item.progress);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        ServiceController<AudioCacheService> controller = start("DOWNLOAD", "FROM_URI", TRACK);
        // Downloads first so there is a file to delete.
        runStartedServices();
        File file = new File(controller.get().getItemPath(TRACK));
        assertTrue(file.exists());
        List<Intent> received = listen(P + "AudioCache.broadcast.DELETED");
        // FileDeleteTask's background work runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        send(controller, "DELETE", "FROM_URI", TRACK);

        assertFalse(file.exists());
        assertEquals(Arrays.asList("DELETED"), actions(received));
        assertFalse(controller.get().isDownloaded(TRACK));
        // After the delete the item is back to READY and no longer downloaded.
        assertEquals(CacheItem.CacheState.READY, controller.get().getItem(TRACK).status);
    }

    @Test
    public void mergeKeepsTheArgumentsEntriesOverThisMapsOwn() {
        AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        loaded.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        loaded.setStatus("b", CacheItem.CacheState.STOPPED);
        AudioCacheMap inMemory = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        inMemory.setStatus("a", CacheItem.CacheState.QUEUED);
        // Key a is in both maps, b only in loaded, c only in inMemory.
        inMemory.setStatus("c", CacheItem.CacheState.PLAYING);

        loaded.merge(inMemory);
        // Changing the argument after the merge must not reach the merged map.
        inMemory.setStatus("a", CacheItem.CacheState.ERROR);

        // The argument's QUEUED wins for a, loaded keeps its own b, and c is added.
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("a"));
        assertEquals(CacheItem.CacheState.STOPPED, loaded.getStatus("b"));
        assertEquals(CacheItem.CacheState.PLAYING, loaded.getStatus("c"));
    }
}
