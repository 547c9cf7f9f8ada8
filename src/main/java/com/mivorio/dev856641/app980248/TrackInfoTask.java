package com.mivorio.dev856641.app980248;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups (DownloadTask, AssetInfoTask, MetadataFetchTask), so a
 * screen can keep the one running in a single field and cancel it. Each lookup runs off the main
 * thread and reports to its listener in onPostExecute, on the main thread; a cancelled lookup
 * reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {
}
