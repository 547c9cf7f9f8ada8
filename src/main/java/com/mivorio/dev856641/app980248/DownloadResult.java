/*
 * Holds a stream server's listener counts, bitrate, status and song title, as fields filled in by
 * DownloadTask. One shared, all-zero instance stands for no data.
 */
package com.mivorio.dev856641.app980248;

/**
 * A stream server's statistics as its SHOUTcast v1 status page (7.html) reports them. empty() is
 * the one "no statistics" result: the screens compare with it by identity and then show the
 * track's title only.
 */
public class DownloadResult {

    /**
     * Built once, so every empty() call returns the same object and identity tests against it
     * work.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** Non-zero when the server reports the stream online. */
    public int serverStatus;
    String streamTitle = "";

    /**
     * The song now playing, "" when unknown.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }
}
