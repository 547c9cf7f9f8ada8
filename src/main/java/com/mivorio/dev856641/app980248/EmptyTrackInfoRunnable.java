package com.mivorio.dev856641.app980248;

/*
 * Sets up the track info text and displays the track info in the UI.
 */
final class EmptyTrackInfoRunnable implements Runnable {

    private final Audio538968 owner;
    private final AudioItem item;

    EmptyTrackInfoRunnable(Audio538968 activity, AudioItem audioItem) {

        owner = activity;
        item = audioItem;
    }

    /**
     * Sets the same fields as TrackInfoLoadedListener does with null info. Keep the two in step
     * when fields are added.
     */
    @Override
    public final void run() {

        // Dialog 3 is removed before dialog 2 is shown.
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

        // The info is now being shown
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
