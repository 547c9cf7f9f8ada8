/*
 * Drives the audio screens end to end under Robolectric, reaching each one as a person would:
 * StartApp.launch opens the launcher screen, and StartApp.choose taps its list until the named
 * screen opens. The static helpers read list rows, tap a row, choose a context-menu entry and read
 * the latest dialog, and each acting helper calls AppHost.pump before returning. Assertions check
 * the AudioService and AudioCacheService obtained from AppHost.service, along with started
 * intents, toasts, dialogs and preferences.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio screens' own jobs, through the screens as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void host() {
        // Runs before every test, so each test starts from a freshly installed host.
        AppHost.install();
    }

    static List<String> rows(Activity screen) {
        // Reads titles from the adapter rather than from the views, so it sees every item,
        // including rows the RecyclerView has not laid out.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Taps row index of the screen's list. */
    static void tapRow(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Lays the list out at 320x480 first; without a layout, the RecyclerView has no view
        // holders and the lookup below gives null. Only rows that fit in that area can be tapped.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        AppHost.pump();
    }

    /** Chooses a context-menu entry (group) for row index, as a long press on the row offers it. */
    static void contextItem(Activity screen, int group, int index) {
        // The menu item's id carries the row index and its group id carries the entry. In these
        // tests, group 4 shares a track and group 6 opens its track info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        AppHost.pump();
    }

    static String dialogText(int viewId) {
        // Reads only the most recently shown dialog, so it must be called right after the action
        // that opened the wanted dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void eachNewScreenShowsItsOwnPlaylistAndPlaysARow() throws Exception {
        Activity mix = StartApp.choose(StartApp.launch(), "Audio538966");
        assertEquals(mix.getString(R.string.Audio538966_activity_title), mix.getTitle());
        List<String> mixRows = rows(mix);
        assertEquals("Morning Chime", mixRows.get(0));
        // Taps the second row. The player is then expected to be playing "Morning Song", and the
        // screen's track_title to show it.
        tapRow(mix, 1);
        AudioService player = AppHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Morning Song", player.getCurrentItem().title);
        assertEquals("Morning Song", ((TextView) mix.findViewById(R.id.track_title)).getText().toString());

        // The podcast screen's feed entry is expanded by its playlist manager into the episodes.
        Activity radio = StartApp.choose(StartApp.launch(), "Audio538969");
        List<String> radioRows = rows(radio);
        // The feed entry turns into episodes: three rows with "Radio Live" first, and the
        // manager's status is SAVED once the expansion has finished.
        assertEquals(3, radioRows.size());
        assertEquals("Radio Live", radioRows.get(0));
        assertEquals(PlaylistStatus.SAVED, Audio538969_PlaylistManager.getStatus(radio));
        tapRow(radio, 2);
        // Row 2 is the second episode, whose source is the enclosure URL that LocalMediaServer's
        // feed gives for episode2.
        assertEquals(LocalMediaServer.BASE_URL + "/audio/episode2.mp3", player.getCurrentItem().source);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
    }

    @Test
    public void theNewScreensShowTrackInfoThroughTheirHelpers() throws Exception {
        Activity mix = StartApp.choose(StartApp.launch(), "Audio538966");
        contextItem(mix, 6, 0);
        assertEquals("Morning Chime", dialogText(R.id.title_text));
        assertEquals("Mivorio Studio", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));

        Activity radio = StartApp.choose(StartApp.launch(), "Audio538969");
        contextItem(radio, 6, 0);
        // For the stream row, the title ends with the station's now-playing text, and the
        // SHOUTcast field includes the listener limit from the local status page.
        assertTrue(dialogText(R.id.title_text).endsWith(LocalMediaServer.NOW_PLAYING));
        assertTrue(dialogText(R.id.shoutcast_text).contains(radio.getString(R.string.metadata_max_listeners,
                LocalMediaServer.MAX_LISTENERS)));
    }

    @Test
    public void shareSendsListeningToWithTheTrack() throws Exception {
        Activity studio = StartApp.choose(StartApp.launch(), "Audio538968");
        // Group 4 on row 1 starts an ACTION_SEND whose text is "Listening to", then the title,
        // then the track's URL.
        contextItem(studio, 4, 1);
        Intent share = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Session One " + LocalMediaServer.BASE_URL + "/audio/session1.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // After row 0 starts playing, the share menu option shares the playing track; the expected
        // text for this track has no URL.
        tapRow(studio, 0);
        studio.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Studio Chime", shadowOf(studio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextForms() throws Exception {
        Activity studio = StartApp.choose(StartApp.launch(), "Audio538968");
        // Each step blanks one tag. The non-empty tags among artist, album and year go in
        // brackets, separated by commas, and the brackets disappear when all three are empty. An
        // untitled item falls back to its source.
        AudioItem item = new AudioItem("chime.wav", "Song", "", AudioItem.TrackType.ASSET);
        item.artist = "A";
        item.album = "B";
        item.year = "2020";
        assertEquals("Listening to Song (A, B, 2020)", shareText(studio, item));
        item.artist = "";
        assertEquals("Listening to Song (B, 2020)", shareText(studio, item));
        item.album = "";
        assertEquals("Listening to Song (2020)", shareText(studio, item));
        item.year = "";
        assertEquals("Listening to Song", shareText(studio, item));
        AudioItem untitled = new AudioItem("http://localhost:18089/stream", "", "", AudioItem.TrackType.STREAM);
        assertEquals("Listening to http://localhost:18089/stream", shareText(studio, untitled));
    }

    private static String shareText(Activity screen, AudioItem item) {
        // buildShareText is reached by reflection, so renaming it or changing its parameter breaks
        // this test at run time, not at compile time.
        return ReflectionHelpers.callInstanceMethod(screen, "buildShareText", ClassParameter.from(AudioItem.class, item));
    }

    @Test
    public void repeatAndShuffleMenusAndButtons() throws Exception {
        Audio538968 studio = (Audio538968) StartApp.choose(StartApp.launch(), "Audio538968");
        AudioService player = AppHost.service(AudioService.class);
        // The menu choice is expected to set the player's mode and to store its name under
        // REPEAT_MODE in the AudioActivity preferences.
        studio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("ONE_TRACK", studio.getSharedPreferences(AppHost.P + "AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        // A PopupMenu supplies a real Menu to inflate the options into, so the checked state set
        // by onPrepareOptionsMenu can be read.
        Menu menu = new PopupMenu(studio, null).getMenu();
        studio.onCreateOptionsMenu(menu);
        studio.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // The repeat indicator is expected to step from ONE_TRACK to ALL_TRACKS, so its outcome
        // depends on the mode set just above.
        studio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(studio.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        studio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(studio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        studio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void theTrackInfoDialogComesBackAfterRotation() throws Exception {
        Activity main = StartApp.launch();
        StartApp.choose(main, "Audio538968");
        Intent open = new Intent(main, Audio538968.class);
        // Opens the screen a second time from its own intent so that a controller is at hand to
        // recreate it; choose returns only the activity.
        ActivityController<Audio538968> controller = Robolectric.buildActivity(Audio538968.class, open).setup();
        AppHost.pump();
        contextItem(controller.get(), 6, 0);
        String artist = dialogText(R.id.artist_text);
        assertEquals("Mivorio Studio", artist);

        // recreate runs the save-and-restore path of a rotation. The dialog must be showing again
        // with the same track's values.
        controller.recreate();
        AppHost.pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Studio Chime", dialogText(R.id.title_text));
        assertEquals(artist, dialogText(R.id.artist_text));
    }

    @Test
    public void aFeedScreenRestoredWithAnAssetsInfoPendingShowsItBeforeItsPlaylistLoads() throws Exception {
        Bundle saved = new Bundle();
        saved.putParcelable("GettingTrackInfo", new AudioItem("chime.wav", "Studio Chime", "", AudioItem.TrackType.ASSET));
        // The screen is only created and started from a saved state holding an asset item under
        // GettingTrackInfo. The dialog must therefore show that saved item before any playlist has
        // loaded.
        Audio538970 show = Robolectric.buildActivity(Audio538970.class).create(saved).start().get();
        // As the restore of the managed "getting track info" dialog does, while the load is queued.
        show.showDialog(3);
        AppHost.pump();
        assertEquals("Studio Chime", dialogText(R.id.title_text));
    }

    @Test
    public void upReturnsToTheMainScreen() throws Exception {
        Activity studio = StartApp.choose(StartApp.launch(), "Audio538968");
        // Up is android.R.id.home. It is expected to start Activity000 and to finish this screen.
        studio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(studio).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(studio.isFinishing());
    }
    @Test
    public void refreshExpandsTheFeedPlaylistAgain() throws Exception {
        Audio538970 show = (Audio538970) StartApp.choose(StartApp.launch(), "Audio538970");
        show.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // peekNextStartedService reads the EXPAND request while leaving it queued; the action
        // carries the AppHost.P prefix.
        Intent expand = shadowOf(show.getApplication()).peekNextStartedService();
        assertEquals(AppHost.P + "Audio538970.PlaylistManager.action.EXPAND", expand.getAction());
        // After pumping, the stored status is expected to be SAVED and the first row to be the
        // first feed episode.
        AppHost.pump();
        assertEquals(PlaylistStatus.SAVED, Audio538970_PlaylistManager.readStatus(show));
        assertEquals("Episode 1", rows(show).get(0));
    }

    @Test
    public void aScreenMergesItsOwnCacheFileIntoTheSharedOneOnStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Writes one PAUSED entry into the screen's own cache file before the screen ever starts.
        legacy.setStatus(LocalMediaServer.BASE_URL + "/audio/session1.mp3", CacheItem.CacheState.PAUSED);
        DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio538968_cache.dat", Context.MODE_PRIVATE));
        legacy.writeTo(out);
        out.close();

        StartApp.choose(StartApp.launch(), "Audio538968");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(LocalMediaServer.BASE_URL + "/audio/session1.mp3").status);
        // Starting the screen must move that entry into the shared cache service and delete the
        // old file.
        assertFalse(app.getFileStreamPath("Audio538968_cache.dat").exists());
    }
}
