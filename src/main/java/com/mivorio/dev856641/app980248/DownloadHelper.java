/*
 * Copies one HTTP response body into a file on the calling thread, which must not be the main
 * thread, since Android refuses network access there. download checks the status and content type
 * first, then gives the listener the size and asks for its chunk size. It then reads in 8 KB
 * blocks, writing each one and calling onProgress whenever a chunk's worth has arrived since the
 * last report. The listener's return value can end the copy early.
 */
package com.mivorio.dev856641.app980248;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP on the calling thread.
 */
final class DownloadHelper {

    interface ProgressListener {
        /**
         * Called with the Content-Length, or 0 when the server sends none, before getChunkSize.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Bytes to read between two onProgress calls.
         */
        int getChunkSize();

        /**
         * Called after each chunk and after the last, shorter one. Returns true when the download
         * should stop.
         */
        boolean onProgress(long bytesRead);
    }

    private DownloadHelper() {
    }

    /**
     * Sends a GET with the given Accept header and writes the answer to outputFile. A status other
     * than 2xx or a content type in unacceptableMimeTypes (an error page in place of the file)
     * throws IOException. A download stopped by the listener returns normally. On an error or a
     * stop the partial file is deleted, so only a complete file is ever left at outputFile.
     */
    static void download(@NonNull String fromUri, @NonNull File outputFile, @Nullable String acceptHeader,
                         @Nullable Collection<String> unacceptableMimeTypes,
                         @NonNull ProgressListener listener) throws IOException {
        // openConnection does not connect; getResponseCode below sends the request and reads the
        // status.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Example: a 304 or 404 throws here, before outputFile is created, so no file is
            // written or deleted.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is compared as "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // Stays 0 when there is no Content-Length header, as with chunked transfer, so the
            // listener has to treat 0 as unknown.
            long totalBytes = 0;
            String contentLength = connection.getHeaderField("Content-Length");
            if (contentLength != null) {
                totalBytes = Long.parseLong(contentLength.trim());
            }
            listener.setTotalBytes(totalBytes);
            // Asked only after setTotalBytes, so the chunk size may depend on the total.
            int chunkSize = listener.getChunkSize();

            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(outputFile);
                // Turns true only after the loop ends without a stop; an exception from read or
                // write leaves it false, and the finally below deletes the file.
                boolean complete = false;
                try {
                    byte[] buffer = new byte[8192];
                    long bytesRead = 0;
                    long reported = 0;
                    boolean stopped = false;
                    int n;
                    while (!stopped && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytesRead += n;
                        // Reports at chunk boundaries measured from the last report, not on every
                        // read. Example: with chunkSize 20000 and full 8192-byte reads, reports
                        // come at 24576 and 49152, and the rest is reported after the loop.
                        if (bytesRead - reported >= chunkSize) {
                            reported = bytesRead;
                            stopped = listener.onProgress(bytesRead);
                        }
                    }
                    // The last, shorter chunk is reported too.
                    if (!stopped && bytesRead > reported) {
                        stopped = listener.onProgress(bytesRead);
                    }
                    complete = !stopped;
                } finally {
                    try {
                        out.close();
                    } finally {
                        // Runs even when close throws, so a stopped or failed copy does not leave
                        // its partial file behind.
                        if (!complete) {
                            outputFile.delete();
                        }
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
