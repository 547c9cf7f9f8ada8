package com.mivorio.dev856641.app980248;

final class TrackInfoResetRunnable implements Runnable {

    final Audio538966 owner;
    final AudioItem item;

    TrackInfoResetRunnable(Audio538966 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Does the same as the null path of TrackInfoCallback. Here clearTrackInfoItem runs
        // before the fields are set.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
