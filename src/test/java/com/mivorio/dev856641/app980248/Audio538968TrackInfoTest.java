/*
 * Launches the app, chooses the Audio538968 screen and opens its long-press menu entries through
 * ScreensTest.contextItem, then reads the resulting dialog, toast, files, MediaStore inserts and
 * system settings. The info tests change a row's source through the adapter before asking, so each
 * lookup path is hit. These paths are the stream's status page from LocalMediaServer, the tags
 * AppHost gave remote files, a metadata read that throws, and an asset that cannot be opened. The
 * sound tests grant or deny permissions, call onRequestPermissionsResult directly and then pump.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info and the sound settings from Audio538968's long-press menu, as the app joins them:
 * rows 0 (asset), 1 (remote file) and 2 (live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio538968TrackInfoTest {

    Activity studio;

    @Before
    public void open() throws Exception {
        AppHost.install();
        // install runs before launch so the screen's bindings and lookups use AppHost's shadows
        // and server.
        studio = StartApp.choose(StartApp.launch(), "Audio538968");
    }

    AudioItem row(int index) {
        // Returns the adapter's own item, so setting its source changes what the next lookup
        // reads.
        return ((PlaylistAdapter) ((RecyclerView) studio.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    /**
     * Closes the info dialog for good: Robolectric prepares a managed dialog only when it creates
     * it, where a device prepares it on every show.
     */
    void closeInfo() {
        studio.removeDialog(2);
    }

    @Test
    public void aLiveStreamShowsTheStatisticsOfItsStatusPage() {
        // Row 2 is the live stream; its lookup reads the status page that LocalMediaServer serves.
        ScreensTest.contextItem(studio, 6, 2);
        assertTrue(ScreensTest.dialogText(R.id.title_text).endsWith(LocalMediaServer.NOW_PLAYING));
        String statistics = ScreensTest.dialogText(R.id.shoutcast_text);
        assertTrue(statistics.startsWith(studio.getString(R.string.metadata_status_online)));
        assertTrue(statistics.contains(studio.getString(R.string.metadata_max_listeners, LocalMediaServer.MAX_LISTENERS)));
        // The bitrate line comes last in the statistics text.
        assertTrue(statistics.endsWith(studio.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aRemoteFileShowsItsTagsAndUnreadableTagsLeaveTitleAndDescription() {
        ScreensTest.contextItem(studio, 6, 1);
        assertEquals("Local Artist", ScreensTest.dialogText(R.id.artist_text));
        assertEquals("Album session1", ScreensTest.dialogText(R.id.album_text));
        // These are the tags AppHost registered for session1.
        assertEquals("2023", ScreensTest.dialogText(R.id.year_text));

        closeInfo();
        row(1).source = LocalMediaServer.BASE_URL + "/audio/broken.mp3";
        // The retriever now throws for this URL, so the tags cannot be read and the dialog falls
        // back to title and description, with the artist line gone.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(row(1).source, new HashMap<String, String>()),
                new IllegalArgumentException("not an audio file"));
        ScreensTest.contextItem(studio, 6, 1);
        assertEquals("Session One", ScreensTest.dialogText(R.id.title_text));
        assertEquals("The first studio session.", ScreensTest.dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFailedStreamIsNotFetchedAgainAndShowsTitleAndDescription() {
        // An RTSP stream has no status page over HTTP.
        row(2).source = "rtsp://localhost:18089/stream";
        // The first lookup of the RTSP source fails.
        ScreensTest.contextItem(studio, 6, 2);
        assertEquals("Studio Live", ScreensTest.dialogText(R.id.title_text));

        final AtomicInteger lookups = new AtomicInteger();
        // A counting executor replaces AppHost's inline one; it still runs each task at once.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                lookups.incrementAndGet();
                command.run();
            }
        });
        closeInfo();
        ScreensTest.contextItem(studio, 6, 2);
        // No task ran for the second request: the earlier failure is remembered for this row.
        assertEquals(0, lookups.get());
        assertEquals("Studio Live", ScreensTest.dialogText(R.id.title_text));
        assertEquals("Live from the studio.", ScreensTest.dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheErrorToast() {
        // No asset by this name exists, so opening it fails.
        row(0).source = "missing.wav";
        ScreensTest.contextItem(studio, 6, 0);
        assertEquals(studio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No info dialog follows the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void anAssetBecomesTheNotificationSoundWithBothPermissions() throws Exception {
        // Mounted storage and both permissions let the copy and the settings change go through
        // without a request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(studio.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreensTest.contextItem(studio, 2, 0);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "chime.wav");
        InputStream asset = studio.getAssets().open("Audio538968/playlist_1/chime.wav");
        // Sized by the copy; reading exactly that many bytes and then hitting end of stream shows
        // the asset has the same length before the contents are compared.
        byte[] expected = new byte[(int) copy.length()];
        assertEquals(expected.length, asset.read(expected));
        assertEquals(-1, asset.read());
        assertTrue(java.util.Arrays.equals(expected, Files.readAllBytes(copy.toPath())));

        ShadowContentResolver resolver = shadowOf(studio.getContentResolver());
        // The first insert the resolver saw is the MediaStore row for the copy.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        ContentValues values = insert.getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        String sound = Settings.System.getString(studio.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        // The notification sound is set to a URI under the inserted row's URI.
        assertTrue(sound, sound.startsWith(insert.getUri() + "/"));
    }

    @Test
    public void withStorageDeniedNothingIsSetAndThePendingRequestIsCleared() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only WRITE_SETTINGS is granted, so the storage permission is requested with code 2 and
        // row 0 is kept as pending.
        shadowOf(studio.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ScreensTest.contextItem(studio, 2, 0);
        assertEquals(2, shadowOf(studio).getLastRequestedPermission().requestCode);
        assertEquals(0, ReflectionHelpers.<Integer>getField(studio, "pendingTrackIndex").intValue());

        // The denial is delivered by hand with the same request code.
        studio.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.pump();
        // Both pending fields return to -1, and neither the setting nor a MediaStore row was
        // written.
        assertEquals(-1, ReflectionHelpers.<Integer>getField(studio, "pendingPermissionType").intValue());
        assertEquals(-1, ReflectionHelpers.<Integer>getField(studio, "pendingTrackIndex").intValue());
        assertNull(Settings.System.getString(studio.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertTrue(shadowOf(studio.getContentResolver()).getInsertStatements().isEmpty());
    }
}
