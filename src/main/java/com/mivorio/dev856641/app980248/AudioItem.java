/*
 * Holds one playlist track's metadata and classifies it by TrackType for the player and the cache.
 * isAsset, isWebLink and isDownloadable decide where playback reads from and whether a download is
 * possible, and isSameTrack compares items by source alone. Items travel between components as
 * Parcelables whose field order is fixed by writeToParcel and createFromParcel.
 */
package com.mivorio.dev856641.app980248;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. source is the track's URI: an asset file name (under the playlist's
 * audio folder), a remote file or live stream URL, or a feed URL. It is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track a playlist's type array names, in lower case: asset, file, stream, feed.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            // The name is trimmed and upper-cased with a fixed locale, so " Stream " becomes
            // STREAM on any device; an unknown name throws IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * With a null source this sentinel is not the same track as any item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public String source;
    public TrackType type;

    public AudioItem(String source, String title, String description, TrackType type) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A sentinel that is the same track as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; assets are local and streams never end.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isWebLink();
    }

    public boolean isWebLink() {
        return type != TrackType.ASSET && source != null
                && (source.startsWith("http://") || source.startsWith("https://"));
    }

    /**
     * Two items are the same track when they have the same source; an item without a source is
     * the same track as nothing.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && source != null && source.equals(other.source);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so they read source, title and
            // description in the order writeToParcel wrote them, followed by type, artist, album
            // and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
