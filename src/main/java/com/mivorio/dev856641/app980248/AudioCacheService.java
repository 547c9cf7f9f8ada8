/*
 * Runs a background Android service that keeps one in-memory AudioCacheMap for the selected cache
 * file, starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services, and reacts to their local broadcasts by updating the map and sending its own
 * AudioCache broadcasts. A download goes from download() to FileDownloader, then back through
 * FileDownloaderReceiver, which updates item status; each finished, cancelled or failed download
 * lowers activeOperations, and when that count reaches zero any unsaved change is saved and the
 * foreground notification is dropped. Switching files saves the current map, then takes the next
 * one from the static cachesByName registry or loads it from disk. The lastChangeTime and
 * lastSaveTime pair decides whether a save is needed. onCreate must run before any other method,
 * because it creates the LocalBroadcastManager that every broadcast helper uses.
 */
package com.mivorio.dev856641.app980248;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods below are what clients reach through the binder returned by onBind;
 * each one works on whatever map is in currentCache when it is called.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Process-wide registry from cache file name to its map. It is static, so maps outlive a
     * destroyed service instance for as long as the process lives. It is created lazily by
     * registerCache and stays null until the first registration.
     */
    private static Map<String,AudioCacheMap> cachesByName;

    LocalBroadcastManager localBroadcastManager;
    /**
     * Empty means no cache file has been selected yet; selectFile treats that case specially and
     * merges instead of saving.
     */
    private String currentFilename = "";
    /**
     * Name of the save currently in progress, or empty when idle. startSaver skips a second save
     * of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Stamped on every item status change and after each load; hasPendingChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the load in progress, or empty when idle; loadFile will not start a second load of
     * the same name.
     */
    private String loadingFilename;
    private String pendingFilename = "";
    /**
     * Keys whose download this service is waiting on. It is created on first add and set back to
     * null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started with showForegroundNotification that have not yet reported an
     * end. Every end path clamps it at zero, so an extra end event cannot drive it negative.
     */
    private int activeOperations;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Lets AudioCacheMap report its own file deletions; each outcome becomes a DELETED broadcast
     * or an ERROR broadcast carrying a localized message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts as an empty, unnamed map, so items can be tracked before any file is selected.
     * onDestroy sets it to null, which is why the accessors below check it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
    /**
     * Attached to each map that becomes current. Every status change marks the cache as changed
     * and is rebroadcast with the state's enum name, so receivers can map it back with
     * CacheState.valueOf.
     */
    private AudioCacheControl.AudioCacheStatusListener listener, statusListener = new AudioCacheControl.AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            // This timestamp is what later makes saveIfChanged start a save.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev856641.app980248.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev856641.app980248.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev856641.app980248.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            AudioCacheControl.AudioCacheStatusListener listener;
            // Reads the field once into a local, so the null check and the call see the same
            // reference.
            if ((listener = AudioCacheService.this.listener) != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Initial size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download in a cache file other than
     * the current one. If the key is also pending here, the download counter is released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev856641.app980248.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.KEY");
                // Without a key nothing can be matched, so the whole event is dropped.
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY", false);
                // The autoplay PendingIntent is fired before any bookkeeping. A cancelled
                // PendingIntent is ignored, so playback is simply skipped.
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {

                        }
                    }
                }
                // Only a key this service is still waiting on may lower activeOperations;
                // otherwise one download could be counted twice.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    // Example: with two downloads running the count is 2; this event brings it to
                    // 1 and nothing else happens, and the next end event brings it to 0, saves if
                    // needed and removes the notification.
                    if (--activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Not pending here, but listeners still learn the file is ready.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev856641.app980248.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev856641.app980248.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles progress and results from FileDownloader. An event belongs here when its cache file
     * name equals currentFilename or its key is in the current map. A finished download for
     * another file is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.AUDIO_CACHE_FILENAME");
            // A null or mismatched file name makes the event foreign; it is then handled only when
            // the key exists in the current map.
            boolean current = filename != null && filename.equals(currentFilename);
            if ("com.mivorio.dev856641.app980248.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FROM_URI");
                // Foreign downloads of unknown keys are ignored, so another file's downloads
                // cannot change this map or the counter.
                if (key == null || key.length() <= 0 || (!current && !currentCache.contains(key))) { return; }
                String path = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.TO_PATH");
                currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                // download() has usually added the key already; the set ignores the repeat, so
                // this only matters for downloads started elsewhere.
                addPendingDownload(key);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev856641.app980248.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", key);
                broadcastIntent.putExtra("com.mivorio.dev856641.app980248.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            if ("com.mivorio.dev856641.app980248.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                // Both this block and the forwarding block below can run for one event, when the
                // file is foreign but the key is also in the current map.
                if (current || currentCache.contains(key)) {
                    String path = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.TO_PATH");
                    currentCache.setDownloaded(key, true);
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    // Evaluated before the key is removed from pendingDownloads below; checking
                    // afterwards would always be false for a foreign file.
                    boolean decrement = current || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    // A foreign download that was not pending here never raised activeOperations,
                    // so it must not lower it.
                    if (decrement) {
                        if (--activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!current) {
                    // The download belongs to another cache file: let the updater record it there
                    String path = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.TO_PATH");
                    if (filename != null && filename.length() > 0) {
                        if (key != null && key.length() > 0) {
                            if (path != null && path.length() > 0) {
                                // All of the downloader's extras are copied, then the updater's
                                // own FILENAME, KEY and PATH names are set from the downloader's
                                // values.
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev856641.app980248.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    serviceIntent.putExtras(intent.getExtras());
                                }
                                serviceIntent.putExtra("com.mivorio.dev856641.app980248.extra.AUDIO_CACHE_FILENAME", filename);
                                serviceIntent.putExtra("com.mivorio.dev856641.app980248.extra.KEY", key);
                                serviceIntent.putExtra("com.mivorio.dev856641.app980248.extra.PATH", path);
                                // Started as a foreground service, so it may be launched while the
                                // app is in the background on newer platform versions.
                                ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev856641.app980248.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FROM_URI");
                // Progress for unrelated downloads must not overwrite the shared notification.
                if (key == null || key.length() <= 0 || (!current && !currentCache.contains(key)))
                    return;
                long progress = intent.getLongExtra("com.mivorio.dev856641.app980248.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev856641.app980248.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.TO_PATH");
                // The notification shows only the last path segment. Example: "/cache/a/track.mp3"
                // gives "track.mp3"; a path with no '/' but with '\' is cut at the backslash
                // instead; a path with neither is shown whole.
                String fileName = "";
                if (filePath != null) {
                    fileName = filePath;
                    int nIndex;
                    nIndex = fileName.lastIndexOf('/');
                    if (nIndex < 0) {
                        nIndex = fileName.lastIndexOf('\\');
                    }
                    if (nIndex >= 0) {
                        fileName = fileName.substring(nIndex + 1);
                    }
                }
                // The determinate bar uses total as maximum and progress as position; the shared
                // builder keeps this file name until download() clears it.
                Notification n = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)total, (int)progress, false).build();
                // Same id as startForeground uses, so this replaces the foreground notification
                // rather than adding a second one.
                notificationManager.notify(R.id.audio_download_notification, n);
            } else if ("com.mivorio.dev856641.app980248.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!current && !currentCache.contains(key)))
                    return;
                // The status is set for any matching event, but the counter is released only for
                // current-file or pending downloads.
                currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                // Same counting rule as the DOWNLOADED branch, so each started download is
                // released exactly once.
                if ((current || isPendingDownload(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev856641.app980248.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!current && !currentCache.contains(key)))
                    return;
                currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                // A downloader message is passed through with the key; without one, a generic
                // error with an empty FILE extra is sent.
                String error = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    broadcastErrorMessage(key, error);
                }
                else {
                    broadcastError();
                }
                if ((current || isPendingDownload(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only a result for savingFilename counts, so a late
     * result for an older save is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev856641.app980248.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime. After CANCELLED or ERROR,
                    // hasPendingChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev856641.app980248.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev856641.app980248.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Clearing the name lets startSaver accept the same file again.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev856641.app980248.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
                // A cancelled save is reported with its file name, but the cache stays marked as
                // changed.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev856641.app980248.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
                // A failed save is reported without a file name, through the generic error
                // broadcast.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE set, a file loaded by mergeAndDelete
     * becomes the current map and is then deleted. Otherwise, a load of the current file is
     * adopted through switchToFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                // The merge flag is echoed back from the intent mergeAndDelete built, which is how
                // this receiver tells the two kinds of load apart.
                boolean merge = intent.getBooleanExtra("com.mivorio.dev856641.app980248.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    boolean deleted = false;
                    if (filename.length() > 0) {
                        if (!filename.equals(currentFilename)) {
                            // The merge needs the map registered under the loaded name; if none is
                            // registered, nothing changes and nothing is broadcast.
                            AudioCacheMap other = getCache(filename);
                            if (other != null) {
                                // The adopted map must call back into this service, or its status
                                // changes would not be broadcast or mark the cache as changed.
                                other.deleteCallback = deleteCallback;
                                other.statusListener = statusListener;
                                // The current map's entries go into the loaded map, and the loaded
                                // map then replaces it. Skipping the merge when both are the same
                                // object avoids merging a map into itself.
                                if (other != currentCache && currentCache != null) {
                                    other.merge(currentCache);
                                }
                                currentCache = other;
                                // The combined map is registered under the current file name, so
                                // lookups of that name return it.
                                registerCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File fileToDelete = getFileStreamPath(filename);
                                final String fileToDeletePath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    // The deletion runs in the background and its result is
                                    // ignored; the not-found mark below is set either way.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(fileToDeletePath);
                                }
                                // Marking the file stops later mergeAndDelete calls from loading
                                // it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cachesByName != null) {
                                    // The source name is dropped from the registry, so getCache no
                                    // longer returns its map.
                                    cachesByName.remove(filename);
                                }
                                deleted = true;
                            }
                        }

                    }
                    // LOADED is broadcast only when a merge actually happened; a merge request for
                    // the current file or an unregistered map stays silent.
                    if (deleted) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    // switchToFile finds the map registered before loading began, merges the
                    // in-memory entries into it when it is a different object, and makes it
                    // current.
                    switchToFile(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared last, so the switchToFile call above still sees this load as running
                    // and cannot start another one.
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
                // Only the load this service is waiting on is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev856641.app980248.extra.MERGE_AND_DELETE", false);
                // For a merge request the missing file is remembered, so mergeAndDelete will skip
                // it next time; nothing is broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev856641.app980248.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently; only a failed load of loadingFilename
                // is reported.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Must be paired with exactly one decrement in an end handler, or the notification stays up or
     * disappears too early.
     */
    private void showForegroundNotification(Notification n) {
        ++activeOperations; // Mark that we are downloading
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Ignores null or empty names. A null cache removes the entry instead, which also keeps nulls
     * out of the ConcurrentHashMap, since it rejects them.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(filename, cache);
                }
                else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            result = cachesByName.get(filename);
        }
        return result;
    }

    /**
     * Stored in a private SharedPreferences file named after this class, under a key built as
     * "notfound_" plus the file name; for "a.cache" the key is "notfound_a.cache". apply() writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor e = settings.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, whose intent carries only
     * the file name. A request for the name already being saved is dropped.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev856641.app980248.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * isLoaded only matters when a map is already registered: then true merges the in-memory
     * entries into it, and false replaces them without merging.
     */
    private void switchToFile(String filename, boolean isLoaded) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // Start with a new, empty cache - and load the cache from the file,
            // if it is there.
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache); // Make sure the new cache is registered before we start loading
            // Without the registration above, the LOADED handler's switchToFile call would find no
            // map and replace currentCache with yet another empty one.
            loadFile(filename);
        }
        else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusListener;
            // Example: selecting the first file while three items sit in the unnamed map merges
            // those three items into that file's registered map.
            if (isLoaded && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        // Set in both branches, so the loader and downloader receivers match events against the
        // new name straight away.
        currentFilename = filename;
    }

    /**
     * Reads the flag written by markNotFound; it is false for null or empty names and for files
     * never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Saves under currentFilename; startSaver itself ignores an empty name, so nothing is saved
     * before a file is selected.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Sent when download() finds the file already on disk, so the caller gets an answer without a
     * download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Re-registers before saving, so the registry points at the current map even if the entry for
     * this name was replaced.
     */
    private void saveCurrent() {
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * The FILE extra is empty, so listeners cannot tie this error to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves currentCache, even when the name differs from currentFilename; SAVE_CACHE
     * relies on this.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms gives true; a save at 6000 ms makes it
     * false until the next status change.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Same action as broadcastError, but with a message and the item's URI in FILE.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so content text and progress persist between notifications unless
     * overwritten. It uses the "audio_cache" channel that onCreate creates, and only alerts once,
     * so frequent progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily, to keep the null-means-empty rule that the other methods check.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started. It
     * returns false for a null or empty key, when no map is current, or when
     * NetworkPolicy.isAvailable() is false.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Returning early keeps activeOperations balanced: a second call for the same key would
        // raise the count without a second end event to lower it.
        if (isPendingDownload(key))
            return true; // We are already in the middle of downloading this one - leave it alone
        if (currentCache != null && key != null && key.length() > 0) {
            if (!overwrite) {
                // With overwrite set, this check is skipped and the file is downloaded again even
                // if it exists.
                if (currentCache.isDownloaded(key)) {
                    // If the file is really there then treat it as already in the cache
                    String path = currentCache.getPath(key);
                    // The download flag alone is not enough; the file must still exist, otherwise
                    // the code falls through and downloads it again.
                    if (new File(path).exists()) {
                        currentCache.setStatus(key, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
            }
            if (NetworkPolicy.isAvailable()) {
                // Shown only for a download that is started, whose end lowers the count again. The
                // builder is shared, so the previous download's file name is cleared first.
                Notification n = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(n);
                // The item shows QUEUED until the downloader's DOWNLOADING broadcast moves it on.
                currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
                // The cache folder is created up front, since the downloader is given only the
                // target path.
                File cacheFolder = new File(currentCache.getFolder());
                cacheFolder.mkdirs();
                // The generated path is stored on the item first, so the later getPath calls and
                // the downloader all see the same target.
                String path = currentCache.createPath(key);
                currentCache.setPath(key, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", key);
                downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.TO_PATH", currentCache.getPath(key));
                downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY", autoplay);
                // Echoed back in the downloader's broadcasts, where it decides whether an event
                // belongs to the current file.
                downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev856641.app980248.extra.OVERWRITE", false);
                // Responses typed text/html are listed as unacceptable, so an error page is not
                // stored as audio.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev856641.app980248.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                // Added after the service is started; the DOWNLOADING broadcast adds the same key
                // again harmlessly.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores empty names and a repeat of the load already running. The result arrives through
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev856641.app980248.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A deferred request for this same file is now satisfied by this load.
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }

    /**
     * Returns an empty string once onDestroy has cleared the map.
     */
    public final String getCachePath() {
        String result;
        if (currentCache != null) {
            result = currentCache.getFolder();
        }
        else {
            result = "";
        }
        return result;
    }

    /**
     * filename must not be null. If no file was selected yet, the unnamed map is merged into the
     * new file's map; otherwise the current file is saved first and the new one replaces it
     * without merging.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    // Already loaded
                    return;
                }
                // First selection: nothing to save, and the items gathered so far should carry
                // over.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // Saves even without pending changes; startSaver drops it only if this file is
                // already being saved.
                saveCurrent();
            }
            switchToFile(filename, false);
        }
    }

    /**
     * filename must not be null. The current file and files already marked missing are skipped;
     * the outcome arrives as a LOADED or FILE_NOT_FOUND broadcast flagged for merging.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename)) {
            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev856641.app980248.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev856641.app980248.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The intent and its action must be non-null. START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev856641.app980248.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev856641.app980248.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
            // An empty file name falls back to the current file; if neither is set, the save is
            // dropped by startSaver.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev856641.app980248.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save happens only when a status change came after the last
            // successful save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev856641.app980248.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Same fallback; loadFile ignores a name that is still empty.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev856641.app980248.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev856641.app980248.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev856641.app980248.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev856641.app980248.extra.AUTOPLAY", false),
                    intent.getParcelableExtra(
                            "com.mivorio.dev856641.app980248.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev856641.app980248.AudioCache.action.DELETE")) {
            // The boolean result of deleteItem is not reported back to the sender.
            deleteItem(intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    // Package protected.
    final boolean isPendingDownload(String key) {
        // False for a null key or when nothing is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String filename) {
        return download(filename, false, false, null);
    }

    /**
     * Sends the request only; the result comes back as a CANCELLED broadcast that updates the
     * status and the counter.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(key);
            // Items in any other state have no download to stop, so nothing is sent.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev856641.app980248.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev856641.app980248.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev856641.app980248.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the item is recorded as downloaded; the deletion's outcome arrives
     * later as a DELETED or ERROR broadcast. It returns false when no map is current, the key is
     * empty, the item is not downloaded, or NetworkPolicy.isAvailable() is false.
     */
    public final boolean deleteItem(final String key) {
        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0) {
            if (NetworkPolicy.isAvailable()) {
                if (currentCache.isDownloaded(key)) {
                    final String path = currentCache.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback reads currentCache when it runs, so it updates
                            // whichever map is current at that time.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        currentCache.setDownloaded(key, false);
                                        currentCache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // If the file is already deleted then treat this as success.
                            currentCache.setDownloaded(key, false);
                            // This path sends no DELETED broadcast; only the item's flags change.
                            currentCache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    // Also true when the stored path is null or empty, although nothing was
                    // deleted then.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * After onDestroy, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(key);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * False when no map is current.
     */
    public final boolean hasItem(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.contains(key);
        }
        return result;
    }

    /**
     * Reads the map's download flag only; unlike download(), it does not check that the file
     * exists.
     */
    public final boolean isDownloaded(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isDownloaded(key);
        }
        return result;
    }

    /**
     * An empty string when no map is current.
     */
    public final String getItemPath(String key) {
        String result;
        if (currentCache != null) {
            result = currentCache.getPath(key);
        }
        else {
            result = "";
        }
        return result;
    }

    public final String getItemName(String key) {
        String result;
        if (currentCache != null) {
            result = currentCache.getName(key);
        }
        else {
            result = "";
        }
        return result;
    }

    /**
     * Each setter silently does nothing when no map is current; status changes otherwise flow
     * through statusListener and mark the cache as changed.
     */
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, state);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(key, state);
        }
    }

    /**
     * Sets up the broadcast manager, the notification channel, the current map and all four
     * receivers. Each receiver is registered only if its field is null, which keeps registration
     * to one per field.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; before that, the channel id given to the
        // builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance with lights, vibration and badge off keeps the ongoing download
            // notification quiet, and it is hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map set earlier is kept, except the shared AudioCacheMap.EMPTY placeholder, which is
        // replaced by a fresh map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Attached unconditionally, so even a kept map reports to this instance.
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev856641.app980248.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev856641.app980248.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset with registration, so no result for an earlier save can match.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so a load that began before the receiver existed cannot
                // match.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev856641.app980248.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev856641.app980248.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast reaches a half-destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of unsaved changes; with the saver receiver gone, its result is not
        // recorded here.
        saveIfChanged();
        // The map can stay alive in the static registry, so its callbacks are detached to stop it
        // calling into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Hands each client a ServiceBinder wrapping this instance, through which the
     * AudioCacheControl methods are reached.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
