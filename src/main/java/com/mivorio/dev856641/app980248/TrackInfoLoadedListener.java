package com.mivorio.dev856641.app980248;

/*
 * Listens for when the item's track info has been obtained. Stores the
 * result and shows it.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

    private final Audio538968 owner;
    private final AudioItem item;

    TrackInfoLoadedListener(Audio538968 activity, AudioItem audioItem) {

        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {

        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);

        owner.clearTrackInfoTask();

        // Store the found info
        owner.trackInfoTitle = item.title;

        // With null info, artist, album and year become empty strings, so only the item's title
        // and description remain.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;

        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always cleared, because TrackInfo supplies no value for it here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();

        // The info is now being shown
        owner.showingTrackInfo = true;

        // The item is dropped only after the fields are set.
        owner.clearTrackInfoItem();

        owner.showDialog(2);
    }
}
