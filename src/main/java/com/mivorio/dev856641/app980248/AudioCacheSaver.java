/*
 * Saves one registered cache map to its private file on a worker thread and reports the outcome by
 * local broadcast. onStartCommand puts the service in the foreground with the shared notification
 * before handing the intent to IntentService, which queues it for onHandleIntent, so intents are
 * handled one at a time. onHandleIntent looks the map up by FILENAME, serializes it through write
 * and sends exactly one of ERROR, CANCELLED or SAVED. onDestroy raises the cancelled flag, which
 * the worker checks before writing.
 */
package com.mivorio.dev856641.app980248;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME to the private file
 * of that name, then broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started with
 * startForegroundService, so every start goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x4341;

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile; once set
     * it stays set for this instance.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and AudioCacheUpdater show while they write a cache file, on
     * the channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to the private file filename in the form AudioCacheLoader reads. The map is
     * copied out under its lock first, so the main thread is not kept waiting for the file.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // The whole map is serialized into memory first, so the file is opened only after
        // serialization has succeeded, and an exception from writeTo leaves the existing file
        // untouched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        map.writeTo(data);
        data.flush();
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending to them.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground call comes before super so that a start through startForegroundService
        // meets its deadline even while earlier intents are still queued.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A filename with no registered map reports ERROR without touching any file.
        if (map == null) {
            broadcast("com.mivorio.dev856641.app980248.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        if (cancelled) {
            broadcast("com.mivorio.dev856641.app980248.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }
        try {
            write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev856641.app980248.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        broadcast("com.mivorio.dev856641.app980248.AudioCacheSaver.broadcast.SAVED", filename);
    }

    @Override
    public void onDestroy() {
        // A save not yet written when the service is destroyed is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
