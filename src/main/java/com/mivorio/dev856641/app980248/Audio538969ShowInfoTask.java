/*
 * Fills the screen's track-info fields from the item alone and opens dialog 2, after removing
 * dialog 3 and calling clearTrackInfoTask. All fields and showingTrackInfo are set before
 * showDialog(2) runs, so they are already in place when the dialog opens.
 */
package com.mivorio.dev856641.app980248;

/**
 * Fallback that shows only the item's own title and description, with the other fields blanked.
 */
final class Audio538969ShowInfoTask implements Runnable {

	final Audio538969 outer;
	final AudioItem item;

	Audio538969ShowInfoTask(Audio538969 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		// The item is dropped before the fields are filled.
		this.outer.clearTrackInfoItem();
		this.outer.trackInfoTitle = item.title;
		// These are blanked rather than left over from an earlier item.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
