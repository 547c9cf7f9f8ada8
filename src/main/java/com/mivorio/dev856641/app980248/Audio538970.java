/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps a download and playback state for each
 * track. When the list is not expandable it is built straight from resource arrays; otherwise
 * Audio538970_PlaylistManager loads, expands and saves it, and reports back through local
 * broadcasts. Those broadcasts, and the service's own state broadcasts, drive the seek bar, the
 * time labels, the title and the play and pause buttons. Bindings and receivers are set up in
 * onStart and undone in onStop, so each visible period binds again. Row context menus set
 * ringtones after settings and storage permission steps, share, download, pause, reset, and fetch
 * track info into a dialog on background tasks.
 */
package com.mivorio.dev856641.app980248;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio538970
    extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Which sound the ringtone flow is setting while it waits on a dialog, the system settings
     * screen or a permission answer: 1 ringtone, 2 notification sound, 3 alarm. -1 means no flow
     * is waiting. It is saved across recreation and reset together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row that the waiting ringtone flow acts on, or -1 when no flow is waiting.
     * setRingtoneFromItem reads it once the permissions are in place.
     */
    private int pendingTrackIndex = -1;

    /**
     * Content view of the track info dialog. It is inflated once in onCreateDialog, refilled in
     * onPrepareDialog on each show, and read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onPrepareDialog restores it with a posted
     * scrollTo, and it is set back to 0 whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's sections are filled from these six strings. A null or empty string hides
     * that section's heading, rule and text in onPrepareDialog, and all six are saved so a
     * recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up and is
     * saved as a parcelable, so a recreated progress dialog can start the fetch again in
     * onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling the progress dialog cancels it, onDestroy cancels it too,
     * and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Source of a live stream that should not be fetched again. isNewFailedUrl compares against
     * it, and it is saved across recreation. It is volatile so that a write made on another thread
     * is seen by the main thread.
     */
    volatile String lastFailedUrl;

    /**
     * Local broadcast manager used to register the three receivers. It is obtained in onCreate,
     * before onStart registers anything.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are created and registered in onStart only while they are null, and
     * onStop unregisters them and sets them back to null. This pairing keeps any receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private PlayerMode playerType = PlayerMode.STREAM;

    private Toast toast = null;
    /**
     * Default ARGB tints, replaced by applyThemeColors. Play, pause, prev, next and the time and
     * title text use the primary color. The shuffle and repeat indicators use the accent color
     * when idle and the primary color when active.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Looked up lazily and kept. updatePlayPauseButtons always shows exactly one of the two
     * buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Last text passed to setTrackTitleText, recorded even when the view is missing. It is saved
     * and restored, and several paths compare it with the no_track placeholder to decide whether
     * to overwrite it.
     */
    private String statusText;
    /**
     * serviceBinding is true from the bind request until onStop, and serviceConnected is true once
     * onServiceConnected has run. onStart binds only when both are false, and onStop unbinds when
     * either one is true.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries are added and which selections are acted on.
     * Nothing in this class changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private int toolbarSwatchColor;

    /**
     * Non-null once a cache sync has started since the last onStop. startCacheSync does nothing
     * while it is set, so each visible period gets at most one pass. onStop cancels it and clears
     * it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility for the next blink tick. Each tick applies it to the current time label and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Handler built during construction, which happens on the main thread. Background fetch
     * callbacks use it to post dialog work back to the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Theme index used to look up the app's name for share text. -1 means not resolved yet, and
     * onCreate fills it in.
     */
    int themeIndex = -1;
    private int lastRotation = -1;

    private static boolean firstRun = true;

    /**
     * Refresh action item. It is null before the menu is created and when the menu has no refresh
     * action, and startRefreshSpin and stopRefreshSpin need it to expand or collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spin was asked for before the menu item existed. onCreateOptionsMenu starts the
     * spin once the item is there, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    private AudioCacheControl cacheClient;
    private AudioCacheService cacheService;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
     * comes first, the service connection or refreshPlaylistAdapter with both playlist and service
     * present, plays it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true and no explicit index is waiting, track 0 is played once both the playlist and the
     * service are available, and the flag is then cleared.
     */
    private boolean pendingAutoPlay;
    private Playlist playlist;
    /**
     * True when the playlist comes from Audio538970_PlaylistManager rather than from the resource
     * arrays. Saving in onStop and reloading in onRestart only happen in that case.
     */
    private boolean playlistExpandable;

    private AudioService audioService;
    /**
     * Connection to the playback service. On connect it redraws the controls, brings the service's
     * playlist and the local one together, and plays any waiting auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The binder's serviceRef yields the service. The code allows for a null result and
            // skips the playlist steps when there is none.
            audioService = (AudioService) b.serviceRef.get();
            serviceConnected = true;

            // Drawn before the playlists are synced, so this first pass shows whatever the service
            // is already doing.
            updatePlaybackUi();
            if (audioService != null) {
                // The service is already paused on this list, so the paused-time blink has to
                // start here. No Paused broadcast will come to start it.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist, so copy ours into it
                    audioService.setPlaylist(playlist);
                    // Without this reset, handing over a list could let the service start playing
                    // by itself on a retry or auto-resume.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When both sides hold the same playlist, the activity and the adapter switch
                    // to the service's instance. From then on a current index or order change made
                    // through either side is seen by both.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Reset the service's retries and auto-resume so it won't start playing
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Tell the service to play the given index of the playlist
                if (autoPlayTrackIndex >= 0) {
                    // The index is used only once. pendingAutoPlay is cleared too, so
                    // refreshPlaylistAdapter will not start another track afterwards.
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons come from the stored preferences first, and from the playlist or the service
            // only when there are none.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. onStop decides whether to unbind from this flag and
            // serviceBinding.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder b = (ServiceBinder) binder;
            // Playlist sync against cache state needs this service, so the connection starts the
            // sync itself.
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            // The cache file is chosen and the merge runs before startCacheSync, so the first sync
            // pass comes after both calls.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio538970_cache.dat");
            // startCacheSync is called here and from refreshPlaylistAdapter, and it needs both the
            // service and the playlist. Whichever of the two becomes available last actually
            // starts the pass.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cache reference is left in place, but cacheBound false makes the next onStart
            // bind again.
            cacheBound = false;
            cacheClient = null;
        }
    };
    /**
     * True once bindService for the cache succeeded (see onStart) or the connection arrived. A
     * bind that failed leaves it false, so onStop does not unbind it.
     */
    private boolean cacheBound;

    /**
     * Starts the cache sync pass once the cache service is connected and the playlist is known,
     * unless one has run since the last start.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            // The owner is set before execute because doInBackground reads the activity's playlist
            // and services on the worker thread.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Builds share text. Title "Song" with artist "A", no album and year "1999" gives "Song (A,
     * 1999)", and a web-link item then gets " " plus its source. An untitled item uses its source
     * alone, with nothing appended. A null item, or one with neither title nor source, returns ""
     * without the listening_to wrapper.
     */
    private String formatTrackTitle(AudioItem item) {
        String trackText;
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.source == null || item.source.length() <= 0) {
                    trackText = "";
                } else {
                    trackText = item.source;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present fields go inside the parentheses in the order artist, album, year,
                // separated by ", ". Title "T" with only an album "B" gives "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackText = title + " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }

                // isWebLink decides whether the source is appended after a titled entry. An untitled
                // item uses its uri directly.
                if (item.isWebLink()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.source;
                }
            }
        } else {
            trackText = "";
        }

        // Empty when there is nothing to name, so the caller falls back to the app's name.
        return trackText.length() == 0 ? "" : getString(R.string.listening_to, trackText);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // MivorioActivity implementation
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static helper, using the
        // "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538970_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main provides the recycler, the seek bar, the time and title labels, and the
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Activity lifecycle
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here so that onStart can register receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio538970_activity_title);

        // The controls layout is inflated in place of the stub. View.NO_ID tells ViewStub not to
        // replace the inflated root's own id.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlStrip = controlStub.inflate();
            if (controlStrip == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to onClick only when the layout has it, so layouts without some
        // buttons still work.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The adapter is attached later by refreshPlaylistAdapter, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme index as not yet resolved.
        if (themeIndex == -1)
            themeIndex = AppInfo.getDefaultIndex(this);

        // True when either the info dialog or the info progress dialog was up at save time. A load
        // after recreation then passes a maximum age of 0 instead of one day.
        boolean savedShowing = false;
        if (savedInstanceState != null) {
            savedShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowing;
            // Restored so a stream that already failed is not fetched again after rotation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A ringtone flow waiting on the settings or permission screen goes on after recreation.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            // A pending item means the progress dialog was up. Android's managed dialog restore
            // then runs onPrepareDialog, which starts a new fetch for this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            savedShowing = savedShowing || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title label gets its last text back at once, before the service reconnects.
            if (statusText != null)
                setTrackTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if (i != null) {
            // Index of the track to play once everything is ready, or -1 when the launching intent
            // has none.
            autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is neither loading nor expanding, the activity chooses where the
        // playlist comes from. Otherwise the running operation will deliver the playlist by
        // broadcast.
        if (Audio538970_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // A list that is not expandable is built synchronously from the resource arrays with
            // the stored shuffle and repeat modes, keyed by this class's name, and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538970_track_types, R.array.Audio538970_track_files);
            if (playlistExpandable == false) {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.preferencesPrefix = "Audio538970/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio538970_track_files, R.array.Audio538970_track_titles, R.array.Audio538970_track_descriptions, R.array.Audio538970_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.key = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            } else {
                // Load the saved playlist, unless it is too old (or track info is being shown)
                needRefreshAction = true;
                // One day is DateUtils.DAY_IN_MILLIS, 86400000 ms, and is passed as the
                // MAX_AGE_MILLISECS extra. A reply arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylistWithMaxAge(!showingTrackInfo && !savedShowing ? DateUtils.DAY_IN_MILLIS : 0L);
            }
        } else {
            // On a fresh start these are worked out here. On recreation they come from the saved
            // state read above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio538970_track_types, R.array.Audio538970_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion is already running, so a spin is asked for. It waits for the menu item
            // if the menu does not exist yet.
            if (Audio538970_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        // onToolbarSwatchReady calls it again later with the app bar color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                // Both OK and cancel clear the flag, so a later save does not
                                // reopen the dialog on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate progress dialog shown while track info is fetched. The fetch itself is
            // started from onPrepareDialog, not here.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and forgets the item. Removing the dialog
                        // makes the next request build a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout once the delayed ad load fires.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so it will not post a dialog to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink would otherwise keep ticking on the main thread and hold this activity.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Written only when non-null. On restore a missing key reads as null, which means no fetch
        // was pending.
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastFailedUrl);
        state.putInt("PendingRequestCode", pendingRequestCode);
        state.putInt("PendingTrackIndex", pendingTrackIndex);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the key is left out and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // refreshSpinning is stored under this key so a spin that is waiting for the menu item
        // survives recreation.
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are kept in sync with the manager when the screen comes back.
        if (playlistExpandable) {
            // Refresh ad
            AdHelper.refresh();

            // EXPANDED starts a new expansion and skips the reload. SAVED reloads the saved file
            // with a one-day maximum age. Any other status leaves the list alone.
            PlaylistStatus status = Audio538970_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance. onPause clears the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause, so restoreListScroll can bring it back
        // later.
        saveListState();

        retainedInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Remember the latest player type
        playerType = PodcastPreferences.getPlayerMode(this);

        if (serviceConnected == false && serviceBinding == false) {
            // Set before bindService, so a second onStart or a playTrackAt made while the bind is
            // pending does not bind again.
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev856641.app980248.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev856641.app980248.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            // bindService's return value is kept, so a failed bind is never unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            // One receiver handles all five playback service broadcasts. AudioServiceReceiver
            // ignores them unless the service is playing this list.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev856641.app980248.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever service reference is held now. onServiceConnected draws
        // them again once the bind completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The current list is saved on each stop unless the manager is already saving or
        // expanding. An expansion started here asks for its own save through SAVE_AFTER_EXPANDING.
        if (playlistExpandable) {
            if (Audio538970_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylistToFile();
            }
        }

        // Clean up background tasks
        if (cacheSyncTask != null) {
            // Nulling the task lets the next start run a fresh sync pass.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Drop connections to service objects
        if (serviceConnected || serviceBinding) {
            // A bind still waiting for its connection is undone too. Both flags are reset so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Unregister UI elements
        trackTitleView = null;
        seekBar = null;

        // The spin is stopped because onStart does not check whether an expansion is still
        // running.
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int appbarrgb) {

        // -1 means no swatch color was found, so the controls keep their background.
        if (rgb != -1) {
            toolbarSwatchColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatchColor);
        }

        // The app bar color becomes the primary tint. When it is -1, applyThemeColors derives the
        // color from the toolbar theme.
        applyThemeColors(appbarrgb);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown in the menu, share is always an action with the share icon. Otherwise the
        // item is removed.
        if (shareInMenu) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spin asked for before the menu
        // existed starts here, once the item is there to expand.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpin();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The submenu's checked entry mirrors the resolved mode. SEQUENTIAL checks "off" and every
        // other mode checks "on".
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                // OFF, and any mode not listed, checks the "off" entry. ONE_TRACK checks "single"
                // and ALL_TRACKS checks "all".
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id =R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        int id = item.getItemId();

        switch (id) {

            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, so
                // refreshPlaylistAdapter can scroll back to it.
                saveListState();
                launchPlaylistExpand();

                done = true;
                break;

            // The shuffle entries leave done false, so the item also reaches the superclass after
            // the mode is applied.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries count as handled only when a playlist exists. Without one, the
            // mode is not applied and the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.stop:
                // Stopping goes through the service's own stop action, sent as a startService
                // intent.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                done = true;
                break;

            case R.id.share: {
                // The share text comes from the service's now-playing text, unless it is empty or
                // is the no_track placeholder, and a web-link item's source is appended. Without a
                // loaded track it comes from the local playlist's current item. When everything is
                // empty, the app's name is used.
                String title = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (title.length() > 0) title += " ";
                        title += currentItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    title = formatTrackTitle(playlist.getCurrentItem());

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                done = true;
            } break;

            default:
                break;
        }

        if (!done) {
            return super.onOptionsItemSelected(item);
        }

        return done;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Utilities
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private Playlist.RepeatMode resolveRepeatMode() {
        // loadRepeatModePref falls back to OFF when nothing is stored, so the playlist and service
        // fallbacks only apply when getAudioPreferences returns null.
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null) {
            result = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return result;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Same resolution as for repeat: stored preference first, then the playlist, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode result = loadShuffleModePref();
        if (result == null) {
            result = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private SharedPreferences getAudioPreferences() {
        // A private preference file that holds both the repeat mode and the shuffle mode.
        return getSharedPreferences("com.mivorio.dev856641.app980248.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Stored under PLAYLIST_MODE. valueOf throws if the stored name is not a ShuffleMode
            // constant.
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * The list is handed over through the manager's static slot before the save intent starts, so
     * the manager can save this exact list.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.action.SAVE", null, this, Audio538970_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", "Audio538970_playlist.json");

        Audio538970_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved file, passing the maximum age. The outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long lastSaveThresholdMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.action.LOAD", null, this, Audio538970_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", "Audio538970_playlist.json");
        loadIntent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.MAX_AGE_MILLISECS", lastSaveThresholdMillisecs);
        startService(loadIntent);
    }

    /**
     * Expansion works on a list built without tracks but with the stored modes and this class's
     * key. The resource array ids travel as extras, and the result is saved and then broadcast as
     * PLAYLIST_EXPANDED, which stops the spin.
     */
    private void launchPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio538970_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.preferencesPrefix = "Audio538970/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.key = getClass().getName();

        Audio538970_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538970_track_files);
        expandIntent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538970_track_titles);
        expandIntent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538970_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538970_track_types);
        expandIntent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", "Audio538970_playlist.json");
        expandIntent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshSpin();
    }

    /**
     * If the menu does not exist yet, this only records refreshSpinning as true. When
     * onCreateOptionsMenu later finds the item, it calls this again, expands the item's action
     * view and sets the flag back to false.
     */
    private void startRefreshSpin() {
        boolean spinWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinWhenReady = false;
        } else {
            // The menu item isn't there yet, so start spinning once it is
            spinWhenReady = true;
        }
        refreshSpinning = spinWhenReady;
    }

    private void stopRefreshSpin() {
        // Collapsing needs the item. The flag is cleared either way, so a deferred spin is also
        // cancelled.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or the local list is missing. Otherwise it is isSamePlaylist
        // between the local list and the service's list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cacheFileExists(String fileName) {
        // False for a null or empty file name or while the cache service is unbound. Otherwise it
        // checks whether the service's path for that name exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Copies the service's playback position and state into a newly loaded playlist
    private void mergePlaybackState(Playlist loadingPlaylist) {
        // Callers pass the playlist field itself, so matches compares the service's list with the
        // newly loaded one. When they match, only the playback state is copied.
        if (audioService != null && loadingPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepareComparison();

                if (currentPlaylist.matches(playlist) == false) {
                    // When the lists do not match and are not the same playlist either, the method
                    // returns without handing anything to the service.
                    if (currentPlaylist.isSamePlaylist(loadingPlaylist) == false) {
                        return;
                    }

                    // The service list's own index is trusted only when its item is the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by source. For example, "b.mp3" at index 3 in the
                    // old list and index 1 in the new list gives setCurrentIndex(1).
                    int servicePlaylistTrackIndex = currentPlaylist.getCurrentIndex();
                    if (servicePlaylistTrackIndex == -1 || AudioItem.areSameTrack(currentPlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem()) == false) {
                        AudioItem servicePlaylistCurrentItem = audioService.getCurrentItem();
                        if (servicePlaylistCurrentItem != null) {
                            servicePlaylistTrackIndex = loadingPlaylist.indexOf(servicePlaylistCurrentItem);
                            if (servicePlaylistTrackIndex == -1) {
                                servicePlaylistTrackIndex = loadingPlaylist.indexOfSource(servicePlaylistCurrentItem.source);
                            }
                        } else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }

                    // -1, or any index outside the new list, leaves the new list's own current
                    // index as it is.
                    if (loadingPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        loadingPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }

                loadingPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service gets the new list even when it had no playlist before. Its retryCount is
            // reset to 0 after every setPlaylist in this class.
            audioService.setPlaylist(loadingPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void requestStorageThenSet(int requestCode, int position) {
        // The request and row are stored first, so a permission answer that arrives after
        // recreation can still find them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal an explanation is shown first. OK asks for the permission,
            // and the answer goes to onRequestPermissionsResult with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // pendingRequestCode still holds requestCode at this
                                        // point, so the answer comes back under 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio538970.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        // Cancel, or any other button, ends the flow.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                        );

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the code is mapped straight to a ringtone type: 1
            // ringtone, 2 notification, 3 alarm. The waiting request is then cleared.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsThenSet(int requestCode, int position) {
        // Stored so that onActivityResult can go on to the storage step after the settings screen
        // returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for writing settings for this package with
                        // request code 50. onActivityResult checks canWriteSettings again when it
                        // returns.
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev856641.app980248"));
                        startActivityForResult(i, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        // The same click handler serves OK and Cancel, which it tells apart by whichButton. Back
        // or a touch outside the dialog goes to the cancel handler.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        // Ringtones are only set while external storage reports MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // returns false.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a separate grant only from Android M on, so earlier
        // versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only the three RingtoneManager types have a label. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resid;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resid);
    }

    private void setCurrentTimeText(String timeText) {
        // Views are looked up lazily and kept, and calls made while the layout lacks the view do
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitleText(String text) {
        // The text is recorded before the view lookup, so it is saved and restored even when the
        // view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void applyThemeColors(int color) {
        // With -1 the primary color comes from the toolbar theme's lightness. If the theme
        // attribute resolves to 0, the previous primary color is kept.
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.isLightTheme(this, toolbarThemeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // Anything without a dimmer toolbar color uses the primary color
        accentColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // The accent color is the toolbar's icon color worked out from the primary color, so
            // idle indicators look dimmer than active ones.
            accentColor = ThemeUtils.getIconColor(ThemeUtils.isLightTheme(this, toolbarThemeResId), primaryColor);
        }

        // Music controls
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN replaces each icon's colors with the tint while keeping its shape.
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    private void showToast(String text) {
        // Empty or null text is ignored. A single Toast is reused, so a new message replaces the
        // one showing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Cleared at once on the calling thread, while the dialog work is posted to the main
        // thread.
        trackInfoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String statusString;
                    String description;
                    // != compares against the empty result by reference. A null or empty result
                    // shows the item's title only, with no server status.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        description = item.title;
                        // The description is the title, then a blank line, then the stream title
                        // when there is one.
                        if (result.getStreamTitle().length() > 0) {
                            description += lineBreak + lineBreak + result.getStreamTitle();
                        }

                        // Five lines: online or offline depending on whether serverStatus is
                        // nonzero, current and unique listeners, peak listeners, maximum
                        // listeners, then bitrate.
                        statusString = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        description = item.title;
                        statusString = "";
                    }

                    trackInfoTitle = description;
                    trackInfoShoutcast = statusString;
                    // Streams carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.source);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode is applied to the service, to the local list and to the icon, then stored with
        // commit, which writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        // The local list is reshuffled each time SHUFFLE is applied. Switching to SEQUENTIAL only
        // changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is shuffled only when there is no local list or hasSameOrder finds
            // its order differs from the local one, which was just reshuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServicePlaylist = false;
                if (playlist == null) {
                    shuffleServicePlaylist = true;
                } else if (servicePlaylist.hasSameOrder(playlist) == false) {
                    shuffleServicePlaylist = true;
                }

                if (shuffleServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadShuffleModePref reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            int color;
            // SEQUENTIAL shows the plain icon in the accent color. SHUFFLE keeps the current icon
            // and tints it with the primary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            int color;
            // OFF uses the repeat icon in the accent color, ONE_TRACK the repeat-one icon in the
            // primary color, and ALL_TRACKS the repeat icon in the primary color.
            switch (repeatMode) {
                case OFF:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void stopBlinking() {
        // The blink may have left the label invisible, so it is shown again once blinking stops.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Checked in order: storage mounted, a playlist exists, the index is valid, the item is
        // not a live stream, and for TYPE_RINGTONE only, telephony is present. Each failure shows
        // its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream() == false) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The ringtone service gets the item, the playlist's audio folder and
                            // the type. It reports back through RINGTONE_SET or ERROR broadcasts.
                            Intent setRingtoneIntent = new Intent(Audio538970.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev856641.app980248.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev856641.app980248.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            setRingtoneIntent.putExtra("com.mivorio.dev856641.app980248.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Android platform callbacks
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;

        playTrackAt(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        // Each entry's item id is the row index and its group is the action: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share. onContextItemSelected reads both.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag.
            boolean phoneFunctions = ringtoneEnabled && hasTelephony();
            if (phoneFunctions) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent startIntent;
        int pos = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case 1:

                // Set as ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is settled before the storage permission. With it, the
                    // storage step runs at once. Without it, the settings screen opens and
                    // onActivityResult takes up the storage step.
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, pos);
                    } else {
                        requestWriteSettingsThenSet(1, pos);
                    }
                }
                break;

            case 2:

                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, pos);
                    } else {
                        requestWriteSettingsThenSet(2, pos);
                    }
                }
                break;

            case 3:

                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, pos);
                    } else {
                        requestWriteSettingsThenSet(3, pos);
                    }
                }
                break;

            case 4: {

                // Share track title
                if (shareEnabled) {
                    AudioItem shareItem;
                    String title;
                    startIntent = null;

                    if (playlist != null) {
                        // Shares formatTrackTitle for the chosen row, falling back to the app's
                        // name when that is empty.
                        shareItem = playlist.getItem(pos);
                        if (shareItem != null) {
                            title = formatTrackTitle(shareItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }

                            startIntent = new Intent(Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (startIntent != null)
                        startActivity(startIntent);
                }
            } break;

            case 6: {

                // Track info
                if (playlist != null) {
                    AudioItem ti = playlist.getItem(pos);
                    if (ti != null) {
                        // Only the item is stored and the progress dialog shown. onPrepareDialog
                        // starts the actual fetch.
                        pendingItem = ti;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } break;

            case 11: {

                // Download then play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(pos);
                    if (ai != null && ai.isDownloadable() && ai.type.isLiveStream() == false) {
                        // Each PendingIntent gets a new request code, so the one for this download
                        // is not merged with an earlier one for the same service.
                        int requestCode = NotificationIds.nextId();
                        // The local copy shadows the field.
                        Playlist playlist = this.playlist;
                        String title = ai.title;

                        // Construct an Intent to start the playback service when the download completes
                        Intent playIntent = new Intent("com.mivorio.dev856641.app980248.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent names the row, the playlist id, the manager's key prefix
                        // and the title. The cache service fires it once the download finishes.
                        playIntent.putExtra("com.mivorio.dev856641.app980248.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYLIST_ID", playlist.id);
                        }

                        String keyPrefix = Audio538970_PlaylistManager.getKeyPrefix();
                        playIntent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYLIST_MANAGER_PREFIX", keyPrefix);
                        if (title != null && title.isEmpty() == false) {
                            playIntent.putExtra("com.mivorio.dev856641.app980248.extra.TITLE", title);
                        }

                        // Lets the playlist manager reload the playlist that is being played
                        Intent loadIntent = Audio538970_PlaylistManager.buildLoadIntent(this, "Audio538970_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent startServiceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Start the download
                        if (startServiceIntent != null) {
                            // The bound service is called directly. When unbound, a DOWNLOAD
                            // intent carries the source, the auto-play flag and the play intent.
                            if (cacheService != null) {
                                cacheService.download(ai.source, false, true, startServiceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev856641.app980248.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", ai.source);
                                downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY_INTENT", startServiceIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;

            case 12: {
                // Download file
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(pos);
                    if (ai != null && ai.isDownloadable() && ai.type.isLiveStream() == false) {
                        // Same paths as above, but with no auto-play.
                        if (cacheService != null) {
                            cacheService.downloadFile(ai.source);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev856641.app980248.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", ai.source);
                            downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            } break;

            case 13: {
                // Cancel downloading
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(pos);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.source);
                    }
                }
            } break;

            case 14:
            case 15: {
                // Play
                playTrackAt(pos);
            } break;

            case 16: {
                // Pause
                boolean sameList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // Pause, and Stop below, act only when the service plays this very list and the
                // row is its current track. The service's auto-resume is turned off first.
                if (sameList && playlist.isCurrentIndex(pos)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } break;

            case 17: {
                // Stop
                boolean sameList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (sameList && playlist.isCurrentIndex(pos)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } break;

            case 18: {
                // Reset
                if (audioService != null && playlist != null) {
                    // On the current track of the service's list, playback seeks to 0 and the
                    // cached progress is zeroed. On any other row only the progress is zeroed, and
                    // that needs the cache service.
                    boolean progressReset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        // Make the download progress restart from the beginning
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackKey(pos), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackKey(pos), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        // The list is redrawn only when something was actually reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            case 19: {
                // Delete item
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(pos);
                    if (ai != null) {
                        // The item is deleted through the bound service, or through a DELETE
                        // intent when it is unbound.
                        if (cacheService != null) {
                            cacheService.deleteItem(ai.source);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev856641.app980248.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", ai.source);
                            startService(deleteIntent);
                        }
                    }
                }
            } break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group not sent to the superclass counts as handled.
        return true;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
            case 2:
            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type;
                    switch (requestCode) {
                        case 1:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                        default:
                            type = -1;
                    }
                    setRingtoneFromItem(pendingTrackIndex, type);
                }

            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The waiting request is cleared after every answer, whether granted, denied or for
        // another code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code used when opening the write-settings screen. The result code is not
            // used; canWriteSettings is checked again instead.
            case 50:

                // Result of the "modify system settings" screen
                if (canWriteSettings()) {
                    // The storage step and the ringtone only go ahead when a request is still
                    // waiting.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {

                    // User has not granted permission, so bail and leave everything as it was
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            // After a restore the dialog may be prepared while the flag is false. It is then left
            // unfilled.
            if (!showingTrackInfo || trackInfoView == null)
                break;

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String title;
                // An empty title shows the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                else
                    title = getString(R.string.track_has_no_title);
                tv.setText(title);
            }

            View labelView;
            View ruleView;

            // Artist
            labelView = trackInfoView.findViewById(R.id.artist_heading);
            ruleView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (ruleView != null)
                    ruleView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (ruleView != null)
                    ruleView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            // Album
            labelView = trackInfoView.findViewById(R.id.album_heading);
            ruleView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (ruleView != null)
                    ruleView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (ruleView != null)
                    ruleView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            // Year
            labelView = trackInfoView.findViewById(R.id.year_heading);
            ruleView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (ruleView != null)
                    ruleView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (ruleView != null)
                    ruleView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            // Shoutcast
            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (ruleView != null)
                    ruleView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (ruleView != null)
                    ruleView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            // Description
            labelView = trackInfoView.findViewById(R.id.description_heading);
            ruleView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if (ruleView != null)
                    ruleView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        // The scroll is posted so it runs after the new text is laid out. An
                        // immediate scrollTo could hit a shorter view.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (ruleView != null)
                    ruleView.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
        } break;

        case DIALOG_GETTING_TRACK_INFO: {
            // Preparing the progress dialog starts the fetch. This covers both a first request and
            // a dialog restored after recreation.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its source differs from lastFailedUrl.
                    // Otherwise its info is posted at once without server data.
                    if (isNewFailedUrl(item.source)) {

                        // Read Shoutcast data in background thread and display it
                        pendingItem = item;

                        // showTrackInfo posts its UI work to mainHandler.
                        DownloadTask.DownloadListener callback = new Audio538970DownloadListener(this, item);

                        DownloadTask task = new DownloadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.source);
                    } else {

                        // The URL failed before, so do not retry
                        if (mainHandler != null) {
                            mainHandler.post(new Audio538970ShowInfoTask(this, item));
                        }
                    }
                    break;
                }

                // Read the metadata from the file itself
                pendingItem = item;
                // The listener takes artist, album and year from the metadata, and the title and
                // description from the item. A null info blanks the three fields.
                TrackInfoListener callback = new Audio538970TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;

                    try {
                        // A non-empty playlist folder is prefixed to the asset name, so folder
                        // "music" with uri "a.mp3" opens "music/a.mp3". The playlist may still be
                        // loading when the dialog is restored.
                        String assetFileName = item.source;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        if (folder != null && "".equals(folder) == false)
                            assetFileName = folder + "/" + assetFileName;
                        // openFd throws IOException when the asset cannot be opened. The info is
                        // then posted with no metadata and the fetch state is cleared.
                        task.execute(getAssets().openFd(assetFileName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio538970ShowInfoTask(this, item));
                        }
                    }
                    break;
                }

                // Items that are neither streams nor assets are read from their source by
                // MetadataFetchTask.
                MetadataFetchTask task = new MetadataFetchTask(callback);
                trackInfoTask = task;
                task.execute(item.source);
            } else {
                // A restore without a pending item leaves no task to finish the progress dialog,
                // so it is removed here, with the error toast. The removal is posted so it runs
                // after this prepare call.
                if (mainHandler != null) {
                    mainHandler.post(new Audio538970ErrorTask(this));
                }
            }
        } break;

        default:
            break;
        }
    }

    /**
     * Ends the fetch in flight: the running task is dropped.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Drops the item whose info was being fetched, now that its info is shown.
     */
    void clearTrackInfoItem() {
        pendingItem = null;
    }

    /**
     * Fresh info starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private boolean isNewFailedUrl(String failedUrl) {
        // A null source never counts as new. With lastFailedUrl null, any non-null source counts
        // as new.
        return failedUrl != null && failedUrl.equals(lastFailedUrl) == false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // UI events
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Clicks on the music control buttons arrive here, matched by view id.
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hand our playlist to the service and start playing its current track
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev856641.app980248.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves to the previous track itself. Otherwise
            // only the local index moves and the list is redrawn, without playing anything.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
             // Same split for next. The local advance passes MANUAL as its reason.
             if (isPlayingCurrentPlaylist()) {
                 Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                 startService(nextIntent);
             } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
             }

        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
            // state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            // The indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // for each.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // My custom classes
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Inner classes
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    // Brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio538970 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean)result;
            // A cancelled task skips the redraw, and so does a pass that changed nothing.
            if (isCancelled() == false && anyChanges.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changeDetected = false;

            // Both the playlist and the cache service are needed; with only the playlist the pass
            // changes nothing.
            if (owner.playlist != null && owner.cacheService != null) {

                boolean cacheEnabled = NetworkPolicy.isCacheAvailable();
                boolean preloadEnabled = NetworkPolicy.canDownload();

                if (owner.audioService != null) {
                    boolean playingListIsCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingListIsCurrentPlaylist? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audio = owner.playlist.getItem(i);
                        if (audio != null) {
                            String source = audio.source;
                            boolean isCurrentTrack = audio.isSameTrack(currentItem);

                            if (owner.cacheService.hasItem(source)) {
                                CacheItem cachedItem = owner.cacheService.getItem(source);

                                // A pinned item is unpinned when caching is off or its file is
                                // gone.
                                if (cachedItem.cached) {
                                    // Forget the pinned file if it has gone missing
                                    boolean cacheFileValid = cacheEnabled && owner.cacheFileExists(cachedItem.fileName);
                                    if (!cacheFileValid) {
                                        owner.cacheService.setItemDownloaded(source, false);
                                        changeDetected = true;
                                    }
                                } else if (cachedItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileValid = cacheEnabled && owner.cacheFileExists(cachedItem.fileName);
                                    if (cacheFileValid) {
                                        owner.cacheService.setItemDownloaded(source, true);
                                    } else {
                                        owner.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    changeDetected = true;
                                }

                                CacheItem.CacheState cacheState = cachedItem.status;
                                // Queued downloadable non-stream items are downloaded when
                                // preloading is allowed. A PLAYING or STREAMING mark on any row
                                // that is not the current track of the service's list becomes
                                // STOPPED.
                                if (preloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audio.isDownloadable() && audio.type.isLiveStream() == false) {
                                        owner.cacheService.downloadFile(audio.source);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingListIsCurrentPlaylist || !isCurrentTrack)) {
                                    owner.cacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    changeDetected = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the row is
                            // left as it is.
                            if (playingListIsCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playbackCacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playbackCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackCacheState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(source, playbackCacheState);
                                changeDetected = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and no playback
                    // statuses are set.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audio = owner.playlist.getItem(i);
                        if (audio != null) {
                            String source = audio.source;

                            if (owner.cacheService.hasItem(source)) {
                                CacheItem cachedItem = owner.cacheService.getItem(source);

                                if (cachedItem.cached) {
                                    boolean cacheFileValid = cacheEnabled && owner.cacheFileExists(cachedItem.fileName);
                                    if (cacheFileValid) {
                                        continue;
                                    }
                                    owner.cacheService.setItemDownloaded(source, false);
                                } else {
                                    if (cachedItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cacheFileValid = cacheEnabled && owner.cacheFileExists(cachedItem.fileName);
                                    if (cacheFileValid) {
                                        owner.cacheService.setItemDownloaded(source, true);
                                    } else {
                                        owner.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changeDetected = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changeDetected;
        }
    }

    private void restoreListScroll() {
        // getPreferences is this activity's own preference file. A missing listIndex scrolls to
        // row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is. The playlist's playback
            // state and current index are stored with it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlaybackUi() {
        // Looked up again on each call, because onStop drops it. With no seek bar nothing is
        // updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Only a service playing this very list drives the controls. Any other case resets them to
        // the stopped look and redraws the list.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {

                seekBar.setMax(audioService.getDuration());
                // The service's title is taken when the view was dropped (after onStop or
                // playTrackAt), when nothing is recorded, or when the placeholder is showing.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                String timeText;
                int v;

                v = audioService.getCurrentPosition();
                // -1 means the position is unknown and is shown as 0:00. The same holds for the
                // duration below.
                if (v != -1) {
                    seekBar.setProgress(v);
                    timeText = TimeFormatter.format(v);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                v = audioService.getDuration();
                if (v != -1) {
                    timeText = TimeFormatter.format(v);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);

                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is scheduled to refresh the position after
                    // one second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service plays this list.
                    // Calls to setProgress from code arrive with fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Playing counts only for this list, so another list playing in the service still shows
        // the play button.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Music controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True while the info dialog is up. It is saved so recreation can tell whether to fill the
     * restored dialog.
     */
    boolean showingTrackInfo;

    /**
     * Ids passed to showDialog and removeDialog, and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Refreshes the seek bar and time once a second and posts itself again while the service is
     * playing. It stops once playback stops or the seek bar has been dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (!"com.mivorio.dev856641.app980248.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                "com.mivorio.dev856641.app980248.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Worked out before the list is replaced. It is false when there is no service,
                // true when the service has no list, and otherwise true only when the service
                // holds the same playlist as the old local list.
                boolean syncService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read before the new list takes over, so the new list keeps
                // the modes the user chose.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio538970_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and playback state are carried over into the
                    // loaded list.
                    mergePlaybackState(playlist);

                    refreshPlaylistAdapter();

                    // Update shuffle and repeat state
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // The loaded list is saved again right away, together with the index and state
                    // it just took over.
                    savePlaylistToFile();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    // If the service is paused on this list, the time label starts blinking again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // Nothing was loaded, so the list is built again by expansion.
                launchPlaylistExpand();
            } else if ("com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                // Same rule as for PLAYLIST_LOADED. It must be worked out before playlist is
                // reassigned, because afterwards isSamePlaylist would compare against the new list.
                boolean syncService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio538970_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaybackState(playlist);

                    refreshPlaylistAdapter();

                    // Update shuffle and repeat state
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spin stops after every expansion result, even when no list came back.
                stopRefreshSpin();
            } else if (!"com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)
                    && "com.mivorio.dev856641.app980248.Audio538970.PlaylistManager.broadcast.ERROR".equals(actionName)) {

                // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING changes anything
                // here, by stopping the spin.
                String enumName = intent.getStringExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.STATUS");
                if (enumName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(enumName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, with this activity as both click and context menu
        // listener. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio538970));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        // With the list now in place, a cache sync can start if the cache service is already
        // bound.
        startCacheSync();

        // Are we expecting to play a particular track right now?
        if (playlist != null && audioService != null) {

            // If a specific track number is requested, play the given index of the playlist
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A service paused on this same playlist is
                // left paused.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Returning here skips clearing pendingAutoPlay, which stays false in this case
                // anyway.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    private void playTrackAt(int position) {
        // The index is set before the item is read, so the service starts at the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, so a row the adapter cannot supply plays nothing.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The service gets this list with retries and auto-resume reset, then a play intent
            // for the position.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev856641.app980248.extra.TRACK_INDEX", position);
            startService(service);

            // Cause the next call to updatePlaybackUi() to set the
            // new track title from the playing item
            trackTitleView = null;

            // When not connected yet, the bind uses the play intent and the connection callback
            // redraws. Otherwise the controls redraw at once.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's state, position, title and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // Broadcasts are ignored unless the service is playing this list.
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev856641.app980248.broadcast.STATE_CHANGED".equals(actionName)) {
                String enumName = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.STATE");
                intent.getIntExtra("com.mivorio.dev856641.app980248.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState newState =  AudioService.PlaybackState.valueOf(enumName);
                switch (newState) {
                    // Preparing shows the pause button, stops the blink, zeroes the position and
                    // takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        // A title other than the placeholder is blanked.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitleText("");
                        break;

                    case Playing:
                        // A full redraw also schedules the one-second progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Pausing shows the play button and makes the time label blink.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so each row shows its current
                // status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev856641.app980248.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (seekBar != null) {
                    // The position comes in the SEEK_POSITION extra, 0 when absent. It is only
                    // applied while the seek bar exists.
                    int position = intent.getIntExtra("com.mivorio.dev856641.app980248.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev856641.app980248.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String v = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped and a real title
                // is showing, the label is blanked instead.
                if (v == null || v.length() == 0)
                    v = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    v = "";
                setTrackTitleText(v);
            }
            else if (!"com.mivorio.dev856641.app980248.broadcast.TRACK_CHANGED".equals(actionName)
                    && "com.mivorio.dev856641.app980248.broadcast.ERROR".equals(actionName)) {
                // The service's error message replaces the title when one is given.
                String text = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }
}
