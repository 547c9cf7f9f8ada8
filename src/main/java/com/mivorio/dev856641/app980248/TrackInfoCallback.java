/*
 * Handles loaded track info for an AudioItem: it closes dialog 3, clears the owner's task, fills
 * the owner's track info fields from the item and the result, resets the scroll and shows dialog
 * 2.
 */
package com.mivorio.dev856641.app980248;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio538966 owner;
    final AudioItem item;

    TrackInfoCallback(Audio538966 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Runs after the fields have been filled from the item.
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }
}
