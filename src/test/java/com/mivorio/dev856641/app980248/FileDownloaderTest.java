/*
 * Exercises the FileDownloader IntentService against LocalMediaServer: a full download, a cancel
 * that arrives mid-download, cancels that match nothing, an HTML answer that must be refused, and
 * the progress chunk size. listen registers a local receiver for the downloader's broadcasts, and
 * actions trims each action to its last segment for short checks. An IntentService works on its
 * own looper, so idle first drains that worker looper, found by thread name, and then the main
 * looper, where local broadcasts are delivered. downloadIntent assembles the extras FileDownloader
 * reads.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    static final String P = "com.mivorio.dev856641.app980248.";
    /**
     * Every download except the cancelled one fetches this path from the local server.
     */
    static final String AUDIO = LocalMediaServer.BASE_URL + "/audio/track1.mp3";

    @Before
    public void startServer() {
        LocalMediaServer.start();
    }

    /** Collects the local broadcasts with the given actions, as the app's receivers get them. */
    static List<Intent> listen(String... actions) {
        // Returned at once and filled in as broadcasts arrive on the main looper, so it is read
        // only after idle.
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Lets intents that carry CATEGORY_DEFAULT still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> result = new ArrayList<String>();
        // Keeps the text after the last dot; for example, an action ending in .broadcast.PROGRESS
        // yields PROGRESS.
        for (Intent intent : intents) result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return result;
    }

    /** Waits for the IntentService worker named name, then delivers what it posted to the main thread. */
    static void idle(String name) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // IntentService names its worker thread IntentService[name], and that worker's queued
            // intents must run before the main looper can deliver what they posted. A service
            // whose worker bears another name is not idled here.
            if (looper.getThread().getName().equals("IntentService[" + name + "]")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app started, as the system would, until none is left. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService takes the next intent off the queue. Services started while one
        // runs join the queue and are handled on a later turn, so the loop ends only when the
        // queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The class comes from the component the intent names, so only intents with an
            // explicit component can be run this way.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each intent gets a new service instance, hence startup id 1 every time; idle then
            // uses the simple class name as the worker's name.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            idle(type.getSimpleName());
        }
    }

    static Intent downloadIntent(String uri, File to, ArrayList<String> unacceptable) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.TO_PATH", to.getAbsolutePath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        // FileDownloader refuses an answer whose type is on this list, as
        // htmlAnswerEndsInErrorWithNoFile shows.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        return intent;
    }

    private static List<Intent> listenToDownloader() {
        // Broadcast actions sit under FileDownloader, while the extras share only the app prefix.
        String b = P + "FileDownloader.broadcast.";
        return listen(b + "DOWNLOADING", b + "PROGRESS", b + "DOWNLOADED", b + "CANCELLED", b + "ERROR");
    }

    private static File target(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    @Test
    public void downloadBroadcastsProgressAndLeavesTheFile() {
        List<Intent> received = listenToDownloader();
        File file = target("track1.mp3");

        Robolectric.buildService(FileDownloader.class,
                downloadIntent(AUDIO, file, new ArrayList<String>(Arrays.asList("text/html")))).create().startCommand(0, 1);
        idle("FileDownloader");

        // Exactly one PROGRESS arrives between DOWNLOADING and DOWNLOADED. Its progress and total
        // bytes are equal, and both match the file left on disk.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(received));
        Intent progress = received.get(1);
        assertEquals(file.length(), progress.getLongExtra(P + "extra.PROGRESS_BYTES", -1));
        assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", -1));
        assertTrue(file.length() > 0);
        assertEquals(file.getAbsolutePath(), received.get(2).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cancelForTheRunningUriEndsItWithNoFile() throws Exception {
        List<Intent> received = listenToDownloader();
        File file = target("track2.mp3");
        // inDownload tells the test thread that the worker has reached the MIME check. cancelSent
        // holds the worker there until the CANCEL has been handed to the service.
        final CountDownLatch inDownload = new CountDownLatch(1);
        final CountDownLatch cancelSent = new CountDownLatch(1);
        // DownloadHelper checks this list once the answer's headers are in and before the body is
        // read: the worker waits there until the CANCEL has arrived.
        ArrayList<String> unacceptable = new ArrayList<String>(Arrays.asList("text/html")) {
            @Override
            public boolean contains(Object o) {
                inDownload.countDown();
                try {
                    cancelSent.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Delegates after the wait, so text/html is still refused and audio still passes.
                return super.contains(o);
            }
        };
        String uri = LocalMediaServer.BASE_URL + "/audio/track2.mp3";
        // The controller is kept so the CANCEL reaches the same service instance that runs the
        // download.
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, downloadIntent(uri, file, unacceptable)).create();
        controller.startCommand(0, 1);
        // Blocks the test thread until the worker, started by startCommand, is inside contains.
        assertTrue(inDownload.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", uri);
        // Sent to the same service with the running URI and startup id 2 while the worker is still
        // held.
        controller.withIntent(cancel).startCommand(0, 2);
        // Released only after startCommand has returned, so the worker resumes with the cancel
        // already taken.
        cancelSent.countDown();
        idle("FileDownloader");

        // The download ends as CANCELLED, never reaches DOWNLOADED, and leaves no file at the
        // target path.
        assertTrue(actions(received).contains("CANCELLED"));
        assertFalse(actions(received).contains("DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void aCancelWithNoExtrasOrForAnotherUriIsNoDownload() {
        // The first CANCEL has no FROM_URI, and the second names a URI that is not being
        // downloaded. Together they yield a single CANCELLED and nothing else, so neither starts a
        // download.
        List<Intent> received = listenToDownloader();
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class,
                new Intent(P + "FileDownloader.action.CANCEL")).create().startCommand(0, 1);
        Intent other = new Intent(P + "FileDownloader.action.CANCEL");
        other.putExtra(P + "extra.FROM_URI", AUDIO);
        controller.withIntent(other).startCommand(0, 2);
        idle("FileDownloader");

        assertEquals(Arrays.asList("CANCELLED"), actions(received));
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFile() {
        List<Intent> received = listenToDownloader();
        File file = target("page.mp3");

        Robolectric.buildService(FileDownloader.class, downloadIntent(LocalMediaServer.BASE_URL + "/page.html", file,
                new ArrayList<String>(Arrays.asList("text/html")))).create().startCommand(0, 1);
        idle("FileDownloader");

        // The answer's type, text/html, is on the unacceptable list. The download goes straight
        // from DOWNLOADING to ERROR, the message names the type, and no file is created.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions(received));
        assertTrue(received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
    }

    @Test
    public void chunkIsFivePercentOfTheTotalButAtLeastTwoMegabytes() {
        // DownloadProgress is an inner class, so it needs an enclosing FileDownloader; a null
        // second argument is enough for computing the chunk size.
        FileDownloader.DownloadProgress progress = new FileDownloader().new DownloadProgress(AUDIO, null);
        // 5% of 100000000 is 5000000, which is above the floor. With a total of 0, 5% is 0, so the
        // floor of 2097152 bytes (2 MiB) applies.
        progress.setTotalBytes(100000000);
        assertEquals(5000000, progress.getChunkSize());
        progress.setTotalBytes(0);
        assertEquals(2097152, progress.getChunkSize());
    }
}
