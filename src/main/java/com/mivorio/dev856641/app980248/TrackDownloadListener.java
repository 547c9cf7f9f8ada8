package com.mivorio.dev856641.app980248;

final class TrackDownloadListener implements DownloadTask.DownloadListener {

    final Audio538966 owner;
    final AudioItem item;

    TrackDownloadListener(Audio538966 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onDownloadComplete(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onDownloadError(String url, int errorCode) {
        // The url is kept in lastFailedUrl only for error codes -3 and -1. Other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastFailedUrl = url;
        }
    }
}
