/*
 * Bridges one item's download to the Audio538969 screen: a finished download goes with that item
 * to showTrackInfo, and an error coded -3 or -1 stores its URL in the screen's lastFailedUrl.
 */
package com.mivorio.dev856641.app980248;

/**
 * Download listener for one item. Success shows that item's track info.
 */
final class Audio538969DownloadListener implements DownloadTask.DownloadListener {

	final Audio538969 outer;
	final AudioItem item;

	Audio538969DownloadListener(Audio538969 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		this.outer.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onDownloadError(String url, int errorCode)
	{
		// Other codes leave lastFailedUrl unchanged.
		if(errorCode == -3 || errorCode == -1)
		{
			this.outer.lastFailedUrl = url;
		}
	}

}
