/*
 * Opens the source in a MediaMetadataRetriever during doInBackground, builds a TrackInfo from it
 * and releases the retriever. It then passes that TrackInfo, or null, to the listener in
 * onPostExecute.
 */
package com.mivorio.dev856641.app980248;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote or local track's artist, album and year from its URL or path. Reports null when
 * the file's metadata could not be read.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    private final TrackInfoListener listener;
    /**
     * Stays null when setDataSource or the TrackInfo constructor throws.
     */
    private TrackInfo info;

    public MetadataFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... sources) {
        String source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // setDataSource reports an unreadable source with a RuntimeException such as
        // IllegalArgumentException, so only runtime exceptions are caught, and info stays null.
        try {
            // setDataSource(String) opens a local path only; a URL needs the headers variant.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            info = new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Released on every path, success or failure, to free the native retriever.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        listener.onTrackInfoLoaded(info);
    }
}
