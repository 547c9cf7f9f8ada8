/*
 * Downloads a URL to a file on the IntentService worker thread, one queued request at a time, and
 * reports start, progress, completion, errors and cancellation as local broadcasts that carry the
 * request's extras. onHandleIntent reads the request, downloadFile holds a Wi-Fi lock around
 * DownloadHelper.download, and a DownloadProgress listener turns progress callbacks into
 * broadcasts. Cancel intents are handled at once in onStartCommand on the main thread. That
 * handling sets the volatile flags that the worker thread and the listener read, so fromUri,
 * timestamp, cancelled and callback are shared between the two threads.
 */
package com.mivorio.dev856641.app980248;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it was downloaded or already present and kept. Returns null
     * after an IOException or with a null argument. A directory target whose filename cannot be
     * guessed throws IllegalArgumentException instead.
     */
    private File downloadFile(@NonNull String fromUri, @NonNull String toPath,
                              @Nullable String acceptHeader, @Nullable Collection<String> unacceptableMimeTypes,
                              boolean overwrite, @Nullable Intent requestIntent) {

        if (fromUri == null || toPath == null) return null;

        File outputFile = new File(toPath);

        if (outputFile.isDirectory()) {
            // The name comes from the URL, so a URL ending in /files/b.zip with toPath a directory
            // saves to b.zip inside that directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                outputFile = new File(outputFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // With overwrite false, an existing file is returned with no download and no downloading
        // broadcast, and onHandleIntent then reports it as finished.
        if (!overwrite && outputFile.exists()) return outputFile;

        // Keep Wi-Fi awake while the download runs
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in the finally block
                // frees it whatever happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, outputFile.getAbsolutePath(), requestIntent);
            // Kept in a field so that onStartCommand and onDestroy, on another thread, can flag
            // this listener as cancelled mid-download.
            callback = new DownloadProgress(fromUri, new Intent(requestIntent));
            DownloadHelper.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, callback);

            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException becomes an error broadcast; other exceptions still pass through the
            // finally block and propagate.
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return null;
    }

    /**
     * Set in onCreate, and every broadcast method sends through it.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unlike the downloading, progress and finished broadcasts, this one and broadcastError copy
     * extras straight from the Intent. The FROM_URI put afterwards overrides any copied value.
     */
    private void broadcastCancelled(@Nullable String fromUri, @Nullable Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(@NonNull String fromUri, @NonNull String toPath, @Nullable Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(@Nullable String fromUri, @Nullable String errorMessage,
                                @Nullable Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastFinished(@NonNull String fromUri, @NonNull String toPath,
                                   @Nullable Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the worker thread for each queued intent. A null URI or path yields an error
     * broadcast; otherwise the result of downloadFile decides between the cancelled and finished
     * broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no download.
        if ("com.mivorio.dev856641.app980248.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FROM_URI");
        // Stored so onStartCommand can ignore cancels older than this request; 0 means no
        // timestamp was sent.
        timestamp = intent.getLongExtra("com.mivorio.dev856641.app980248.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev856641.app980248.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev856641.app980248.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file result, so a cancelled download reports cancelled even if
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (outputFile != null) {
            broadcastFinished(fromUri, outputFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Written by the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile DownloadProgress callback;

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev856641.app980248.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev856641.app980248.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev856641.app980248.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored
                boolean proceed = true;
                // For example, a cancel stamped 100 against a download stamped 200 is ignored,
                // while a zero on either side skips the check.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) proceed = false;
                // && binds tighter than ||, so a cancel without a URI stops whatever is running
                // regardless of timestamps. One with a URI must be non-empty, match the current
                // URI and pass the timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && proceed) {
                    cancelled = true;
                    if (callback != null) callback.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are passed on too, so the service stops once the queue is done;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener makes a running download stop at its next progress check, since
        // onProgress then returns true.
        cancelled = true;
        if (callback != null) callback.cancelled = true;
        super.onDestroy();
    }

    /**
     * Listener handed to DownloadHelper; it relays progress through the service's
     * broadcastProgress and signals cancellation through its return value.
     */
    final class DownloadProgress implements DownloadHelper.ProgressListener {
        private String fromUri;
        private Intent requestIntent;

        DownloadProgress(@NonNull String fromUri, @Nullable Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * Set from the main thread by onStartCommand or onDestroy and read on the worker thread.
         */
        volatile boolean cancelled;

        // Returns true when the download should stop
        @Override
        public boolean onProgress(long bytesRead) {
            if (!cancelled) broadcastProgress(fromUri, bytesRead, totalBytes, requestIntent);
            return cancelled;
        }

        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getChunkSize() {
            // Five percent of the total, but at least 2 MiB. A 100 MiB total (104857600 bytes)
            // gives 5242880, while 10 MiB gives 524288 and so falls back to 2097152, as does a
            // total of 0.
            return Math.max((int) (0.05 * totalBytes),
                    2097152);
        }
    }

    private void broadcastProgress(@NonNull String fromUri, long progressBytes, long totalBytes,
                                   @Nullable Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev856641.app980248.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so the FROM_URI, PROGRESS_BYTES and TOTAL_BYTES values put
        // after them take precedence.
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.mivorio.dev856641.app980248.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev856641.app980248.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
