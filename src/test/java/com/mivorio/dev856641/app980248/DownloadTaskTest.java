/*
 * Checks how DownloadTask turns a stream server's status page into a DownloadResult, and what it
 * reports when the page cannot be fetched. The async work is made synchronous by an executor that
 * runs each command in place. run then idles the main looper so the listener's callbacks land in
 * reports: results as themselves, errors as a code-and-URL string. The static readStatusPage is
 * also called directly on hand-made pages.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/** The reading of a stream server's 7.html status page and DownloadTask's error codes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /**
     * Both kinds of callback go into one list, so their order and count can be checked together.
     */
    final List<Object> reports = new ArrayList<Object>();

    @Before
    public void setUp() {
        // Started before each test; the stream URL in the first test points at its BASE_URL.
        LocalMediaServer.start();
        // The lookup runs on the calling thread; its report still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    void run(String streamUrl) {
        new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onDownloadComplete(DownloadResult result) {
                reports.add(result);
            }

            @Override
            public void onDownloadError(String url, int errorCode) {
                reports.add(errorCode + " " + url);
            }
        }).execute(streamUrl);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() {
        // The task is handed the stream's own URL, and exactly one report, a DownloadResult, is
        // expected.
        run(LocalMediaServer.BASE_URL + "/stream");
        DownloadResult result = (DownloadResult) reports.get(0);
        assertEquals(1, reports.size());
        assertEquals(1, result.serverStatus);
        assertEquals(LocalMediaServer.MAX_LISTENERS, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals(LocalMediaServer.NOW_PLAYING, result.getStreamTitle());
    }

    @Test
    public void readsEachValueInItsPlaceAndKeepsCommasInTheTitle() {
        // The body holds six numbers and then the title. Only the first six commas split fields,
        // so the remainder, Artist, The - Song, Part 2, stays whole. The fields are read in the
        // order the assertion lists: current listeners, status, peak, max, unique, bitrate.
        DownloadResult result = DownloadTask.readStatusPage(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                        + "<BODY>3,0,7,50,5,64,Artist, The - Song, Part 2</BODY></HTML>");
        assertEquals(Arrays.asList(3, 0, 7, 50, 5, 64), Arrays.asList(result.currentListeners,
                result.serverStatus, result.peakListeners, result.maxListeners,
                result.uniqueListeners, result.bitrate));
        assertEquals("Artist, The - Song, Part 2", result.getStreamTitle());
    }

    @Test
    public void aShortOrMalformedPageIsNotRead() {
        // Each is refused with null rather than a partial result: six fields with no title, a
        // non-numeric third field, and text with no body tags around it.
        assertNull(DownloadTask.readStatusPage("<html><body>3,1,7,50,5,64</body></html>"));
        assertNull(DownloadTask.readStatusPage("<html><body>3,1,seven,50,5,64,Song</body></html>"));
        assertNull(DownloadTask.readStatusPage("3,1,7,50,5,64,Song"));
    }

    @Test
    public void aPageThatCannotBeFetchedReportsMinusOneThenTheEmptyResult() {
        // An RTSP stream has no status page over HTTP.
        String url = "rtsp://localhost:18089/stream";
        run(url);
        // The error comes first, with code -1 and the URL, and is then followed by a completion
        // carrying DownloadResult.empty(), so a listener hears both.
        assertEquals(Arrays.asList("-1 " + url, DownloadResult.empty()), reports);
    }
}
