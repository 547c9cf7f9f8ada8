/*
 * Marks one cache key as downloaded and persists the cache file it belongs to, on IntentService's
 * worker thread. onStartCommand enters the foreground with AudioCacheSaver's notification.
 * onHandleIntent then picks the map (the registered one, else the file read by AudioCacheLoader,
 * else a fresh map), updates the key and writes the map through AudioCacheSaver.write. The outcome
 * goes out as one local broadcast, and onDestroy sets the flag that turns a pending save into
 * CANCELLED.
 */
package com.mivorio.dev856641.app980248;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has selected:
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered
 * map, else the file itself) and saves that file. The SAVED broadcast carries the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...); CANCELLED and ERROR carry KEY. Started with
 * startForegroundService, so every start goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x4355;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast at all.
        if (!"com.mivorio.dev856641.app980248.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.PATH");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // The file is read, or a new empty map built, only when no map is registered; a
                // registered map is changed in place, so the service holding it sees the update
                // too.
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setDownloaded(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The flag is checked after the in-memory update, so a cancelled request may already
            // have changed a registered map while the file stays as it was.
            if (cancelled) {
                broadcast("com.mivorio.dev856641.app980248.AudioCacheUpdater.broadcast.CANCELLED", key, null);
                return;
            }
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev856641.app980248.AudioCacheUpdater.broadcast.ERROR", key, null);
            return;
        }
        broadcast("com.mivorio.dev856641.app980248.AudioCacheUpdater.broadcast.SAVED", key, intent);
    }

    @Override
    public void onDestroy() {
        // An update not yet saved when the service is destroyed is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, String key, Intent requestIntent) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the KEY put afterwards is the one the
        // broadcast carries.
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.mivorio.dev856641.app980248.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
