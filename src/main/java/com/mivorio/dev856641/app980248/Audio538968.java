/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of player controls, and runs
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is built straight from resource arrays, or, when those need expanding, is loaded,
 * expanded and saved by Audio538968_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field. onStart binds both services and
 * registers three receivers, and onStop undoes all of it, so service-dependent code runs only
 * between them and checks for null. The activity's playlist and the service's playlist are kept in
 * step by identity checks, and shuffle and repeat modes are stored in shared preferences, which
 * take priority over either list. Context-menu groups lead to ringtone setting behind two
 * permission steps, sharing, cache actions and a two-dialog track-info lookup.
 */
package com.mivorio.dev856641.app980248;

import android.Manifest;
import android.app.Activity;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Handles clicks on the control bar itself, and is passed to PlaylistAdapter as both the
 * item-click and the context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu with the row's track index.
 */
public class Audio538968 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means no index chosen yet; onCreate replaces it with AppInfo.getDefaultIndex, and it is
     * then passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeIndex = -1;
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private static boolean firstLaunch = true;
    private int toolbarColor;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is in progress,
     * and -1 otherwise; the same number is used as the permission request code and is kept in
     * saved state so the flow can continue after recreation.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track the pending ringtone request applies to, or -1; it is set and
     * cleared together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set when playerConnection attaches and cleared in onDestroy; between those points it can
     * still be null, so every use checks it first.
     */
    private AudioService audioService;

    private PlayerMode streamingMode = PlayerMode.STREAM;

    /**
     * These views are looked up lazily on first use; seekBar is fetched again in every
     * updatePlayerUi call and cleared in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast so that a new message replaces the text of the previous one
     * instead of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Both colors keep this starting value only until applyToolbarColors runs from onCreate;
     * accentColor tints the controls and active indicators, iconColor the inactive indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the bindService return value in onStart, set true again on connection, and cleared
     * on disconnect or in onStop, which uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheControl cacheListener;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * a bind is requested; onStop unbinds when either is true so a bind still in flight is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context-menu entries are added and acted on, and whether the share
     * action stays in the options menu; all start true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled on every blink tick so the current-time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so posted runnables run on the main thread, where dialogs and
     * views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 if none; it is used at most
     * once, by the player connection or by refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainedInstance;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh item from the last options menu, used to show the spinner as an expanded action
     * view; null when the menu has not been created or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before refreshMenuItem existed, so onCreateOptionsMenu can
     * show it later; it is also kept in saved state.
     */
    private boolean progressPending;
    /**
     * True when the playlist comes from the playlist manager, which keeps the refresh item in the
     * options menu.
     */
    private boolean needRefresh;
    /**
     * The inflated body of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be shown; it is saved so recreation reopens the info, and
     * both the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null from the time a sync pass starts until onStop cancels it, which keeps
     * startCacheSync from launching a second pass while one exists.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The track whose details dialog 3 is fetching; it is saved as a parcelable, so after
     * recreation the fetch starts again when the dialog is restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so onDestroy and cancelling the progress dialog can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream source equal to this value is not looked up again by dialog 3; the value is
     * kept in saved state under the LastBad7Html key.
     */
    volatile String lastFailedUrl;
    /**
     * Result of Playlist.isExpandable on the track resources; when true, the playlist goes through
     * the manager and is reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next player connection or refreshList starts track 0; onCreate sets it false,
     * and both consumers clear it after use.
     */
    private boolean reloadPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist; when the service already holds the same playlist, the
     * connection replaces this with the service's instance so both share one object.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, kept even if the title view is missing, so saved
     * state and the placeholder checks in updatePlayerUi and the receiver can see it.
     */
    private String statusText;

    /**
     * Runs on bind: stores the service, refreshes the controls, restarts the blink if our list is
     * paused, reconciles the two playlists and then plays any pending track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder v) {
            ServiceBinder serviceBinder = (ServiceBinder) v;
            // Whatever the binder's reference yields may be null, which is why the steps below
            // check audioService before use.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they reflect
            // whatever list the service held at connection time.
            updatePlayerUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            // A service list that is non-empty and the same playlist is adopted, so position and
            // state are shared; an empty or missing service list is replaced by ours. A non-empty
            // list for a different playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Giving the service our list also resets its retry count and turns off
                    // auto-resume, the same reset done whenever a list is handed over.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A pending auto-play track wins over reloadPending; both are cleared afterwards
                // so neither fires again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // Both indicators go through the getters, which read the saved preference before the
            // playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On bind, points the cache service at its data file, merges the activity-specific cache file
     * into it and then starts the sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder v) {
            ServiceBinder serviceBinder = (ServiceBinder) v;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // Both file calls run before startCacheSync, so the sync pass reads the file selected
            // here.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio538968_cache.dat");
            // startCacheSync also needs a playlist, so if the playlist is still loading, the pass
            // starts later from refreshList.
            startCacheSync();
        }

        // The listener is dropped along with the binding, but audioCacheService keeps its
        // reference.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible. The timer is started when
     * this list pauses and stopped by stopBlinking.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Example: with blinkVisible false the tick hides the view and sets the flag true,
                // and the next tick shows it again, so the view flips once per tick.
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the ticks stop on
     * their own after a pause or stop until updatePlayerUi posts a new one.
     */
    private Runnable progressTask = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the label then shows 0:00.
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", album "B" gives "Song (A, B)"; album alone gives "Song
     * (B)". A web link adds a space and its source. Without a title the source alone is used, and
     * the result is formatted through listening_to; with neither it is empty.
     */
    private String buildShareText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only non-empty fields go inside the brackets, in the order artist, album, year,
                // joined by ", ". Example: title "Song", artist "A" and year "1999" with no album
                // give "Song (A, 1999)"; year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            extra += album;
                            if (hasYear) {
                                extra += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                extra += year;
                            }
                        }
                    }
                    extra += ")";
                    title = extra;
                }
                // The title is non-empty in this branch, so the link is always joined with one
                // space, as in "Song (A) " followed by the source.
                if (item.isWebLink()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.source;
                }
                trackTitle = title;
            } else {
                // An item with no title but a non-empty source uses the source alone; with
                // neither, trackTitle stays empty.
                String bestSource = item.source;
                if (bestSource != null && bestSource.length() > 0) {
                    trackTitle = item.source;
                }
            }
        }
        // Empty when there is nothing to name, so the caller falls back to the app's name.
        return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
    }

    /**
     * Records the request, then checks storage write permission: when granted, it sets the sound
     * at once; when not, it asks the system, first showing a rationale dialog if the system says
     * one is due. The grant reaches onRequestPermissionsResult with the permission type as request
     * code.
     */
    private void requestRingtonePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks again only after OK; cancel, back or tapping outside clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, 1, 2 or 3, which
                                        // onRequestPermissionsResult switches on to pick the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Audio538968.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button and any other button value fall through
                                    // to clearing the pending request.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Type 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm; any other
            // value sets nothing, but the pending values are still cleared below.
            switch (permissionType) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved file; the argument is sent as the maximum-age
     * extra. Callers pass DateUtils.DAY_IN_MILLIS, or 0 while track info is
     * being restored. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.action.LOAD", null,
                this, Audio538968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", "Audio538968_playlist.json");
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The answer comes back only through PlaylistManagerReceiver, which onStart registers; a
        // broadcast sent while the activity is stopped is not received.
        startService(intent);
    }

    /**
     * Receives a fetch result, or DownloadResult.empty() when the stream lookup failed. The
     * in-flight task is cleared first. Then, on the handler's thread, progress dialog 3 is swapped
     * for info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Cleared before the post so that a save taking place before the runnable runs does not
        // record a fetch that has already finished.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(3);
                    String title = "";
                    String heading = "";
                    // The empty result is recognised by reference against DownloadResult.empty(),
                    // which is what the lookup passes on failure; it gives just the item title
                    // with no statistics.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        title = item.title;
                        String titleHeading = "";
                        // Example: title "Radio" and stream title "Now" give "Radio", two line
                        // separators, then "Now".
                        if (result.getStreamTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + result.getStreamTitle();
                        }
                        int currentListeners = result.currentListeners;
                        int uniqueListeners = result.uniqueListeners;
                        int peakListeners = result.peakListeners;
                        int maxListeners = result.maxListeners;
                        int bitRate = result.bitrate;
                        String status = "";
                        // Any non-zero serverStatus counts as online.
                        if (result.serverStatus != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // The statistics text is built in this order, each on its own line: online
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // bitrate.
                        titleHeading += status + lineSeparator;
                        String listeners = getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
                        listeners = listeners + lineSeparator;
                        listeners += getString(R.string.metadata_peak_listeners, peakListeners);
                        listeners += lineSeparator + getString(R.string.metadata_max_listeners, maxListeners);
                        heading = titleHeading + listeners;
                        heading += lineSeparator + getString(R.string.metadata_bitrate, bitRate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = heading;
                    // Artist, album and year are cleared so that values from an earlier track do
                    // not appear in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Stream info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view only when it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.source);
                }
            });
        }
    }

    /**
     * Ends the lookup in flight: the running task is dropped.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Drops the item whose info was being fetched, now that its info is shown.
     */
    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * Fresh info starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null source that differs from lastFailedUrl; null counts as not new.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * SHUFFLE only re-tints with the accent and leaves the current drawable; SEQUENTIAL and any
     * other mode restore the shuffle drawable tinted with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, shuffling each when
     * switching on, then updates the indicator, stores the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list may be a different object from ours, so it gets the mode too, and a
        // second shuffle is skipped when its order already equals ours.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        needsShuffle = false;
                    }
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Modes are committed synchronously to the file from getAudioPreferences, and getShuffleMode
        // reads them back before any other source.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so the mode changes silently; the indicator button passes a
        // message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the drawable and tint for each repeat mode: ONE_TRACK uses the repeat-one drawable, the
     * active modes use the accent, and OFF and any other mode use iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then our playlist, then the indicator; the mode is
     * committed under REPEAT_MODE so getRepeatMode returns it before any other source.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The same listener serves both buttons, so callers switch on the button value; back or
     * tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service holds our
     * playlist: if another list is playing, the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isCurrentPlaylistPlaying is true whenever the service holds our list, so here it acts as
        // a list filter on the caller's flag.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the pending request and, after OK, opens the system write-settings screen for this
     * package; the result comes back to onActivityResult as request 50, which continues with
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The screen is opened for a result so that returning from
                                        // it resumes the flow in onActivityResult.
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.mivorio.dev856641.app980248"));
                                        startActivityForResult(intent, 50);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service. If the service holds a different version of the same
     * playlist, the current track carries over; if it holds another playlist altogether, nothing
     * is changed. The service's playback state is copied onto the new list first.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepareComparison();
                // When the service list already matches ours, index and state carry over without
                // the search below.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that is a different playlist is left in place, and the method
                    // returns without handing over newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: service index 3 whose item is the service's current item keeps 3.
                    // Otherwise the current item is searched in newPlaylist, first as an item and
                    // then by its source.
                    int index = servicePlaylist.getCurrentIndex();
                    boolean useServiceIndex = (index != -1 && AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()));
                    if (!useServiceIndex) {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfSource(item.source);
                            }
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new list show the same play, pause or stop state as
                // the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every path reaching here ends with the service holding newPlaylist and a zero retry
            // count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass an unset string.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and kept; if the layout has no such view, the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Derives the accent and icon colors and applies them: play, pause, prev, next and the time
     * and title texts take the accent, and both mode indicators take the icon color.
     */
    private void applyToolbarColors(int accent) {
        // A value of -1 means no accent was given; the toolbar theme's text color is used instead,
        // or accentColor keeps its old value if the theme attribute is missing.
        if (accent == -1) {
            //accent color wasn't given, get it from the theme
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(Audio538968.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                boolean isLightTheme = ThemeUtils.isLightTheme(Audio538968.this, toolbarThemeResId);
                int textColor = ThemeUtils.getTextColor(isLightTheme);
                accentColor = textColor;
            }
        } else {
            accentColor = accent;
        }
        // iconColor starts equal to the accent and is replaced only when the toolbar theme
        // resource exists.
        iconColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(Audio538968.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            boolean isLightTheme = ThemeUtils.isLightTheme(Audio538968.this, toolbarThemeResId);
            iconColor = ThemeUtils.getIconColor(isLightTheme, accentColor);
        }
        // Each view is looked up fresh, and a missing view is skipped.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(accentColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(accentColor);
        }
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the plain icon color here, whatever the current mode;
        // updateShuffleIndicator and updateRepeatIndicator apply the mode tint when called later.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order external storage, the playlist, a valid item, not a live stream, and
     * telephony for ringtones; the first failure shows a long toast. Otherwise SetRingtoneService
     * is started with the item, the audio folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream has no fixed file to install, so it is refused with a message
                    // naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio538968.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio538968.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The outcome is broadcast back and arrives at SetRingtoneReceiver while the
                    // activity is started.
                    Intent intent = new Intent(Audio538968.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev856641.app980248.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev856641.app980248.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev856641.app980248.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio538968.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio538968.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio538968.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves our playlist to the index and, if the adapter has an item there, gives the list to the
     * service and sends its play action with the index; it then binds if not yet bound, or else
     * refreshes the controls. With no service only the index moves.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The index is set even when nothing plays, so the list still shows the selection.
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assigned in onCreate, so this lookup assumes onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // The service gets our list, a zero retry count and auto-resume off before the
                // play request, so playback starts on this list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                // The action and class come from the bound service, so the request goes to the
                // same service that is bound.
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev856641.app980248.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);

                // look the title view up again on the next update
                trackTitleView = null;

                // Binding with the same start intent lets playerConnection refresh the controls
                // once the service attaches.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings for messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int rid = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;
            // Any other type throws; callers pass only the three ringtone types.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(rid);
    }

    /**
     * Stores the text first, then shows it if the title view exists; playTrack and onStop clear
     * the cached view so the next call looks it up again.
     */
    private void setTrackTitle(String track) {
        statusText = track;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(track);
        }
    }

    /**
     * Publishes a fresh playlist descriptor built with the saved modes, then asks the manager to
     * expand the track resources into Audio538968_playlist.json and save it; the spinner runs
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio538968_PlaylistManager.class);

        // The builder gets only identity, prefix and modes; the tracks come from the resource
        // arrays passed as extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.preferencesPrefix = "Audio538968/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.key = getClass().getName();
        Audio538968_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are matched by index, one entry per track in files, titles, descriptions
        // and types.
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538968_track_files);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538968_track_titles);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538968_track_descriptions);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538968_track_types);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", "Audio538968_playlist.json");
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu is not ready yet, the spinner request is held in progressPending.
        showRefreshSpinner();
    }

    /**
     * Puts the playlist into the list, restores the saved scroll position and starts a cache sync.
     * A pending auto-play or reload then plays only if the service is stopped, or is paused on a
     * different list: example, service playing this list with autoPlayTrack 2 plays nothing, but
     * autoPlayTrack is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context-menu
        // listener, and later calls swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            // this activity handles item clicks and context menus for the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio538968));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring the position after the data is set lets scrollToPosition find the row.
        restoreListPosition();
        startCacheSync();
        // Without a bound service, autoPlayTrack and reloadPending stay set for playerConnection
        // to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listMismatch = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Paused on the same list does not restart, so an existing pause is kept.
                if (audioService.isStopped() || (audioService.isPaused() && listMismatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no reload pending the method returns here, and reloadPending is already
                // false.
                if (!reloadPending) {
                    return;
                }
                boolean listMismatch = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && listMismatch)) {
                    playTrack(0);
                }
            }
            reloadPending = false;
        }
    }

    /**
     * Starts the cache sync pass once the cache service is connected and the playlist is known,
     * unless one has run since the last start.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * One private preferences file holds PLAYLIST_MODE and REPEAT_MODE for this activity's player.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev856641.app980248.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are used only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // getSavedRepeatMode returns OFF when the key is missing, so a fresh install reads OFF
        // here.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default and converts it with valueOf, which throws for a
     * stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // The stored string is an enum name written by setRepeatMode through name().
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }

        return null;
    }

    /**
     * Same as getSavedRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences, separate from getAudioPreferences; a missing key
     * scrolls to row 0.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playback state and the current track index in the
     * activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The state is stored by its enum name next to the current index, which is
                        // -1 when nothing is selected.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538968_activity_title);
    }

    /**
     * Before Android M the settings check does not exist, so writing is allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as
     * having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise sets progressPending so
     * onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshSpinner() {
        boolean spinWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            spinWhenReady = false;
        }
        progressPending = spinWhenReady;
    }

    /**
     * Also clears progressPending, so a later menu rebuild does not bring the spinner back.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Brings the controls in line with the service: with our list on the service, it enables
     * seeking and shows position, length, title and the right button; otherwise it resets
     * everything to 0:00, shows the no-track title and stops the blink.
     */
    private void updatePlayerUi() {
        // Fetched every time, because onStop clears seekBar and the view may change between calls.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Another list playing counts as nothing playing here, so seeking is disabled.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Before a track is loaded only the progress is reset; the length and time labels
                // keep their earlier text.
                if (audioService.isTrackLoaded()) {
                    int maxSeekValue = audioService.getDuration();
                    seekBar.setMax(maxSeekValue);

                    // A title already on screen, such as an error message from the ERROR
                    // broadcast, is kept; the service text replaces only a missing view, a null
                    // text or the no-track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position -1 means none is available, and gives progress 0 and 0:00.
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress ticks; they stop when the service is no
                    // longer playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; only changes made by the user's touch
                // seek, and only while our list is on the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The label follows the thumb even if the seek is not sent.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The service's playing flag decides which button shows; updatePlayPauseButtons
                // applies the list filter again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Resetting here also covers a service playing another list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // stop blinking so the current time stays visible
                stopBlinking();
                // Redrawing lets rows drop any now-playing marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Delegates to the shared static ThemeHelper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The list is published through setCurrentPlaylist before the SAVE request goes out with the
     * shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.action.SAVE", null,
                this, Audio538968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", "Audio538968_playlist.json");
        // Our current playlist is what gets saved, including any modes and index set on it.
        Audio538968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the timer and forces the time visible; nothing happens while currentTimeView is still
     * unknown.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            // The view must be known, otherwise a blink stopped halfway could leave it hidden.
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative indexes, which come from rows without a position, are ignored.
     */
    @Override
    public void onItemClick(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    /**
     * Builds the long-press menu for one row: each entry's item id is the track index and its
     * group id is the action, which onContextItemSelected switches on. Invalid indexes or a
     * missing playlist give an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    // The info entry is added only for a real item; a null item gets the generic
                    // title and no info entry.
                    menu.add(CONTEXT_MENU_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, which matches the check in
                // setRingtoneFromTrack.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_MENU_ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CONTEXT_MENU_SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission; every
     * result still goes to the superclass afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // With write access now granted, the flow continues to the storage-permission
                    // step using the stored type and index.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // If write access is still missing, the pending ringtone request is dropped.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons: play, pause and stop go to the service; prev and next go to
     * the service only while it holds our list and otherwise move our list locally; the indicators
     * cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {

                // Unlike playTrack, play here does not turn off auto-resume or bind; it plays our
                // current index, or 0 with no playlist.
                audioService.setPlaylist(playlist);

                audioService.retryCount = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // getCurrentIndex may be -1 when nothing is selected, and that value is sent as
                // is.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                startIntent.putExtra("com.mivorio.dev856641.app980248.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYER_TYPE", 0);
                startService(startIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {

            // send intent if playing
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // When the service is on another list, only our selection moves and the rows are
                // redrawn, and nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio538968.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            // send intent if playing
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio538968.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            // Any mode other than SEQUENTIAL turns shuffle off, so the button toggles between the
            // two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;

                String newToastMsg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(newShuffleMode, newToastMsg);
            } else {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                String newToastMsg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newShuffleMode, newToastMsg);
            }
        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = getRepeatMode();

            String newToastMsg = null;

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast for each step.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    newToastMsg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, newToastMsg);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    newToastMsg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, newToastMsg);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;

                    newToastMsg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, newToastMsg);
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index given by onCreateItemContextMenu.
        final int id = item.getItemId();
        // An id of -1 is passed straight to the superclass.
        if (id != -1) {
            int groupId = item.getGroupId();

            // The permission types passed here, 1, 2 and 3, equal the ringtone, notification and
            // alarm group ids.
            switch (groupId) {
                case CONTEXT_MENU_RINGTONE_GROUP_ID:
                    // Write-settings access comes first; requestRingtonePermission then checks
                    // storage permission before the sound is set.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_GROUP_ID:
                    if (shareMenuEnabled) {
                        // Share text comes from buildShareText and falls back to the app name; a
                        // missing playlist or item shows a toast and shares nothing.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String trackTitle = buildShareText(audioItem);
                                String appName = "";
                                // An empty share text means the item had neither title nor source.
                                if (trackTitle.length() == 0) {
                                    appName = AppInfo.getAppName(this, themeIndex);
                                    trackTitle = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(Audio538968.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio538968.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Both play groups start the track through playTrack.
                case CONTEXT_MENU_PLAY_GROUP_ID:
                case CONTEXT_MENU_START_AUTO_PLAY_GROUP_ID:
                    playTrack(id);
                    break;
                // For a downloadable, non-live item, builds a play request for AudioService with
                // index, playlist id, manager prefix, title and a pending reload of the saved
                // playlist, then has the cache download the track and fire that request.
                case CONTEXT_MENU_PLAY_SERVICE_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Each PendingIntent gets its own request code from
                            // NotificationIds.nextId, so a new one does not match and reuse an
                            // earlier one.
                            final int requestCode = NotificationIds.nextId();
                            final Playlist currentPlaylist = playlist;
                            final String audioName = audioItem.title;
                            final Intent intent = new Intent("com.mivorio.dev856641.app980248.audio.action.PLAY", null,
                                    this, AudioService.class);

                            intent.putExtra("com.mivorio.dev856641.app980248.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio538968_PlaylistManager.getPrefixString());
                            if (audioName != null && !audioName.isEmpty()) {
                                intent.putExtra("com.mivorio.dev856641.app980248.extra.TITLE", audioName);
                            }

                            // The nested load intent lets the play request bring the saved
                            // playlist back if it is needed.
                            Intent loadIntent = Audio538968_PlaylistManager.createLoadIntent(
                                    this, "Audio538968_playlist.json");
                            intent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.nextId(),
                                            loadIntent, 0));

                            // With flags 0, the system may return an existing PendingIntent if one
                            // with the same request code and an equal intent exists.
                            final PendingIntent pending = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (pending != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD request with autoplay and the pending play request is
                                // started.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.source, false, true, pending);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev856641.app980248.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", audioItem.source);
                                    downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(Audio538968.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without autoplay, through the bound cache service when present, or
                // else by starting the cache service with a DOWNLOAD request.
                case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev856641.app980248.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", audioItem.source);
                                intent.putExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY", false);
                            } else {
                                // The break skips the startService below, since the bound service
                                // already has the request.
                                audioCacheService.downloadFile(audioItem.source);
                                break;
                            }
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.source);
                        }
                    }
                    break;
                // Pause and stop act only when the row is the current track of our list on the
                // service; other rows do nothing.
                case CONTEXT_MENU_PAUSE_SERVICE_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_SERVICE_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Resets saved progress: the current track of our list on the service is also
                // rewound to 0, while other tracks have only their stored progress cleared, which
                // needs the cache service. The rows are redrawn if anything was reset.
                case CONTEXT_MENU_RESET_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            progressReset = true;
                        }
                        if (progressReset) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getTrackKey(id), 0);
                            }
                            progressReset = true;
                        } else {
                            // Without the cache service a track that is not current cannot be
                            // reset, so progressReset stays false and nothing is redrawn.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getTrackKey(id), 0);
                                progressReset = true;
                            }
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound cache service when present, otherwise
                // with a DELETE request.
                case CONTEXT_MENU_DELETE_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev856641.app980248.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", audioItem.source);
                            } else {
                                audioCacheService.deleteItem(audioItem.source);
                                break;
                            }
                            startService(intent);
                        }
                    }
                    break;
                // Sets the item and shows dialog 3; onPrepareDialog then starts the lookup for it.
                case CONTEXT_MENU_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Unknown groups go to the superclass; each handled group returns true below.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved fields, reads any auto-play request and then
     * gets a playlist: through the manager when the track resources are expandable, otherwise
     * built straight from resources. If the manager is already loading, it waits for the
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio538968_activity_title);

        // The control bar is inflated from a stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button that exists gets this activity as click listener, so onClick handles them by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // A fetch that was in progress or a dialog that was showing marks track info as being
        // restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A ringtone flow waiting on the settings or permission screen goes on after recreation.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            // A saved fetch item means dialog 3 was up, so the fetch restarts when the dialog is
            // restored.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags restore the spinner and refresh item, and whether the list comes through
            // the manager.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The AutoPlayTrack extra is -1 when absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh onCreate never reloads track 0 on its own.
        reloadPending = false;

        // Only when the manager is idle does this start a load or build; otherwise its pending
        // broadcast brings the playlist.
        if (!Audio538968_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538968_track_types,
                    R.array.Audio538968_track_files);
            // Expandable lists get the refresh item and are loaded from the saved file; a load
            // that fails leads to expansion through PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built here with the same prefix, modes and key that
                // expandPlaylist uses, and are shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.preferencesPrefix = "Audio538968/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio538968_track_files,
                        R.array.Audio538968_track_titles,
                        R.array.Audio538968_track_descriptions,
                        R.array.Audio538968_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.key = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A restored instance already has these flags from saved state, so they are computed
            // only on a fresh start.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio538968_track_types,
                        R.array.Audio538968_track_files);
            }
            // If the manager is expanding, the spinner is shown until its broadcast arrives.
            if (Audio538968_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colors come from the theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info lookup, drops the service reference and stops the blink before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        // Cancelling with interrupt stops a running lookup from reporting to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The blink would otherwise keep ticking on the main thread and hold this activity.
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * The list position and playback state are saved on every pause, so they survive even if the
     * process ends later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // A pause ends any retained-instance marker set for a configuration change.
        retainedInstance = false;
    }

    /**
     * The request code is the permission type from requestRingtonePermission; a grant sets the
     * sound for the pending track, and the pending values are cleared in every case, including a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clearing here also covers codes handled by the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For manager-backed lists only: a list already expanded is expanded again, and a saved list
     * is reloaded with a one-day maximum age; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // The status comes from the manager's stored state, not from this activity.
            PlaylistStatus playlistStatus = Audio538968_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Paints the control bar with the swatch background when given, and reapplies the text and
     * icon colors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {

        // A background of -1 means none was given, and the current one is kept.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(bgColor);
            }
        }

        // An accent of -1 makes applyToolbarColors use the theme colors again.
        applyToolbarColors(accentColor);
    }

    /**
     * Pins the share action when enabled, keeps the refresh item only for manager-backed lists,
     * and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The inner null check repeats the outer one, so the icon is always set when the item
        // exists.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so showRefreshSpinner can expand it; without refresh it is set
        // to null so later calls only set flags.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass call receives the inflater and menu for further setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles share, mode choices, stop and refresh; anything left unhandled, including the
     * shuffle choices, also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";
                // A loaded track on the service drives the text, even when it belongs to another
                // list; the placeholder title is not shared, but a web-link source still is.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.source;
                    }
                } else if (playlist != null) {
                    // Without a loaded track, our selected item is described by buildShareText.
                    if (playlist.getCurrentIndex() != -1) {
                        msg = buildShareText(playlist.getCurrentItem());
                    }
                }
                // If nothing produced text, the share names the app.
                if (msg.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeIndex);
                    msg = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle choices do not set handled, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The position is saved first so the refreshed list can restore it in refreshList.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes, read through the
     * getters so saved preferences win.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = R.id.shuffle_mode_on;
                // SEQUENTIAL maps to the off item and SHUFFLE to the on item; any other mode
                // leaves the on item checked.
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        shuffleId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem subItem = subMenu.findItem(shuffleId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track details in a custom view; dialog 3 is an indeterminate progress dialog
     * that lasts while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog.Builder builder;
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing by OK or by cancel clears showingTrackInfo so the dialog is
                            // not reopened after recreation.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                // The progress dialog is cancelable; cancelling it stops the lookup and removes
                // the dialog.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Without a running task, cancel leaves trackInfoItem and the dialog state
                        // as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * lookup that ends in dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:

                // The fields come from the track-info helpers or from saved state. Each section, with its
                // heading and divider, is shown only when its text is non-empty. The title falls
                // back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; scrolling earlier
                                // would be clamped to a view with no height yet.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            // Preparing dialog 3 starts the lookup, so every showDialog(3) begins a new fetch.
            // Each path ends in a track-info helper or a posted removeDialog(3).
            case 3:
                if (trackInfoItem != null) {
                    // A final copy is captured for the listeners, which run later.
                    final AudioItem trackInfoAudioItem = trackInfoItem;
                    // Live streams are queried over the network with DownloadTask; other tracks
                    // get metadata from an asset file or from their source.
                    if (trackInfoAudioItem.type.isLiveStream()) {
                        // A live stream whose source equals lastFailedUrl skips the network. Its
                        // info is shown without stream statistics.
                        if (isNewFailedUrl(trackInfoAudioItem.source)) {
                            trackInfoItem = trackInfoAudioItem;
                            // The listener receives the item so the result can be shown for the
                            // right track.
                            DownloadTask.DownloadListener listener = new TrackInfoDownloadListener(this, trackInfoAudioItem);
                            final DownloadTask downloadTask = new DownloadTask(listener);
                            trackInfoTask = downloadTask;
                            downloadTask.execute(trackInfoAudioItem.source);
                        } else if (handler != null) {
                            // The empty-info runnable is posted, so the dialog swap happens after
                            // this prepare step has finished.
                            handler.post(new EmptyTrackInfoRunnable(this, trackInfoAudioItem));
                        }
                    } else {
                        trackInfoItem = trackInfoAudioItem;
                        TrackInfoListener listener = new TrackInfoLoadedListener(this, trackInfoAudioItem);
                        // Asset tracks are read through the asset manager, so their path must be
                        // relative to the assets folder.
                        if (trackInfoAudioItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = trackInfoAudioItem.source;
                                // The playlist may still be loading when the dialog is restored.
                                // Example: folder "audio" and source "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves the source unchanged.
                                String audioFolder = playlist != null ? playlist.audioFolder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                // openFd throws IOException for a missing asset or one that is
                                // stored compressed, which goes to the catch below.
                                assetInfoTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                // On failure the task and item are cleared, so neither is saved,
                                // and an error runnable is posted to close the progress dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Other tracks are read from their source by MetadataFetchTask.
                            final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(trackInfoAudioItem.source);
                        }
                    }
                } else {
                    // With no item, for example after a restore without saved state, the progress
                    // dialog is removed and a toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                showToast(msg);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The flag is set before the superclass returns its retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the lookup item, the failed URL, the pending ringtone request,
     * the track-info fields with their scroll offset, the menu flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is in flight, so restoring it restarts the
        // lookup.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services if not already bound, registers the three local
     * receivers once each, and refreshes the controls.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The player mode preference is read again on each start.
        streamingMode = PodcastPreferences.getPlayerMode(this);

        // serviceBinding keeps a second start from binding again while the first bind has not yet
        // connected.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent startIntent = new Intent("com.mivorio.dev856641.app980248.audio.action.START", null,
                        this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev856641.app980248.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Filters for broadcasts from the audio service, the ringtone service and the playlist manager
        IntentFilter intentFilter;
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev856641.app980248.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so the controls start in their reset state until
        // playerConnection refreshes them.
        updatePlayerUi();
    }

    /**
     * Saves a manager-backed list, cancels the sync pass, unbinds both services, unregisters all
     * receivers, and drops cached views and the spinner.
     */
    @Override
    public void onStop() {

        super.onStop();

        // A save is skipped while the manager is already saving.
        if (playlistExpandable && !Audio538968_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Clearing the field lets the next cache connection or refreshList start a new pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only serviceBinding is set also releases a bind that has not connected
        // yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so updatePlayerUi and setTrackTitle look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keys in the activity's own preferences, written by saveListPosition and partly read by
     * restoreListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Context-menu group ids; the ringtone, notification and alarm values 1 to 3 equal the
     * permission types used in the ringtone flow.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    /**
     * onCreateItemContextMenu adds only the info, ringtone, notification, alarm and share groups;
     * onContextItemSelected also handles these cache and playback groups.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_DELETE_GROUP_ID = 19;
    private static final int CONTEXT_MENU_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
    private static final int CONTEXT_MENU_PLAY_SERVICE_GROUP_ID = 11;
    private static final int CONTEXT_MENU_PAUSE_SERVICE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_SERVICE_GROUP_ID = 17;
    private static final int CONTEXT_MENU_RESET_GROUP_ID = 18;

    private static final int CONTEXT_MENU_START_AUTO_PLAY_GROUP_ID = 15;

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev856641.app980248.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev856641.app980248.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts; all of them are ignored while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The list check runs before the action is read, so another list's errors and titles
            // never reach this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The state arrives as an enum name and is converted with valueOf.
            if ("com.mivorio.dev856641.app980248.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.STATE");
                intent.getIntExtra("com.mivorio.dev856641.app980248.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the pause button and zero progress, and stops any blink
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes everything through updatePlayerUi, which also restarts the
                    // progress ticks.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the current time blink until play, stop or a reset ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Stopped zeroes progress and time and blanks the title when it holds real
                    // text; seekBar is looked up again in case onStop cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The empty branch leaves a null title or the no-track placeholder alone;
                        // only real text is blanked.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows so their state marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev856641.app980248.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null, and the next updatePlayerUi
                // catches up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev856641.app980248.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev856641.app980248.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes the no-track placeholder; a title arriving while stopped
                // blanks a title that holds real text.
                String trackTitle = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playState = audioService.getPlaybackState();
                        // This mirrors the Stopped case so a late title broadcast does not show a
                        // title after stop.
                        if (playState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev856641.app980248.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev856641.app980248.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, and updatePlayerUi keeps it because it is
                // not the placeholder.
                String message = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs playlists produced by the manager: a loaded or expanded list becomes the playlist
     * field with the saved modes, is synced to the service and shown; a failed load starts an
     * expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service should get the new list is decided before the field is replaced:
            // it should when it has no list, or when its list is the same playlist as our old one.
            if ("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needPlaylistUpdate = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (servicePlaylist.isSamePlaylist(playlist)) {
                            needPlaylistUpdate = true;
                        }
                    } else {
                        needPlaylistUpdate = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through a static field rather than the broadcast
                // extras.
                Playlist newPlaylist = Audio538968_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and state onto the
                    // new list before it is shown.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved right away, which records the modes just applied.
                    savePlaylist();
                    if (needPlaylistUpdate) { // only set playlist on service if not the same type
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file leads to a fresh expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that the list is not saved here, and the spinner
                // is hidden once the list is set.
                boolean needPlaylistUpdate = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (servicePlaylist.isSamePlaylist(playlist)) {
                            needPlaylistUpdate = true;
                        }
                    } else {
                        needPlaylistUpdate = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio538968_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needPlaylistUpdate) { // only set playlist on service if not the same type
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev856641.app980248.Audio538968.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; only ERROR_EXPANDING has a handler, and other errors
                // change nothing.
                String status = intent.getStringExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring the cache records of every track into line with the files
     * on disk and with what the service is playing, and returns whether any record changed; a
     * change makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background pass reads the activity's fields
         * through it.
         */
        Audio538968 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Turns true on the first change to a record and stays true.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When the cache is not available, no file is checked and every cached record is
                // treated as missing.
                boolean autoCache = NetworkPolicy.isCacheAvailable();
                boolean isOnline = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    // The selected item is the service's current item only when the service holds
                    // our playlist; otherwise the empty item matches no track.
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean isSelected;

                    AudioItem audioItem = null;
                    if (isPlaylistActive) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // The loop checks for cancellation before each track, so onStop ends the pass
                    // at the next track.
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.source;
                            isSelected = item.isSameTrack(audioItem);
                            // Only tracks that already have a cache record are reconciled; the
                            // playback status below is set even for tracks without one.
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem dbItem = activity.audioCacheService.getItem(path);
                                // A record marked cached whose file is gone is marked not
                                // downloaded.
                                if (dbItem.cached) {
                                    boolean isCached = false;
                                    if (autoCache) {
                                        if (activity.audioCacheService != null) {
                                            if (dbItem.fileName != null && dbItem.fileName.length() > 0) {
                                                final String cachedPath = activity.audioCacheService.getItemPath(dbItem.fileName);
                                                final File file = new File(cachedPath);
                                                isCached = file.exists();
                                            }
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record not marked cached becomes cached if its
                                    // file exists, and is reset to NONE otherwise; both count as a
                                    // change.
                                    if (dbItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (autoCache) {
                                            if (activity.audioCacheService != null) {
                                                if (dbItem.fileName != null && dbItem.fileName.length() > 0) {
                                                    final String cachedPath = activity.audioCacheService.getItemPath(dbItem.fileName);
                                                    final File file = new File(cachedPath);
                                                    isCached = file.exists();
                                                }
                                            }
                                        }
                                        if (isCached) {
                                            activity.audioCacheService.setItemDownloaded(path, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = dbItem.status;
                                // Queued downloads start again while the network allows it, for
                                // downloadable tracks that are not live streams.
                                if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.source);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer selected on our list is changed to STOPPED.
                                    if (!isPlaylistActive || !isSelected) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The selected track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (isPlaylistActive && isSelected) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are left as they
                    // are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.source;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem dbItem = activity.audioCacheService.getItem(path);
                                if (dbItem.cached) {
                                    boolean isCached = false;
                                    if (autoCache) {
                                        if (activity.audioCacheService != null) {
                                            if (dbItem.fileName != null && dbItem.fileName.length() > 0) {
                                                final String cachedPath = activity.audioCacheService.getItemPath(dbItem.fileName);
                                                final File file = new File(cachedPath);
                                                isCached = file.exists();
                                            }
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    if (dbItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (autoCache) {
                                            if (activity.audioCacheService != null) {
                                                if (dbItem.fileName != null && dbItem.fileName.length() > 0) {
                                                    final String cachedPath = activity.audioCacheService.getItemPath(dbItem.fileName);
                                                    final File file = new File(cachedPath);
                                                    isCached = file.exists();
                                                }
                                            }
                                        }
                                        if (isCached) {
                                            activity.audioCacheService.setItemDownloaded(path, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is returned as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only for a pass that finished without cancellation and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // recyclerView is checked because the pass may finish after the activity's views have
            // gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
