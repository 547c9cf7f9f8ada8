/*
 * Reads an asset's metadata in the background from a slice of a file descriptor into a TrackInfo,
 * then hands the result to a listener on the main thread. doInBackground owns the descriptor: in
 * every case it releases the retriever and closes the descriptor. The result travels through the
 * info field rather than the return value, so info stays null when setDataSource or the TrackInfo
 * constructor throws.
 */
package com.mivorio.dev856641.app980248;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's artist, album and year through the descriptor the screen opened, and
 * closes it. Reports null when the file's metadata could not be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;
    private TrackInfo info;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read. The one caller passes a single value from
        // AssetManager.openFd.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can point into a larger
            // shared file, so the retriever must read only that slice.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            info = new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Release and close each have their own try, so a failure in the first still lets
                // the descriptor close.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Runs on the main thread. info is null when reading failed, so the listener must accept
        // null.
        listener.onTrackInfoLoaded(info);
    }
}
