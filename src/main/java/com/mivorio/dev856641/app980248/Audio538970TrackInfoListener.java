/*
 * Receives a track-info lookup result for one item and shows it on Audio538970 in the same steps
 * as Audio538970ShowInfoTask, except that artist, album and year come from the TrackInfo. The item
 * is held in this listener's own field, so clearing the activity's item near the end does not
 * affect the title and description already copied.
 */
package com.mivorio.dev856641.app980248;

final class Audio538970TrackInfoListener implements TrackInfoListener {
  final Audio538970 activity;
  final AudioItem item;

  Audio538970TrackInfoListener(Audio538970 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.clearTrackInfoTask();
    activity.trackInfoTitle = item.title;
    // A null result falls back to empty strings, so the dialog shows only the title and
    // description.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.clearTrackInfoItem();
    activity.showDialog(2);
  }
}
