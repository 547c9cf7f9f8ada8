package com.mivorio.dev856641.app980248;

/*
 * Listens for the result of a download attempt for the given item and stores
 * the results when the result is received.
 */
final class TrackInfoDownloadListener implements DownloadTask.DownloadListener {

    private final Audio538968 owner;
    private final AudioItem item;

    TrackInfoDownloadListener(Audio538968 activity, AudioItem audioItem) {

        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        // Hands the result to the owner, which stores it for this item.
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {

        // Only error codes -3 and -1 keep the url in lastFailedUrl. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastFailedUrl = url;
        }
    }
}
