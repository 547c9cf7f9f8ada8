package com.mivorio.dev856641.app980248;

final class TrackDownloadListener implements DownloadTask.DownloadListener {

    final Audio538966 owner;
    final AudioItem item;

    TrackDownloadListener(Audio538966 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public void onDownloadComplete(DownloadResult dr) {
        owner.showTrackInfo(item, dr);
    }

    @Override
    public void onDownloadError(String lastBadHtml, int error) {
        // lastBadHtml is kept only for error codes -3 and -1. Other errors are dropped.
        if (error == -3 || error == -1) {
            owner.lastBadHtml = lastBadHtml;
        }
    }
}
