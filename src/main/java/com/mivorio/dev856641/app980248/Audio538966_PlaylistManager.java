/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in private shared preferences, so
 * other components can query it through the static helpers without a service reference. A load
 * reads a file through a PlaylistLoader and may reject it as stale by age. An expand rebuilds the
 * last loaded playlist with tracks from four string-array resources, and a save writes the last
 * loaded playlist through a loader. The static loadedPlaylist is the hand-off between actions:
 * load and expand set it, while expand and save read it; a cancel intent is caught in
 * onStartCommand on the main thread and flags the running loader or builder.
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

/**
 * Intents are handled one at a time on a single worker thread, so loader and expander always refer
 * to the work of the intent currently being handled.
 */
public class Audio538966_PlaylistManager extends IntentService {

    // The action of the different types of intent
    public static final String ACTION_LOAD =
            "com.mivorio.dev856641.app980248.Audio538966.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev856641.app980248.Audio538966.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev856641.app980248.Audio538966.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev856641.app980248.Audio538966.PlaylistManager.action.CANCEL";

    // Values associated with the different intent actions
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME";
    /**
     * These four extras name string-array resources that an expand reads; an absent extra yields
     * resource id 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev856641.app980248.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev856641.app980248.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev856641.app980248.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev856641.app980248.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; see the trace where the expand
     * reads it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev856641.app980248.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Load age limit in milliseconds. Zero or a negative value disables the staleness check, and
     * an absent extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev856641.app980248.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Status messages
    public static final String EXTRA_STATUS =
            "com.mivorio.dev856641.app980248.PlaylistManager.extra.STATUS";
    /**
     * Sent with loaded and expanded broadcasts, and with error broadcasts when an id is known.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev856641.app980248.PlaylistManager.extra.PLAYLIST_ID";

    // Constants for the shared preferences
    public static String getKeyPrefix() {
        // The prefix is built from the same name as the preferences file that stores the status,
        // followed by a dot.
        return SHARED_PREFS_FILE_NAME + ".";
    }

    private static final String SHARED_PREFS_FILE_NAME =
    		"com.mivorio.dev856641.app980248.Audio538966.PlaylistManager";
    /**
     * The single key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    // Intents sent to other components by this service to notify them of states.
    private static final String BROADCAST_INTENT_ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev856641.app980248.Audio538966.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Receivers of ERROR and NOT_LOADED tell causes apart by the EXTRA_STATUS name rather than by
     * separate actions.
     */
    private static final String BROADCAST_INTENT_ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev856641.app980248.Audio538966.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev856641.app980248.Audio538966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev856641.app980248.Audio538966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_INTENT_ACTION_ERROR =
            "com.mivorio.dev856641.app980248.Audio538966.PlaylistManager.broadcast.ERROR";

    // Playlist loader and builder
    private volatile Playlist.PlaylistLoader loader;
    /**
     * loader and expander are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile. Each load or save replaces loader with a new
     * instance.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel intent and not reset anywhere in this class, so every later load or
     * expand handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    // Last loaded playlist
    private static Playlist loadedPlaylist;
    /**
     * Obtained in onCreate; every broadcast path depends on it being set.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The status of this instance, kept in step with the persisted value. onDestroy reads it, and
     * error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to the superclass is used for the IntentService worker thread.
     */
    public Audio538966_PlaylistManager() {
        super("Audio538966_PlaylistManager");
    }

    /**
     * Creates a load intent with a given filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loads started from this intent skip the staleness check in
        // loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio538966_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given filename, returning it, or null if it
     * could not be loaded or is older than the given maximum age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field so that a cancel arriving on the main thread during the load can
        // mark this loader CANCELLED.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The clock is read before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load sets no status here and returns null, so the status stays
                // LOADING as the caller set it; a failed one is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    long age = now - loader.timestamp;

                    // With the one-day default of 86,400,000 ms, a file timestamped 25 hours
                    // earlier gives an age of 90,000,000 ms and is STALE. A timestamp later than
                    // now gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.playlistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffe) {
                // This catch has to precede the IOException one because FileNotFoundException is a
                // subclass; that ordering is what makes a missing file report NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so the result reflects the last status any instance wrote;
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {

            if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Replaces the playlist that later expand and save intents work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the given playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty name, fails before any loader is made. The error
        // broadcast carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the load loader, so a cancel during a save targets this one; onDestroy
        // leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        // On success the method returns early; after an IOException, control falls through to the
        // shared error reporting below.
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, so a caller outside the service sees states set on
     * the worker thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Each call site sets the status before its broadcast, so broadcastError and the not-loaded
     * intent send the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. Every call reaching here comes from onHandleIntent,
                // so the write blocks the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells the receiver which stage failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /****************************************************************************
     * Lifecycle methods
     ****************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, which every broadcast path relies on.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled, while a pending or running expand is always cancelled.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Load a playlist
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent max-age extra means one day; createLoadIntent always sends 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // This check runs after loadPlaylist returns, so a playlist that was fully
                    // read is still discarded if a cancel arrived in the meantime.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // We've been cancelled, throw away any results we may have got
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Tell anyone who's interested that the playlist has been loaded
                        if (playlist != null) {

                            if (playlist != null) {

                                // Store a reference for anyone else
                                loadedPlaylist = playlist;

                                // Broadcast that the playlist has been loaded
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {

                            // Broadcast that the playlist hasn't been loaded
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // One of STALE, NOT_FOUND or ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expand works only on the static field, so it needs a prior load, a prior expand
                // or a setLoadedPlaylist call.
                Playlist playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null) {

                    // Expand a loaded playlist

                    String currentPlaylistId = playlistToExpand.id;

                    // Get the parameters from the intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // For example, filename "" gives false whatever the flag. A null filename with
                    // the flag true gives true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point skips building altogether.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);

                    } else if (playlistToExpand != null) {

                        // Load the resources
                        Resources resources = getResources();

                        if (resources != null) {

                            // Expand this playlist with any resources referenced by the parameters
                            this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlistToExpand.description;
                                expander.link = playlistToExpand.link;
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.key = playlistToExpand.key;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;

                                // addTracks returns the builder, which is what allows build to be
                                // chained here.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand that arrived while the build was running is
                    // detected through the builder here.
                    if (this.expander != null && this.expander.isCancelled()) {

                        // We've been cancelled, throw away any results we may have got
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    } else {

                        if (playlist != null) {

                            // This is now the expanded playlist
                            setStatus(PlaylistStatus.EXPANDED);
                            // The order is status EXPANDED, then AudioService, then the expanded
                            // broadcast, then the optional save, so receivers get EXPANDED before
                            // any SAVED or error broadcast.
                            AudioService.playlistExpanded(playlist);

                            if (playlist != null) {

                                // Broadcast that the playlist has been expanded
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // This is now the loaded playlist
                                loadedPlaylist = playlist;
                                // The expanded broadcast carries only the id and no filename.
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(playlistLoadedIntent);
                            }

                            if (saveAfterExpanding) {
                                // Save the expanded playlist
                                savePlaylist(playlist, filename);
                            }

                        } else if (!cancelled) {
                            // A cancel set before the expand has been reported above.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Reached when building produced no playlist without a cancel, for
                            // example when getResources returned null.
                            broadcastError(null, currentPlaylistId);
                        }
                    }

                } else {
                    // With no loaded playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Save always uses the static loadedPlaylist; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get the filename from the intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing for us to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            // Handled here on the main thread because onHandleIntent only runs after the current
            // intent finishes; the work in progress must be flagged while it is still running.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    // The state is set directly, and the load path reads it through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues every intent for onHandleIntent, including the cancel handled
        // above.
        return super.onStartCommand(intent, flags, startId);
    }
}
