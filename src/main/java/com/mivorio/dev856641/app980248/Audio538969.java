/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, sends play, pause, skip
 * and seek commands to a bound AudioService, and mirrors the service's state back through local
 * broadcasts received by AudioServiceReceiver. The playlist is either built straight from the
 * Audio538969 resource arrays or, when those need expanding, loaded, expanded and saved by
 * Audio538969_PlaylistManager, which passes the result through its static setLoadedPlaylist and
 * getLoadedPlaylist and announces it to PlaylistManagerReceiver. The playlist field and the
 * service's own playlist are reconciled with isSamePlaylist at every hand-over, and a bound
 * AudioCacheService is kept in step by CacheSyncTask. onStart binds both services and registers
 * the receivers, and onStop saves, cancels, unbinds and unregisters in that order, while the
 * ringtone and track-info flows keep their pending state in fields that the saved bundle carries
 * across recreation.
 */
package com.mivorio.dev856641.app980248;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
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
 * An audio screen like Audio538968, on its own playlist (the Audio538969 arrays, kept by
 * Audio538969_PlaylistManager when it holds a feed). Track info goes through its helpers Audio538969DownloadListener, Audio538969TrackInfoListener, Audio538969ShowInfoTask
 * and Audio538969ErrorTask.
 */
public class Audio538969 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 until onCreate fills it from AppInfo.getDefaultIndex; it is then passed to
     * AppInfo.getAppName when a share message falls back to the app's name.
     */
    int themeIndex = -1;
    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Which ringtone flow is waiting: 1 is ringtone, 2 is notification sound, 3 is alarm, and -1
     * means none. The same value doubles as the request code passed to requestPermissions, so
     * onRequestPermissionsResult switches on it directly.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting for a ringtone flow, or -1 when none; it is set together
     * with pendingPermissionType and cleared together with it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, so almost every method checks it before use.
     */
    private AudioService audioService;

    /**
     * Looked up again on every updatePlayerUi call and cleared in onStop, so it always refers to
     * the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop set it to null so the next title
     * update finds the view again, and updatePlayerUi takes a null here as a sign the title needs
     * refreshing.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play and pause buttons, title, times, skip buttons and the active shuffle or
     * repeat indicator; applyToolbarColors overwrites it once the toolbar theme or swatch is
     * known.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for an inactive shuffle or repeat indicator; applyToolbarColors derives it from
     * accentColor and the toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the return value of bindService in onStart, so it can be true before
     * cacheConnection has delivered audioCacheService; code that needs the service checks
     * audioCacheService itself.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called for the player until onStop. Together with
     * serviceBound it keeps onStart from binding twice and lets onStop unbind even when the
     * connection never arrived.
     */
    private boolean serviceBinding = false;
    /**
     * These menu switches start true and nothing in this class assigns them, so every context menu
     * entry and the share action are offered, subject to the telephony check for ringtones.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled on each blink tick; the next tick shows the time when it is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * either by onServiceConnected or by refreshList, and reset to -1 after that.
     */
    private int autoPlayTrack = -1;

    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the refresh action only when needRefresh was true at menu creation; otherwise null and
     * the item is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * expand the refresh item once it is created; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action is kept in the options menu; set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is up; OK or cancel in that dialog clears it. It is saved
     * so a recreated activity can refill the dialog from the stored fields below.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description view, saved while the dialog shows and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields below are what dialog 2 displays; each is saved in
     * onSaveInstanceState, and a null or empty value hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * At most one sync runs at a time because startCacheSync only creates a task when this is
     * null. It is not reset when the task finishes, so a new sync is started only after onStop has
     * cancelled and cleared it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The track whose info is being fetched; non-null from the context menu choice until
     * showTrackInfo or a cancel clears it, and saved so the fetch can be restarted after
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so writes from another thread are seen here; restored from the saved bundle and
     * compared by isNewFailedUrl to decide whether a live stream's info is downloaded again.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the resource arrays need expanding through the playlist manager; it decides between
     * loading and direct building in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's playlist; it is replaced when the manager delivers a loaded or expanded list,
     * or by the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Last text written by setTrackTitle, kept even if the view was missing; other code compares
     * it with the no_track string to tell whether a real title is showing.
     */
    private String statusText;

    /**
     * On connection the steps run in order: take the service from the binder, mark bound, refresh
     * the player UI, resume blinking for a paused session, reconcile playlists, then start any
     * pending auto-play. Auto-play has to wait for this point because playTrack does nothing while
     * audioService is null.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder v) {
            ServiceBinder serviceBinder = (ServiceBinder) v;
            // The binder holds the service behind serviceRef; get() can yield null, which is why
            // the blocks below check audioService again.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // A paused session on this playlist shows the elapsed time blinking, the same as
                // the Paused broadcast does.
                if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it; only an empty or missing one is
                // given this screen's list. When the service holds a different playlist, neither
                // side changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means this screen and the service work
                        // on one object, so the index and order the service changes show in the
                        // list as well.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Runs after the playlists are reconciled so playTrack hands the service the right
                // list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            // The indicators follow the saved preferences first, so they match what getShuffleMode
            // and getRepeatMode report.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, then merges this screen's own cache file through
     * mergeAndDelete, and only after both starts a sync. startCacheSync needs audioCacheService,
     * so a sync requested earlier by refreshList did nothing and this call covers it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder v) {
            ServiceBinder serviceBinder = (ServiceBinder) v;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio538969_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        }
    };

    /**
     * BlinkTimer runs this runnable repeatedly once started; each run flips the elapsed-time view
     * between hidden and shown. Starting from blinkVisible false, the first tick hides the time
     * and the second shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then reschedules itself every 1000 ms only while
     * the service is playing, so the loop ends by itself on pause or stop. updatePlayerUi starts
     * it.
     */
    private Runnable progressTask = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    // A position of -1 is handed to the seek bar as it is while the label shows
                    // 0:00.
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
     * Builds the share sentence for one track, or returns an empty string when the item is null or
     * has neither title nor source. Artist, album and year that are present go in parentheses
     * after the title, joined by commas, and a web link's source is appended after a space.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)" before it is
     * wrapped in the listening_to string.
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
                // The parentheses are added only when at least one of the three extras is
                // non-empty, so a bare title stays as it is.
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
                // For a web link the source follows the title, so the shared text carries the
                // address to open.
                if (item.isWebLink()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.source;
                }
                trackTitle = title;
            } else {
                // Without a title the source alone names the track, and a web link is not appended
                // a second time.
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
     * Records the pending flow first so the asynchronous callbacks can read it, then asks for
     * storage write permission. If a rationale is due, a confirm dialog comes first and OK
     * triggers the request; otherwise the request goes out directly. The request result arrives in
     * onRequestPermissionsResult under the permission type as request code. When the permission is
     * already granted, the ringtone is set at once and the pending state is cleared.
     */
    private void requestRingtonePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter, because this
                                        // click can come after other flows have run; the field is
                                        // what onRequestPermissionsResult pairs with
                                        // pendingTrackIndex.
                                        ActivityCompat.requestPermissions(
                                                Audio538969.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button abandon the flow, leaving
                                    // nothing pending for a later result.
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
            // Maps the permission type onto the RingtoneManager type: 1 to ringtone, 2 to
            // notification, 3 to alarm. Other values fall through, and the pending state is still
            // cleared.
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
     * Asks Audio538969_PlaylistManager to load the saved playlist file, passing the age limit in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.action.LOAD", null,
                this, Audio538969_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", "Audio538969_playlist.json");
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from a stream result and swaps the progress dialog for the info
     * dialog. Clearing trackInfoTask and trackInfoItem first marks the fetch as finished, so
     * neither onDestroy nor a later save sees it as running. The dialog work is posted to the
     * main-thread handler because this is called from the fetch's listener.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String title = "";
                    String heading = "";
                    // Both a null result and the DownloadResult.empty() object fall to the else
                    // branch, which shows the title alone with no stream section.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        title = item.title;
                        String titleHeading = "";
                        // A non-empty stream title is appended after a blank line, so the dialog's
                        // title section shows the track title and then what the stream is playing
                        // now.
                        if (result.getStreamTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + result.getStreamTitle();
                        }
                        int currentListeners = result.currentListeners;
                        int uniqueListeners = result.uniqueListeners;
                        int peakListeners = result.peakListeners;
                        int maxListeners = result.maxListeners;
                        int bitRate = result.bitrate;
                        String status = "";
                        if (result.serverStatus != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        titleHeading += status + lineSeparator;
                        String listeners = getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
                        listeners = listeners + lineSeparator;
                        listeners += getString(R.string.metadata_peak_listeners, peakListeners);
                        listeners += lineSeparator + getString(R.string.metadata_max_listeners, maxListeners);
                        // The heading reads, one per line: online or offline status, current and
                        // unique listeners, peak listeners, max listeners, and bitrate.
                        heading = titleHeading + listeners;
                        heading += lineSeparator + getString(R.string.metadata_bitrate, bitRate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = heading;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Package-private, so code elsewhere in the package can clear the running fetch without
     * touching the item.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Package-private companion to clearTrackInfoTask for the item being fetched.
     */
    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * Package-private; resets the stored scroll so the next info dialog opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True when the URL is non-null and differs from lastFailedUrl. Example: lastFailedUrl null
     * and url "x" gives true, so onPrepareDialog starts a download; if url equals lastFailedUrl
     * the download is skipped and Audio538969ShowInfoTask is posted instead.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * SHUFFLE keeps the drawable already set and tints it with the accent colour; SEQUENTIAL and
     * any other mode reset the plain shuffle icon with the inactive tint.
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
     * Applies the mode to this screen's playlist and to the service's playlist, then updates the
     * indicator, saves the mode under PLAYLIST_MODE and shows the toast if one is given. The click
     * path passes a message and the options menu passes null, so only clicks produce a toast.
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
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (playlist != null) {
                    // When the service's list already has this screen's order, as when both share
                    // one instance adopted in onServiceConnected, a second shuffle is skipped so
                    // the order just chosen is not reshuffled.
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

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getSavedShuffleMode turns back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both with the accent tint so they read as active.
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
     * Tells the service first, then the local playlist, then updates the indicator and saves the
     * mode under REPEAT_MODE; as with shuffle, only a non-empty message shows a toast.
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
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or outside the dialog goes to cancelListener instead of the click listener.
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
     * Playing counts only when the service is on this screen's playlist, so another screen's
     * playback leaves the play button showing here. Exactly one of play and pause is visible
     * afterwards, and both are looked up lazily if not yet cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
     * Asks the user to open the system write-settings screen for this app, started with request
     * code 50. onActivityResult resumes the flow through requestRingtonePermission once writing is
     * allowed, and the pending type and track stored here carry the choice across that trip.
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
     * Hands a freshly loaded playlist to the service while keeping the track it is on. Callers
     * have already stored the new list in playlist, so the matches check compares the service with
     * the new list. Playlist.prepareComparison is called before matches so the comparison is set
     * up first. When the service plays a different playlist the method returns without touching
     * it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise the playing item is searched for in the new list,
                    // first by equality and then by source. Example: the service plays X but its
                    // index is -1; X sits at 6 in the new list, so index becomes 6.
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
                    // A failed search leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the list shows the right
                // status once it replaces the service's.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null or empty messages and reuses the cached Toast, creating it on first use.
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
     * Looks the total-time view up on first use and writes only when it exists.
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
     * An accent of -1 means take the toolbar theme's text colour; any other value is used as
     * given. If the theme cannot be found with -1, accentColor keeps its previous value. iconColor
     * is then derived from the theme and accent, or equals the accent when no theme is found. The
     * indicators get iconColor here until the next updateShuffleIndicator or updateRepeatIndicator
     * tints them by mode.
     */
    private void applyToolbarColors(int accent) {
        if (accent == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(Audio538969.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                boolean isLightTheme = ThemeUtils.isLightTheme(Audio538969.this, toolbarThemeResId);
                int textColor = ThemeUtils.getTextColor(isLightTheme);
                accentColor = textColor;
            }
        } else {
            accentColor = accent;
        }
        iconColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(Audio538969.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            boolean isLightTheme = ThemeUtils.isLightTheme(Audio538969.this, toolbarThemeResId);
            iconColor = ThemeUtils.getIconColor(isLightTheme, accentColor);
        }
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
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtones only, a telephony radio; each failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist's audio folder and the ringtone type, and
     * reports back by broadcast to SetRingtoneReceiver. An index of -1 fails isValidIndex and
     * shows the could-not-get-item error.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio538969.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio538969.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio538969.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev856641.app980248.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev856641.app980248.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev856641.app980248.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio538969.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio538969.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio538969.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the elapsed-time view up on first use, like setTotalTime.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the local index, reads the item from the adapter and, when both it and the service
     * exist, hands the playlist to the service and starts it with the play action and the track
     * index. Nothing happens while audioService is null, which is why auto-play waits for
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev856641.app980248.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);

                // Forces setTrackTitle to look the view up again on its next call.
                trackTitleView = null;

                // Binding with the same start intent brings in the service if this screen was not
                // bound; an already bound screen only refreshes its controls now.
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
     * Gives the display name used in ringtone error messages. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException, and the callers in this class
     * only pass those three.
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
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(rid);
    }

    /**
     * Records the text in statusText before touching the view, so saved state and later
     * comparisons see it even when the view is not yet available.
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
     * Builds an empty playlist carrying the preferences prefix, modes and class name as key, and
     * publishes it through setLoadedPlaylist before the service starts, so the manager picks up
     * these settings. The intent passes the four resource array ids, the file name and the
     * save-after-expanding flag. The spinner shown here is hidden by the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast, or in onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio538969_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.preferencesPrefix = "Audio538969/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.key = getClass().getName();
        Audio538969_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538969_track_files);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538969_track_titles);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538969_track_descriptions);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538969_track_types);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", "Audio538969_playlist.json");
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * The adapter is created on the first call with this activity as click and context-menu
     * listener, and later calls only swap in the current playlist. Scroll restore and a cache sync
     * follow. A pending auto-play starts only when the service is stopped, or paused on a
     * different playlist, so a session already on this playlist is not restarted; the request is
     * dropped either way once service and playlist exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio538969));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listMismatch = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && listMismatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
        }
    }

    /**
     * Starts a sync only with a playlist, a connected cache service and no existing task; the
     * activity reference is set before execute because the task reads it in the background.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev856641.app980248.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode falls back to OFF for a missing key, so it
     * returns null only when getSharedPreferences does; the playlist, service and OFF fallbacks
     * cover that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Same order as getRepeatMode: saved preference, then the playlist's mode, then the service's,
     * then SEQUENTIAL.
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
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException if the stored
     * name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }

        return null;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, turning the stored name back into the enum
     * with valueOf.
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
     * Reads the saved first-visible row from this activity's own preferences, 0 when none was
     * saved, and scrolls the list there.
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
     * Saves the first fully visible row, with 0 when none is fully visible, plus the playlist's
     * playback state and current index; restoreListPosition reads only the row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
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
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist is the same playlist as this screen's, whether it is
     * playing, paused or stopped; most UI and broadcast handling is gated on it.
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
        return getString(R.string.Audio538969_activity_title);
    }

    /**
     * Before Android M no special permission is needed to change system settings, so true is
     * returned without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * blocks the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtone setting needs external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request in
     * progressPending so onCreateOptionsMenu shows it later.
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
     * Also clears progressPending, so a menu created later does not start the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the controls from the service. When the service is on this playlist, the seek bar
     * is enabled, and for a loaded track its range becomes the duration, the title may be
     * refreshed, both times are set, and the progress loop starts if playing; a seek listener is
     * attached too. Otherwise every control is reset to the no-track state, blinking stops and the
     * list redraws.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    int maxSeekValue = audioService.getDuration();
                    seekBar.setMax(maxSeekValue);

                    // The title is replaced only when the view was not cached, nothing is
                    // recorded, or it still shows no_track, so an error message or other text set
                    // by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is on this playlist; the
                // elapsed time follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                // The list redraws so rows reflect that this playlist is not the one in the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Passes "material" to the shared helper to decide whether the parent screen can be
        // reached.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from the activity_000_classes array resource.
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
     * Publishes the current playlist through setLoadedPlaylist before starting the SAVE action, so
     * the manager writes this list to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.action.SAVE", null,
                this, Audio538969_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", "Audio538969_playlist.json");
        Audio538969_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping needs the time view to restore; it is set visible again so a stop in the middle of
     * a blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index starts that track through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    /**
     * Each item's id is the track index and its group picks the action, which
     * onContextItemSelected decodes. Track info is offered only when the item exists, and the
     * ringtone entry only on a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(CONTEXT_MENU_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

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
     * Request 50 is the return from the write-settings screen: if writing is now allowed, the
     * pending flow continues to the storage permission step; if not, it is abandoned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player controls. Play hands the playlist to the service and starts the current
     * index, 0 without a playlist, with player type 0. Previous and next go through the service
     * while it is on this playlist, and otherwise only move the local index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.retryCount = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // playlist.getCurrentIndex() may be -1 here and is passed on unchanged.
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
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio538969.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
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
                Toast.makeText(Audio538969.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE from the mode getShuffleMode reports, with a
            // toast naming the new state.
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
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            String newToastMsg = null;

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

    /**
     * The item id carries the track index, and -1 goes straight to super. For the three sound
     * types the write-settings permission is checked first and the storage permission second, so a
     * missing settings permission detours through the system settings screen. Share builds a
     * sentence for the track and falls back to the app's name. Track info records the item and
     * shows the progress dialog, whose preparation starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case CONTEXT_MENU_RINGTONE_GROUP_ID:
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
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String trackTitle = buildShareText(audioItem);
                                String appName = "";
                                // An empty share text means the track had nothing to name, so the
                                // app's name is used instead.
                                if (trackTitle.length() == 0) {
                                    appName = AppInfo.getAppName(this, themeIndex);
                                    trackTitle = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(Audio538969.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio538969.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item must be set before showDialog(3), because onPrepareDialog
                            // reads it to decide which fetch to start.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, saved
     * state is read before playlist loading decides its age limit, and colours are applied last
     * once every view exists. Playlist data either arrives immediately from resources or later by
     * broadcast, once onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio538969_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getDefaultIndex(this);
        }

        // True when the info dialog was showing or a fetch was in progress, since both mean track
        // info should be restored after recreation.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A ringtone flow waiting on the settings or permission screen goes on after recreation.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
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
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // When the manager is not already loading, an expandable list is loaded from the saved
        // file with a one-day age limit, or 0 when track info is being restored; a plain list is
        // built from the four resource arrays and shown at once. When the manager is busy, a fresh
        // start only works out the flags and a running expansion shows the spinner.
        if (!Audio538969_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538969_track_types,
                    R.array.Audio538969_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.preferencesPrefix = "Audio538969/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio538969_track_files,
                        R.array.Audio538969_track_titles,
                        R.array.Audio538969_track_descriptions,
                        R.array.Audio538969_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.key = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // With saved state the flags were restored above; only a fresh start works them out
            // from the resource arrays.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio538969_track_types,
                        R.array.Audio538969_track_files);
            }
            if (Audio538969_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Starts with theme-derived colours; onToolbarSwatchReady may override them later.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference so nothing later touches it.
     */
    @Override
    public void onDestroy() {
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
     * The list position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
    }

    /**
     * Request codes 1 to 3 are the permission types, each mapped to its ringtone type and applied
     * to the pending track when granted. Other codes go to super. The pending state is cleared
     * afterwards in every case, including a denial.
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
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status expands again and a
     * SAVED status reloads with a one-day age limit, while other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio538969_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A bgColor of -1 leaves the controls' background unchanged; the accent is passed on, where -1
     * again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        if (bgColor != -1) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(bgColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    /**
     * Share is pinned to the toolbar with its icon when enabled. The refresh item is kept only
     * when needRefresh is set, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text for a loaded track, adding a web link's source,
     * then the playlist's current item, and finally the app's name. Refresh saves the list
     * position before expanding so the rebuilt list can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String audioTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not a title and is left out of the message.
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
                    if (playlist.getCurrentIndex() != -1) {
                        msg = buildShareText(playlist.getCurrentItem());
                    }
                }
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
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so they follow changes made by the toolbar indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = R.id.shuffle_mode_on;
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
     * Dialog 2 shows track info in a view kept in trackInfoView, and OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog, and cancelling it stops the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog.Builder builder;
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cleanup runs only while a fetch is running, and removeDialog drops the
                        // progress dialog so the next request builds it again.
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
     * Runs each time a dialog is shown. For 2 it fills the info view from the stored fields; for 3
     * it starts the fetch that suits the stored item, which ends in showTrackInfo or one of the
     * posted helper tasks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:

                // Nothing is filled unless the info is flagged as showing and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text appear only for a non-empty artist; the album,
                    // year, stream and description sections below follow the same rule.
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
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling earlier would have no height to scroll into.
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
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem trackInfoAudioItem = trackInfoItem;
                    // Live streams have their stream info downloaded from the source URL unless
                    // that URL is the last one recorded as failed, in which case
                    // Audio538969ShowInfoTask is posted instead.
                    if (trackInfoAudioItem.type.isLiveStream()) {
                        if (isNewFailedUrl(trackInfoAudioItem.source)) {
                            trackInfoItem = trackInfoAudioItem;
                            DownloadTask.DownloadListener listener = new Audio538969DownloadListener(this, trackInfoAudioItem);
                            final DownloadTask downloadTask = new DownloadTask(listener);
                            trackInfoTask = downloadTask;
                            downloadTask.execute(trackInfoAudioItem.source);
                        } else if (handler != null) {
                            handler.post(new Audio538969ShowInfoTask(this, trackInfoAudioItem));
                        }
                    } else {
                        // Other tracks are read through a TrackInfoListener: assets with
                        // AssetInfoTask on a file descriptor, and everything else with
                        // MetadataFetchTask on the source.
                        trackInfoItem = trackInfoAudioItem;
                        TrackInfoListener listener = new Audio538969TrackInfoListener(this, trackInfoAudioItem);
                        if (trackInfoAudioItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = trackInfoAudioItem.source;
                                // The playlist may still be loading when the dialog is restored.
                                String audioFolder = playlist != null ? playlist.audioFolder : null;
                                // A non-empty audio folder is prefixed: folder "audio" and source
                                // "a.mp3" give "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                assetInfoTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio538969ErrorTask(this));
                                }
                            }
                        } else {
                            final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(trackInfoAudioItem.source);
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted so the progress dialog is removed after showDialog has finished
                        // rather than while it is being prepared.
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

    /**
     * The scroll position is read from the live view only while the dialog shows; otherwise no
     * value is written and the restore falls back to 0. The pending ringtone fields and the flags
     * for the spinner and refresh item are saved so their flows continue after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
     * Binds the player once, with the START action and player type 0, and binds the cache service,
     * then registers the three receivers. The closing updatePlayerUi usually runs before the
     * connection arrives and shows the reset state, and onServiceConnected refreshes the controls
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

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
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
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
            intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels and clears the
     * cache sync so the next start can run a new one, then unbinds and unregisters. The cached
     * views are dropped and the spinner is hidden so a later start finds them fresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio538969_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Keys in this activity's own preferences, written by saveListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Group ids tell the context actions apart, while the item id carries the track index.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_INFO_GROUP_ID = 6;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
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
     * Mirrors player broadcasts into the controls, but ignores all of them while the service is on
     * another playlist. STATE_CHANGED carries the state's enum name and is followed by a list
     * redraw; the other actions update the position, the title or an error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev856641.app980248.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the pause button straight away and zeroes the progress, so
                    // the controls respond before playback starts.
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
                    // Playing runs a full updatePlayerUi, which also restarts the progress loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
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
                        // On stop a real title is cleared, while an empty status or the no_track
                        // text is left as it is.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev856641.app980248.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev856641.app980248.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev856641.app980248.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a new text is blanked instead of
                // shown when a real title was already displayed, so it does not come back after a
                // stop.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playState = audioService.getPlaybackState();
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
                String message = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Takes playlists delivered by the manager. needPlaylistUpdate is worked out against the old
     * playlist before the field is replaced, which is why it comes first. The loaded list takes
     * the current repeat and shuffle modes, then goes to the service and the screen.
     * needPlaylistUpdate is only set inside the audioService check, so the setPlaylist call below
     * runs with a service present.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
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
                Playlist newPlaylist = Audio538969_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back at once through the manager.
                    savePlaylist();
                    if (needPlaylistUpdate) {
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
            } else if ("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without saving or refreshing the player
                // UI; the spinner is hidden even when no playlist was delivered.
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
                Playlist newPlaylist = Audio538969_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needPlaylistUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes as an enum name, and only ERROR_EXPANDING needs a response,
                // which is to stop the spinner.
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
     * Reconciles the cache records with files on disk and with playback, off the main thread. For
     * each track with a record: a cached record with no file is marked not downloaded, a
     * DOWNLOADED record becomes downloaded or NONE depending on the file, a queued track is
     * downloaded when online, and stale PLAYING or STREAMING marks become STOPPED. With no service
     * bound only the file checks run. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background thread reads its playlist and
         * services through it.
         */
        Audio538969 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is not available, isCached stays false below, so every cached
                // record is marked not downloaded.
                boolean autoCache = NetworkPolicy.isCacheAvailable();
                boolean isOnline = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean isSelected;

                    AudioItem audioItem = null;
                    if (isPlaylistActive) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        // An inactive playlist is compared against AudioItem.empty() rather than
                        // null.
                        audioItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on each track so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.source;
                            isSelected = item.isSameTrack(audioItem);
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
                                // status is the record as read at the top of this pass, before the
                                // updates above, so a record just set to NONE is still judged by
                                // its earlier state here.
                                CacheItem.CacheState status = dbItem.status;
                                if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        // Downloads start only for downloadable tracks that are
                                        // not live streams.
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.source);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistActive || !isSelected) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing track on the active playlist takes the service's current
                            // state: STREAMING or PLAYING while playing, PAUSED while paused.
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
                    // Without a service there is no current track, so only the file checks run.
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
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, and the list is redrawn only if something changed
            // and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
