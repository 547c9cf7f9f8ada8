/*
 * Deletes the given paths in doInBackground and hands one combined result to the callback in
 * onPostExecute.
 */
package com.mivorio.dev856641.app980248;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread, where the callback
 * may update the cache and send broadcasts.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Succeeds only if every path given was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= goes on after a failure, so every path is tried. A single false from delete, such
            // as for a missing file, makes the whole result false; no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
