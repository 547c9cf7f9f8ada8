/*
 * Copies three metadata keys out of a MediaMetadataRetriever into public fields at construction,
 * replacing each absent key with an empty string so callers can show the fields without null
 * checks.
 */
package com.mivorio.dev856641.app980248;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year as its file's metadata gives them; a missing value is "".
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /**
     * Reads the values from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String extract(MediaMetadataRetriever retriever, int metadataKey) {
        String value = retriever.extractMetadata(metadataKey);
        // extractMetadata returns null for a key the file lacks.
        return value != null ? value : "";
    }
}
