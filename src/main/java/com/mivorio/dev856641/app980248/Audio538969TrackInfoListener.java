/*
 * Takes one item's track-info lookup result and shows it in the screen's dialog 2, filling the
 * fields from the item and from the loaded TrackInfo. Unlike Audio538969ShowInfoTask, it calls
 * clearTrackInfoItem only after the fields are filled, just before showDialog(2).
 */
package com.mivorio.dev856641.app980248;

final class Audio538969TrackInfoListener implements TrackInfoListener {
	final Audio538969 outer;
	final AudioItem item;

	Audio538969TrackInfoListener(Audio538969 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * The title and description always come from the item. Artist, album and year are blanked when
	 * trackInfo is null.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		// The Shoutcast text is cleared on this path whatever trackInfo holds.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		// The new info starts scrolled to the top.
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.clearTrackInfoItem();
		this.outer.showDialog(2);
	}

}
