/*
 * Runnable that shows track info for an item without a lookup: it closes dialog 3, clears the
 * pending task and item, fills title and description from the item, blanks artist, album, year and
 * shoutcast, resets the scroll, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev856641.app980248;

final class Audio538970ShowInfoTask implements Runnable {
  final Audio538970 activity;
  final AudioItem item;

  Audio538970ShowInfoTask(Audio538970 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfoTask();
    activity.clearTrackInfoItem();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
