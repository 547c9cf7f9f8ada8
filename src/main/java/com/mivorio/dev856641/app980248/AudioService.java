/*
 * Plays one playlist track at a time through a single MediaPlayer and reports every change as a
 * local broadcast. Commands arrive through onStartCommand, and bound screens call the public
 * getters and setters; onStartCommand and the playlist hooks, reposted through a main-thread
 * Handler, both run on the main thread. startTrack prepares the current item asynchronously,
 * onPrepared takes audio focus and starts it, and onCompletion or failTrack decide what follows.
 * setState is the single place that records the state, mirrors it into the playlist, broadcasts it
 * and moves the service in and out of the foreground.
 */
package com.mivorio.dev856641.app980248;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. Screens bind it (action audio.action.START) to read its state and hand it
 * their playlist, and start it with the actions it hands out to play, pause, stop and move through
 * that playlist. One track plays at a time through a MediaPlayer: an asset from the playlist's
 * audio folder, or a remote file or live stream by URL. The playlist decides which track follows.
 * Every change goes out as a local broadcast, and a notification shows while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from startTrack until onPrepared; only Playing and Paused count as a loaded
     * track.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev856641.app980248.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 0x4150;
    /**
     * How many times a track whose data source fails is tried again before the service gives up.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The running service, for the playlist managers' hooks. Only touched on the main thread.
     */
    private static AudioService instance;

    /**
     * Retries made for the current track; screens reset it before each command.
     */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The item the player was last given; stop leaves it set, so isStreaming and getCurrentItem
     * still describe the last track.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Copied from each PLAY and sent back unchanged with every STATE_CHANGED broadcast; the
     * service itself never branches on it.
     */
    private int playerType;
    /**
     * Set while playback is paused for a transient loss of audio focus, so it resumes when the
     * focus comes back. Screens clear it when the user takes over.
     */
    private boolean autoResume;
    /**
     * A PLAY for a playlist the service does not hold waits here until the playlist manager has
     * loaded that playlist.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no particular track, which play turns into the playlist's current track or the
     * first.
     */
    private int pendingTrackIndex = -1;

    /**
     * Called by the playlist managers on their worker thread when a playlist has been loaded.
     */
    public static void playlistLoaded(Playlist playlist) {
        adoptOnMainThread(playlist);
    }

    /**
     * Called by the playlist managers on their worker thread when a playlist has been expanded.
     */
    public static void playlistExpanded(Playlist playlist) {
        adoptOnMainThread(playlist);
    }

    private static void adoptOnMainThread(final Playlist playlist) {
        // Reposting to the main looper keeps adoptPlaylist on the thread that handles commands,
        // and instance is read only when the post runs, so a service destroyed meanwhile is
        // skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (instance != null) {
                    instance.adoptPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Takes a loaded playlist with tracks when it is the one a PLAY waits for (and plays the
     * track), or the same playlist as the service's (keeping the current track, found by source).
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Empty or missing playlists are ignored, so a pending PLAY keeps waiting.
        if (newPlaylist == null || newPlaylist.size() == 0) {
            return;
        }
        // A playlist with the awaited id takes precedence over the same-playlist check, and the
        // stored index still goes through play's validation.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            play(pendingTrackIndex);
        } else if (newPlaylist.isSamePlaylist(playlist)) {
            if (currentItem != null) {
                int index = newPlaylist.indexOfSource(currentItem.source);
                // When the current source is no longer in the new list, the new list keeps its own
                // current index.
                if (index != -1) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            setPlaylist(newPlaylist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist from Android O on; older versions ignore the channel id
        // given to NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        // The static is cleared only while it still points at this service, so a newer instance
        // created in the meantime is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action; START_NOT_STICKY means the system does not recreate the
        // service after killing it unless new start requests are pending.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT and PREVIOUS start a track only when the playlist reports that it moved, and
            // startNewTrack resets the retry count for it.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startNewTrack();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startNewTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY for another playlist id (the download-then-play path) sends the playlist's load intent
     * and waits for playlistLoaded; otherwise the track of the service's playlist plays, and a
     * playlist still awaited is no longer wanted.
     */
    private void onPlay(Intent intent) {
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // Example: playlist A is held and PLAY names B, so B's index and title are stored and B's
        // load intent is sent; playlistLoaded for B later calls play with that index. A PLAY
        // without an id, or one naming A, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // The announced title shows as now-playing text while the playlist loads.
            setNowPlayingText(intent.getStringExtra(PREFIX + "extra.TITLE"));
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Clearing the id means a load still in flight no longer starts playback when it
            // arrives.
            pendingPlaylistId = null;
            play(index);
        }
    }

    /**
     * Plays the track at index; an index that is not valid means the playlist's current track,
     * else the first. The paused current track resumes instead.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index 7 on a 3-track list falls back to the playlist's current index if
            // that is valid, else to 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // Only a paused state on the same source resumes from the paused position; any other case
        // restarts the track from the beginning, even when it is the same track.
        if (state == PlaybackState.Paused && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            resume();
        } else {
            startTrack();
        }
    }

    private void startNewTrack() {
        // This is the entry for a fresh track; failTrack calls startTrack directly so that its
        // retries keep counting.
        retryCount = 0;
        startTrack();
    }

    /**
     * Starts preparing the playlist's current track. A data source that fails is retried, and
     * after MAX_RETRIES the service stops and broadcasts ERROR.
     */
    private void startTrack() {
        // The previous player is released before a new one is built, so at most one MediaPlayer
        // exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        setNowPlayingText(currentItem.title);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Preparing leaves the foreground state as it was, so the previous track's notification
        // stays until the next Playing or stop.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Assets are resolved inside the playlist's audio folder; everything else, web links
            // included, goes to MediaPlayer as a path or URL.
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.source);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer keeps its own reference, so the descriptor is closed as soon as
                    // setDataSource returns.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.source);
            }
            // prepareAsync returns at once; onPrepared or onError follows in a later callback.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // Some exceptions carry no message, so the exception's own text is used instead.
            failTrack(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void failTrack(String message) {
        // Example with MAX_RETRIES 2: the first attempt and two retries run, and the third failure
        // stops playback and broadcasts ERROR with the message.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack();
        } else {
            stop();
            Intent intent = new Intent(PREFIX + "broadcast.ERROR");
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
            broadcast(intent);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A successful prepare clears the count, so a later error on this track gets its full
        // retries again.
        retryCount = 0;
        // Focus is requested before start, which makes this service the listener that
        // onAudioFocusChange serves.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist names the next one (the same one under ONE_TRACK), or
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startNewTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failTrack("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        // Sends the position the player reports once the seek has finished.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    /**
     * A transient loss pauses and resumes on the gain that follows, unless a screen has cleared
     * autoResume meanwhile; a lasting loss pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume) {
                autoResume = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoResume = false;
            pause();
        } else if (state == PlaybackState.Playing) {
            autoResume = true;
            pause();
        }
    }

    private void pause() {
        // The guards in pause and resume also keep player from being used when no track is
        // prepared, since Playing and Paused are reached only after onPrepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        // Focus is given up before stopSelf; a bound screen keeps the service alive after stopSelf
        // until it unbinds.
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist follows the state, and the notification shows while a track plays.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's copy is updated on every change, and setPlaylist sets it when a
            // playlist is taken over.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcast(intent);
        // Playing enters the foreground with a fresh notification, Paused and Stopped remove it,
        // and Preparing leaves it alone.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    /**
     * Tapping the notification opens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        // playlist.key is used as the name of the activity class to open; without a key the
        // notification has no tap action.
        if (playlist != null && playlist.key != null) {
            Intent intent = new Intent().setClassName(this, playlist.key).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        // null becomes the empty string, so receivers and getNowPlayingText never see null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT before it goes out through the local manager.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes the service's playback state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Milliseconds into the loaded track, -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        // Guarding on isTrackLoaded keeps a preparing or released player from being queried.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the loaded track in milliseconds, -1 when no track is loaded.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track plays from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebLink();
    }

    /**
     * True once the current track is prepared, while it plays or is paused.
     */
    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            // The new position is broadcast from onSeekComplete once the seek finishes.
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares incoming actions against these fixed strings, so a start intent must
     * carry exactly one of them to have any effect.
     */
    public String getPlayAction() {
        return "com.mivorio.dev856641.app980248.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev856641.app980248.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev856641.app980248.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev856641.app980248.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev856641.app980248.audio.action.PREVIOUS";
    }
}
