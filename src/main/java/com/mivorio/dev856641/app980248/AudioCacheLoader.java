/*
 * Each request names a private file; the worker checks that it exists, reads it with read and
 * answers with exactly one local broadcast: FILE_NOT_FOUND, ERROR, CANCELLED or LOADED. Only
 * LOADED follows registerCache, so the other three leave the service's caches as they were.
 */
package com.mivorio.dev856641.app980248;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and then broadcasts LOADED, so the service finds the
 * map when the broadcast arrives. FILENAME and MERGE_AND_DELETE are echoed in every broadcast.
 * Requests run one after another on the worker thread.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by the worker, hence volatile; nothing ever
     * resets it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the private file filename, as AudioCacheSaver wrote it, into a new map.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Built with no delete callback, so when the file holds more entries than
        // defaultCacheSize, readFrom evicts the first ones read and deletes their files
        // unreported; e.g. a size of 3 with 5 saved entries keeps the last 3.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev856641.app980248.extra.MERGE_AND_DELETE", false);
        // A missing file is reported without opening it; getFileStreamPath looks in the same
        // directory that openFileInput reads.
        if (!getFileStreamPath(filename).exists()) {
            broadcast("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, merge);
            return;
        }
        AudioCacheMap map;
        try {
            map = read(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.ERROR", filename, merge);
            return;
        }
        // Checked only after the whole file is read; a cancelled map is dropped and never
        // registered.
        if (cancelled) {
            broadcast("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.CANCELLED", filename, merge);
            return;
        }
        AudioCacheService.registerCache(filename, map);
        broadcast("com.mivorio.dev856641.app980248.AudioCacheLoader.broadcast.LOADED", filename, merge);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is destroyed is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Every reply echoes the request's extras, so a receiver can match it to its request.
     */
    private void broadcast(String action, String filename, boolean merge) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
