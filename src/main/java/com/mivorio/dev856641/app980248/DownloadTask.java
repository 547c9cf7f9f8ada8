/*
 * Runs as a TrackInfoTask on a stream URL. doInBackground fetches the server's 7.html page and
 * parses it into a DownloadResult, keeping an error code if either step fails. onPostExecute then
 * reports to the listener. The listener always gets onDownloadComplete, with
 * DownloadResult.empty() after an error, so both outcomes end in one place.
 */
package com.mivorio.dev856641.app980248;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's statistics from its server's SHOUTcast v1 status page, 7.html at the
 * stream's scheme, host and port. The page's body reads
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, and
 * the song title may itself hold commas.
 */
public class DownloadTask extends TrackInfoTask<String> {

    public interface DownloadListener {
        void onDownloadComplete(DownloadResult result);

        /**
         * errorCode is -1 when the page could not be fetched and -3 when it could not be read.
         * onDownloadComplete(DownloadResult.empty()) follows.
         */
        void onDownloadError(String url, int errorCode);
    }

    /**
     * Captures everything between the first <body> and the last </body>: .* is greedy, and DOTALL
     * lets it match line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    private String streamUrl;
    /**
     * Null until a page has been parsed; onPostExecute takes null as the signal for the error
     * path.
     */
    private DownloadResult result;
    private int errorCode;

    public DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... streamUrls) {
        // Only the first URL is read; any further arguments are ignored.
        streamUrl = streamUrls[0];
        try {
            result = readStatusPage(fetchStatusPage(streamUrl));
            if (result == null) {
                errorCode = -3;
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (result == null) {
            listener.onDownloadError(streamUrl, errorCode);
            result = DownloadResult.empty();
        }
        listener.onDownloadComplete(result);
    }

    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            // A SHOUTcast server answers a client that does not name itself a browser with the
            // stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            // Only 200 is accepted; any other status fails the fetch, which doInBackground turns
            // into error code -1.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + ": " + statusPage);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server names.
                return page.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The statistics in the page's body, or null when the body is missing, has fewer than seven
     * values or a number that is not one.
     */
    static DownloadResult readStatusPage(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title. Example: "5,1,9,100,42,128,Artist,
        // Song" gives six numbers and the title "Artist, Song".
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            // The order follows the page: the second value is the stream status, not a listener
            // count.
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.serverStatus = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Not trimmed, so any spaces around the title are kept.
        result.streamTitle = values[6];
        return result;
    }
}
