/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each action moves a PlaylistStatus through
 * updateStatus, which keeps it in a volatile field and also commits it to private
 * SharedPreferences, so the static helpers such as isExpanding can read it without a service
 * instance. The static currentPlaylist is the shared hand-off: a successful load or expand
 * replaces it, and expand and save read from it, so an expand or save needs a playlist to have
 * been set or loaded first. Cancel requests are acted on in onStartCommand on the main thread,
 * before queueing, by flagging the in-flight loader or builder.
 */
package com.mivorio.dev856641.app980248;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio538970_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev856641.app980248";
    /**
     * SharedPreferences file that holds the last status; getKeyPrefix exposes this name plus a
     * dot.
     */
    private static final String STATUS_PREFS_NAMESPACE = PACKAGE_NAME + ".Audio538970.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String BROADCAST_NAMESPACE = PACKAGE_NAME + ".Audio538970.PlaylistManager.broadcast";
    /**
     * Extras use this shorter prefix, while actions and broadcasts use the Audio538970-qualified
     * one, so senders and receivers must use these constants rather than retyping the strings.
     */
    private static final String PM_INTENT_NAMESPACE = PACKAGE_NAME + ".PlaylistManager.";

    private static final String ACTION_LOAD = PACKAGE_NAME + ".Audio538970.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".Audio538970.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio538970.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio538970.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAMESPACE + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAMESPACE + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAMESPACE + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAMESPACE + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_NAMESPACE + ".ERROR";
    private static final String EXTRA_FILES_RES_ID = PM_INTENT_NAMESPACE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PM_INTENT_NAMESPACE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PM_INTENT_NAMESPACE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PM_INTENT_NAMESPACE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PM_INTENT_NAMESPACE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = PM_INTENT_NAMESPACE + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PM_INTENT_NAMESPACE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PM_INTENT_NAMESPACE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PM_INTENT_NAMESPACE + "extra.STATUS";

    /**
     * Set in onCreate; every broadcast helper assumes it is non-null.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read or flagged from onStartCommand and onDestroy on the
     * main thread, hence volatile; it holds whichever loader ran last, for a load or a save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set by a cancel it stays true for this service instance, so any later queued load
     * reports CANCELLED_LOADING and any later expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Audio538970_PlaylistManager() {
        super("Audio538970_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio538970_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load, having recorded the status
     * first; a cancelled load leaves the status as set by the caller, which then detects the
     * cancel itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Time is taken before the load so the age compares the file timestamp with the
                // moment the request started.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long fileAge = currentTime - playlistStore.timestamp;
                    // With maxAge one day (86,400,000 ms) and a file saved two days ago, fileAge
                    // is 172,800,000, so it is STALE; a negative age, meaning a timestamp in the
                    // future, is also treated as stale.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistStore.readPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.playlistLoaded(playlist);
                } else if (playlistStore.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }
    /**
     * Reads the persisted status, so it reflects the last updateStatus from any instance, and
     * UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(STATUS_PREFS_NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            String status = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            // Stored values only come from saveStatus via name(), so valueOf round-trips them; any
            // other string here would make valueOf throw IllegalArgumentException.
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }
    public static String getKeyPrefix() {
        return STATUS_PREFS_NAMESPACE + ".";
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast carrying only the filename, if any.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            updateStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist to be written and kept in playlistStore,
            // which is why onDestroy checks for SAVING before flagging it as cancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory and persisted copies of the status in step; the in-memory one feeds
     * EXTRA_STATUS in broadcasts.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS_PREF_KEY, playlistStatus);
    }
   private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(STATUS_PREFS_NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status read by readStatus right after this
                // call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS tells receivers which failure occurred, for example ERROR_SAVING versus
     * CANCELLED_LOADING; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so a status left as EXPANDING or LOADING by an
     * instance that ended mid-work still reports true here.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save is left alone, so destroying the service does not mark an
        // ongoing save as cancelled; a pending or running load is flagged instead.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // Stop the running load
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

     @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation, so isLoadingOrExpanding is true for the
                // whole request.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the sender set no max age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a load flagged mid-way reports
                    // CANCELLED_LOADING even though loadPlaylist set no status for it.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the source for later expand and save
                            // requests.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
                        // receivers why nothing was loaded.
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // The expand works on a snapshot of the shared playlist, so a change to
                // currentPlaylist during the build does not affect it.
                final Playlist compressedPlaylist = currentPlaylist;
                final String savePlaylistFilename;
                if (compressedPlaylist != null) {
                    playlistId = compressedPlaylist.id;
                    // Each resource ID defaults to 0 when the intent lacks it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty; a
                    // null filename passes this test and then fails in savePlaylist with
                    // ERROR_SAVING.
                    final boolean savePlaylistAfterExpansion =
                            ! "".equals(savePlaylistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                    } else if (compressedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(compressedPlaylist.id, compressedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the compressed playlist's description,
                                // link, author, image, key and modes. Only the tracks come from the
                                // resource arrays.
                                expander.description = compressedPlaylist.description;
                                expander.link = compressedPlaylist.link;
                                expander.author = compressedPlaylist.author;
                                expander.imageUrl = compressedPlaylist.imageUrl;
                                expander.key = compressedPlaylist.key;
                                expander.shuffleMode = compressedPlaylist.shuffleMode;
                                expander.repeatMode = compressedPlaylist.repeatMode;
                                // Tracks are taken from the four resource arrays and handed to
                                // addTracks in this order: files, titles, descriptions, track
                                // types.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the builder during the build wins over any result it
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Playlist expanded
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the EXPANDED broadcast, and the save, if
                        // requested, runs only after that broadcast.
                        AudioService.playlistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (savePlaylistAfterExpansion) {
                            savePlaylist(playlist, savePlaylistFilename);
                        }
                    } else if (!cancelled) {
                        // A cancel set before the expand has been reported above.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                    }
                }
                else {
                    // Expanding needs a current playlist; without one there is no id to report, so
                    // the error carries neither filename nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current, which after an expand is the expanded one.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier work is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still goes to super below and is queued, reaching
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
