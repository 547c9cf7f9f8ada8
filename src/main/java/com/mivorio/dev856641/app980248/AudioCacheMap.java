/*
 * Keeps the entries in an access-ordered LinkedHashMap, bounded on every insert by put, which
 * evicts from the eldest end and hands evicted files to FileDeleteTask. Setters create the entry
 * through obtain, change it under the lock, then call changed outside it with the item's status.
 * Readers return copies or single fields, so no caller holds a live CacheItem.
 */
package com.mivorio.dev856641.app980248;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: track URI to CacheItem, at most maxEntries of them. Adding one more evicts
 * the least recently used entry and deletes its file. Used from the main thread and from the
 * workers of the loader, saver and updater, so every access holds the map's lock; listeners are
 * called outside it.
 */
public class AudioCacheMap {

    /**
     * Receives the evicted key, its file path and whether FileDeleteTask reported the deletion as
     * done.
     */
    public interface DeleteCallback {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * A shared placeholder for "no cache"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of the files deleted when entries are evicted. The listeners are not saved with the
     * map; whoever takes a map over sets them again.
     */
    public volatile DeleteCallback deleteCallback;
    /**
     * Told of every change that is saved with the map, with the item's status.
     */
    public volatile AudioCacheControl.AudioCacheStatusListener statusListener;

    private final int maxEntries;
    /**
     * In access order, so the eldest entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, DeleteCallback deleteCallback) {
        this.maxEntries = maxEntries;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the key's item, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        // items.get counts as a use in access order, so every read through a getter moves the key
        // away from eviction; contains does not, since containsKey leaves the order alone.
        CacheItem item = items.get(key);
        // Handing out a copy keeps callers from changing the entry outside the lock.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The key's file path, or "" when it has none. A bare file name that is no key (the screens
     * pass an item's fileName) resolves inside the cache folder.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        if (key != null && key.length() > 0 && key.indexOf('/') < 0) {
            return new File(getFolder(), key).getAbsolutePath();
        }
        return "";
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The folder the downloads go to: the app's music folder on external storage, or "" while
     * that storage is unavailable.
     */
    public String getFolder() {
        File folder = MivorioApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return folder != null ? folder.getAbsolutePath() : "";
    }

    /**
     * A path in the cache folder for the key's file: the URL's file name behind the key's hash,
     * so two URLs ending in the same name get two files.
     */
    public String createPath(String key) {
        // For a key with hashCode 255 ending in /a/track.mp3, the name is ff_track.mp3; a negative
        // hash prints as eight hex digits, e.g. -1 as ffffffff. Nothing is stored until setPath.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getFolder(), name).getAbsolutePath();
    }

    /**
     * Creates the entry when the key has none.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // For a new key, obtain may evict the eldest entry when the map is full.
            obtain(key).status = state;
        }
        // Called after the lock is released, so a listener that calls back into the map or blocks
        // does not hold up other threads waiting on it.
        changed(key, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.cached = downloaded;
            state = item.status;
        }
        changed(key, state);
    }

    /**
     * Also sets the item's fileName to the path's last segment.
     */
    public void setPath(String key, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.path = path;
            // For example, /x/Music/ff_track.mp3 gives fileName ff_track.mp3, and a path of ""
            // gives an empty name.
            item.fileName = new File(path).getName();
            state = item.status;
        }
        changed(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            state = item.status;
        }
        changed(key, state);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = state;
        }
        changed(key, state);
    }

    /**
     * Copies other's entries into this map, replacing this map's entries under the same keys.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock alone and added under this lock alone, so the two
        // locks are never held together and two maps merging into each other cannot deadlock.
        LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            synchronized (this) {
                // Each put may evict; e.g. with maxEntries 3, this map holding A, B and other
                // holding C, D, adding D evicts A and leaves B, C, D.
                put(entry.getKey(), entry.getValue());
            }
            changed(entry.getKey(), entry.getValue().status);
        }
    }

    /**
     * Writes the entries, least recently used first, so readFrom restores the same order.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Per entry, the fields go in this order: key, status name, cached flag, fileName, path,
        // progress; readFrom must read them back in the same order.
        out.writeInt(items.size());
        // Iterating does not count as access, so saving leaves the order unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /**
     * Adds the entries writeTo wrote; no listener is told.
     */
    synchronized void readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            // The status is stored by enum name, so renaming a CacheState constant makes older
            // files fail to load.
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.path = in.readUTF();
            item.progress = in.readInt();
            // Read entries are added to any already present rather than replacing the whole map.
            put(key, item);
        }
    }

    /**
     * Returns the live entry, so callers change it only while holding the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds the entry as the most recently used and evicts the eldest ones beyond maxEntries.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The iterator starts at the eldest entry; with a negative maxEntries even an empty map
        // exceeds it, and hasNext ends the loop.
        while (items.size() > maxEntries && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            deleteFile(eldest.getKey(), eldest.getValue().path);
        }
    }

    /**
     * Deletes an evicted entry's file, if it has one, and reports the result to deleteCallback.
     */
    private void deleteFile(final String uri, final String path) {
        // Entries with no path, or whose file is already gone, are dropped with no callback.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // The field is read when deletion completes, so a callback set after the
                    // eviction is still told.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    private void changed(String key, CacheItem.CacheState state) {
        // Read once into a local, so a listener cleared on another thread between the check and
        // the call is never invoked as null.
        AudioCacheControl.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.status = item.status;
        result.cached = item.cached;
        result.fileName = item.fileName;
        result.path = item.path;
        result.progress = item.progress;
        return result;
    }
}
