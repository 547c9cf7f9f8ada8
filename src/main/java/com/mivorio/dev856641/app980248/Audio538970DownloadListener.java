/*
 * Passes one AudioItem's download outcome to Audio538970: completion shows that item's track info,
 * and only error codes -3 and -1 store the URL in lastFailedUrl. Other codes are ignored.
 */
package com.mivorio.dev856641.app980248;

final class Audio538970DownloadListener implements DownloadTask.DownloadListener {
  final Audio538970 activity;
  final AudioItem item;

  Audio538970DownloadListener(Audio538970 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onDownloadError(String url, int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      activity.lastFailedUrl = url;
    }
  }
}
