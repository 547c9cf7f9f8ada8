/*
 * Unlike a SHOUTcast station's endless stream, /stream sends one fixed 4 KiB body and closes. A
 * client therefore counts as a current listener only while that body is being sent. The status
 * page's STATUS and BITRATE fields are fixed at 1 and 128 rather than read from a live source.
 */
package com.mivorio.dev856641.app980248;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the audio and streaming host the playlists point at: a small local HTTP server on
 * http://localhost:18089 serving audio files (/audio/NAME.mp3, bodies derived from the name, not
 * real MP3), a podcast feed (/feed.rss), a live-stream stand-in (/stream), its SHOUTcast v1
 * status page (/7.html, counted from the /stream connections it served) and an HTML page
 * (/page.html). Anything else is 404.
 */
public class LocalMediaServer implements HttpHandler, ThreadFactory {

    public static final String BASE_URL = "http://localhost:18089";
    public static final int PORT = 18089;
    /** The station's configured listener limit and now-playing title, as on the status page. */
    public static final int MAX_LISTENERS = 32;
    public static final String NOW_PLAYING = "Local Radio - Evening Mix";

    private static final int AUDIO_LENGTH = 16 * 1024;
    private static boolean started;

    private static int currentListeners;
    private static int peakListeners;
    private static final Set<String> listenerAddresses = new HashSet<String>();

    /**
     * Starts the server once per JVM; later calls do nothing. A port already taken is taken to
     * be this server started by another class loader (Robolectric loads one per sandbox).
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalMediaServer handler = new LocalMediaServer();
                    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
                    server.createContext("/", handler);
                    server.setExecutor(Executors.newCachedThreadPool(handler));
                    // The dispatcher thread takes its daemon flag from this thread.
                    server.start();
                } catch (BindException e) {
                    // Already serving.
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "LocalMediaServer");
        t.setDaemon(true);
        return t;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/audio/[^/]+\\.mp3")) {
            byte[] body = new byte[AUDIO_LENGTH];
            new Random(path.hashCode()).nextBytes(body);
            send(exchange, "audio/mpeg", body);
        } else if (path.equals("/page.html")) {
            send(exchange, "text/html", ("<html><head><title>Local Radio</title></head>"
                    + "<body><p>Not an audio file.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/feed.rss")) {
            send(exchange, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stream")) {
            listenerConnected(exchange.getRemoteAddress().getAddress().getHostAddress());
            try {
                byte[] body = new byte[AUDIO_LENGTH / 4];
                new Random(NOW_PLAYING.hashCode()).nextBytes(body);
                send(exchange, "audio/mpeg", body);
            } finally {
                listenerDisconnected();
            }
        } else if (path.equals("/7.html")) {
            send(exchange, "text/html", ("<html><body>" + status() + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    private static synchronized void listenerConnected(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        // Addresses are never removed, so UNIQUE counts every address that has connected during
        // this JVM's run, whereas a SHOUTcast server reports only the unique listeners currently
        // connected.
        listenerAddresses.add(address);
    }

    private static synchronized void listenerDisconnected() {
        currentListeners--;
    }

    /** CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE as a SHOUTcast v1 server reports them. */
    private static synchronized String status() {
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + ",128," + NOW_PLAYING;
    }

    private static String feed() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                + "<channel>\n"
                + "<title>Local Podcast</title>\n"
                + "<description>Episodes served by the local stand-in host.</description>\n"
                + "<link>" + BASE_URL + "/page.html</link>\n"
                + "<itunes:author>Local Radio</itunes:author>\n"
                + "<image><url>" + BASE_URL + "/image.png</url><title>Local Podcast</title>"
                + "<link>" + BASE_URL + "/page.html</link></image>\n"
                + item("Episode 1", "The first episode.", "episode1")
                + item("Episode 2", "The second episode.", "episode2")
                + "</channel>\n"
                + "</rss>\n";
    }

    private static String item(String title, String description, String name) {
        return "<item><title>" + title + "</title><description>" + description + "</description>"
                + "<enclosure url=\"" + BASE_URL + "/audio/" + name + ".mp3\" length=\"" + AUDIO_LENGTH
                + "\" type=\"audio/mpeg\"/></item>\n";
    }
}
