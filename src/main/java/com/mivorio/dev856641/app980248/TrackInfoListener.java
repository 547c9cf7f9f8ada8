package com.mivorio.dev856641.app980248;

/**
 * Receives the result of AssetInfoTask or MetadataFetchTask on the main thread.
 */
public interface TrackInfoListener {

    /**
     * info is null when the file's metadata could not be read.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
