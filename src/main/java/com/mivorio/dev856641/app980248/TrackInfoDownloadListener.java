package com.mivorio.dev856641.app980248;

/*
 * Listens for the result of a download attempt for the given item and stores
 * the results when the result is received.
 */
final class TrackInfoDownloadListener implements DownloadTask.DownloadListener {

    private final Audio538968 owner;
    private final AudioItem item;

    TrackInfoDownloadListener(Audio538968 ns, AudioItem audioItem) {

        owner = ns;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        // Hands the result to the owner, which stores it for this item.
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String resultText, int resultCode) {

        // Only result codes -3 and -1 keep resultText in lastBadHtml. All other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            owner.lastBadHtml = resultText;
        }
    }
}
