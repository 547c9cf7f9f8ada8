package com.mivorio.dev856641.app980248;

/**
 * Download listener for one item. Success shows that item's track info.
 */
final class Audio538969DownloadListener implements com.mivorio.dev856641.app980248.DownloadTask.DownloadListener {

	final com.mivorio.dev856641.app980248.Audio538969 outer;
	final com.mivorio.dev856641.app980248.AudioItem item;

	Audio538969DownloadListener(com.mivorio.dev856641.app980248.Audio538969 outer, com.mivorio.dev856641.app980248.AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		this.outer.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onDownloadError(String data, int notificationId)
	{
		// Other codes leave lastBadHtml unchanged.
		if(notificationId == -3 || notificationId == -1)
		{
			this.outer.lastBadHtml = data;
		}
	}

}
