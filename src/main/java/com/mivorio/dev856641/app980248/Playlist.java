/*
 * Keeps a screen's tracks in a fixed list and moves through them. next and previous step along the
 * play order under the repeat mode; the play order is either the list order or a shuffle
 * permutation, redrawn when it no longer fits the list. PlaylistBuilder makes a Playlist from
 * resource arrays and can expand feed entries by fetching their RSS over HTTP. PlaylistLoader
 * saves a playlist to JSON in private storage and reads it back. matches caches the compared
 * source lists in a static map until prepareComparison clears it.
 */
package com.mivorio.dev856641.app980248;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * A screen's list of tracks with its play state: the current track, the shuffle order and the
 * shuffle and repeat modes. The id is the playlist's identity (the screen's prefix, such as
 * "Audio538968/playlist_1"); asset tracks are read from the assets folder of that name.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * AUTOMATIC: feed entries are expanded into their tracks by the screen's playlist manager.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a skip asked for by the user; TRACK_ENDED is the player moving on at the end of a
     * track, which repeats the track under ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public String id;
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    /**
     * build copies the id here, so asset tracks are read from the folder named like the playlist.
     */
    public String audioFolder;
    /**
     * Class name of the screen that owns the list.
     */
    public String key;
    public ExpandMode expandMode;
    /**
     * The play fields are volatile, so a write made on one thread is seen by readers on another
     * without locking.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Index into the items, -1 for none.
     */
    public volatile int currentIndex = -1;
    /**
     * The play order while shuffling: a permutation of the item indices.
     */
    public int[] shuffleOrder;
    /**
     * Fixed at construction; Playlist itself never adds or removes items, and the builder passes a
     * copy.
     */
    private final List<AudioItem> items;

    /**
     * Track lists as last compared by matches, until prepareComparison clears them.
     */
    private static final Map<Playlist, List<String>> comparedTracks = new WeakHashMap<Playlist, List<String>>();

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes any value without a check; getCurrentItem then gives null for an index out of range.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Guards -1, so no index counts as current while nothing is chosen, even when -1 is
        // passed.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Goes through AudioItem's equals by way of List.indexOf; indexOfSource compares sources
        // instead.
        return items.indexOf(item);
    }

    public int indexOfSource(String source) {
        // A null source matches nothing and gives -1; among duplicate sources the first one wins.
        for (int i = 0; source != null && i < items.size(); i++) {
            if (source.equals(items.get(i).source)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The cache key of a track: its source.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.source : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are null never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same playlist with the same tracks in the same list order.
     */
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other)) {
            return false;
        }
        // Locked on the map shared by all playlists, so a concurrent prepareComparison cannot
        // clear it between the two reads.
        synchronized (comparedTracks) {
            // Each side's sources are read once and reused until prepareComparison. Example:
            // sources [x, y] and [x, y] match, but [x, y] and [y, x] do not.
            return comparedSources(this).equals(comparedSources(other));
        }
    }

    /**
     * Forgets the track lists matches has compared, so the next comparison reads them afresh.
     */
    public static void prepareComparison() {
        synchronized (comparedTracks) {
            comparedTracks.clear();
        }
    }

    /**
     * Weak keys let a playlist that is no longer used elsewhere drop out of the map. A missing
     * entry is read from the items and stored.
     */
    private static List<String> comparedSources(Playlist playlist) {
        List<String> sources = comparedTracks.get(playlist);
        if (sources == null) {
            sources = sources(playlist);
            comparedTracks.put(playlist, sources);
        }
        return sources;
    }

    private static List<String> sources(Playlist playlist) {
        List<String> sources = new ArrayList<String>();
        for (AudioItem item : playlist.items) {
            sources.add(item.source);
        }
        return sources;
    }

    /**
     * True for one shared instance, or for the same tracks played in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // The same instance is enough, without reading ids or orders.
        if (other == this) {
            return true;
        }
        // Unlike matches, reads the sources afresh each time. playOrder may draw a shuffle for
        // either playlist whose stored order does not fit.
        return isSamePlaylist(other) && sources(other).equals(sources(this))
                && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Draws a new shuffle order. The current track goes first, so shuffling does not change what
     * plays now.
     */
    public void shuffle() {
        // Collects every index except the current one, shuffles those, then puts the current one
        // first. Example: with 4 items and current 2 the result is [2, a, b, c], where a, b and c
        // are 0, 1 and 3 in some order. With current -1 all four are shuffled.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        // A new Random on each call, so orders cannot be reproduced.
        Collections.shuffle(order, new Random());
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        int[] newOrder = new int[order.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = order.get(i);
        }
        shuffleOrder = newOrder;
    }

    /**
     * The item indices in play order: the shuffle order while shuffling, else the list order.
     */
    private int[] playOrder() {
        // Redraws when the stored order is null or does not fit, as after loading a list of
        // another size, so shuffling always yields a full permutation.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!isPermutation(shuffleOrder, items.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Built fresh on each call: 3 items give [0, 1, 2].
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static boolean isPermutation(int[] order, int count) {
        // The length must equal count, and each index from 0 to count-1 must appear exactly once.
        // Example: for 3, [2, 0, 1] passes, while [0, 0, 1] and [0, 1] fail.
        if (order == null || order.length != count) {
            return false;
        }
        boolean[] seen = new boolean[count];
        for (int index : order) {
            if (index < 0 || index >= count || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /**
     * Moves to the next track in play order and returns whether there is one to play. A track that
     * ended is repeated under ONE_TRACK. At the end of the order the list wraps round under
     * ALL_TRACKS, and under ONE_TRACK for a manual skip; otherwise the last track stays current
     * and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an ended track repeats; a manual next under ONE_TRACK moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // With no current track positionOf gives -1, so position + 1 is 0 and playback starts at
        // the first entry of the order.
        int position = positionOf(order, currentIndex);
        // Example: with order [2, 0, 1] and current 0, the position is 1, so current becomes 1.
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        // At the last position, ALL_TRACKS or a manual skip under ONE_TRACK wraps to the first
        // entry of the order. Under OFF currentIndex is left as it is.
        if (repeatMode == RepeatMode.ALL_TRACKS
                || (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.MANUAL)) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order. At the start it wraps to the last track under
     * ALL_TRACKS and stays on the first track otherwise.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        // Example: with order [2, 0, 1] and current 2, the first entry, ALL_TRACKS makes current 1
        // and any other mode leaves it at 2. With current -1 the first entry of the order is
        // chosen.
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else {
            currentIndex = order[0];
        }
        // Always true for a non-empty list, because some track is always chosen.
        return true;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // -1 when the index is not in the order, as for currentIndex -1.
        return -1;
    }

    /**
     * True when the type array names a feed for an entry that has a file, so the list has to be
     * expanded by the playlist manager.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so a type or file without its partner is ignored; an entry
        // with an empty file never counts.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's resource arrays, or, for the playlist managers, from the
     * arrays with each feed entry expanded into the feed's tracks. cancel() may be called from
     * another thread while addTracks runs.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until addTracks moves it to RUNNING; a feed error sets FAILED, and build sets
         * FINISHED. CANCELLED can be set at any time, and failUnlessCancelled and build leave it
         * in place.
         */
        private enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * The playlist's identity and asset folder; it becomes the playlist id.
         */
        public String preferencesPrefix;
        /**
         * Class name of the owning screen.
         */
        public String key;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        public int currentIndex = -1;
        public int[] shuffleOrder;
        private String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so the loops in addTracks and readFeed see a cancel from another thread at
         * their next check.
         */
        private volatile State state = State.PENDING;

        /**
         * The title is the screen's title when the context is an activity.
         */
        public PlaylistBuilder(Context context) {
            // Any other context leaves the title null, and build copies it as it is.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the arrays, as they are.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // Driven by files.length, so the other arrays need at least as many entries. Feed
            // entries are added as FEED tracks without being fetched.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries of the arrays, fetching each feed entry over HTTP and adding one track
         * per enclosure of its items in its place. The channel's description, link, author and
         * image fill the fields that are still empty. A feed that can't be fetched or read fails
         * the build, which then returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a fresh builder starts; a cancelled, failed or finished one keeps its state,
            // and the loop below adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Checked before each entry, so a cancel stops adding at the next entry, and a failed
            // feed stops every entry after it.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
                // A non-feed entry is added as it is and keeps its own type.
                if (type != AudioItem.TrackType.FEED) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    readFeed(fetch(files[i]));
                } catch (IOException e) {
                    e.printStackTrace();
                    failUnlessCancelled();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    failUnlessCancelled();
                }
            }
            return this;
        }

        /**
         * Synchronized with cancel, so a cancel that races a failure is not overwritten by FAILED.
         */
        private synchronized void failUnlessCancelled() {
            if (state != State.CANCELLED) {
                state = State.FAILED;
            }
        }

        private static byte[] fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 throws, and the build fails.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                // The whole feed is held in memory before parsing starts.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads an RSS feed: the channel's fields, then one FILE track per item enclosure.
         */
        private void readFeed(byte[] feed) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With a null encoding the parser works out the encoding from the document itself.
            parser.setInput(new ByteArrayInputStream(feed), null);
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            boolean inItem = false;
            boolean inImage = false;
            // Also checks the state, so a cancel stops parsing at the next event.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING;
                 event = parser.next()) {
                // getName is null for text events, and the literal-first equals tests below then
                // simply fail.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Clears the previous item's fields, so an item without a title or
                        // enclosure does not inherit one.
                        itemTitle = itemDescription = enclosure = null;
                    } else if ("image".equals(name) && !inItem) {
                        inImage = true;
                    } else if ("enclosure".equals(name) && inItem) {
                        // Only the url attribute is kept, and a second enclosure in the same item
                        // replaces the first.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name) && inItem) {
                        // Only item titles are read; the channel title is skipped, and the builder
                        // keeps the title it was given.
                        itemTitle = parser.nextText();
                    } else if ("description".equals(name)) {
                        if (inItem) {
                            itemDescription = parser.nextText();
                        } else if (isEmpty(description)) {
                            description = parser.nextText();
                        }
                    } else if ("link".equals(name) && !inItem && !inImage && isEmpty(link)) {
                        // Limited to outside items and the image block, so the image's own link is
                        // not taken for the channel's.
                        link = parser.nextText();
                    } else if ("author".equals(name) && !inItem && isEmpty(author)) {
                        author = parser.nextText();
                    } else if ("url".equals(name) && inImage && isEmpty(imageUrl)) {
                        // The image address comes from <url> inside the channel's <image>.
                        imageUrl = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // An item without an enclosure adds no track, and one item gives at most
                        // one track.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.FILE));
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }

        private static boolean isEmpty(String text) {
            return text == null || text.length() == 0;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Null when the build failed or was cancelled.
         */
        public Playlist build() {
            synchronized (this) {
                // The state is tested and moved to FINISHED under the lock; a cancel after that
                // point sets CANCELLED but does not affect the playlist returned here.
                if (state == State.FAILED || state == State.CANCELLED) {
                    return null;
                }
                state = State.FINISHED;
            }
            // A copy of the items, so later additions to the builder do not reach this playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // preferencesPrefix, when set, overrides the id given to the constructor.
            playlist.id = preferencesPrefix != null ? preferencesPrefix : id;
            playlist.audioFolder = playlist.id;
            playlist.title = title;
            playlist.key = key;
            playlist.expandMode = expandMode;
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            // An index out of range for the built list leaves -1.
            if (playlist.isValidIndex(currentIndex)) {
                playlist.currentIndex = currentIndex;
            }
            // A stored order is kept only if it is a permutation of this list's size. Otherwise a
            // shuffling playlist draws a new one and a sequential one keeps null.
            if (isPermutation(shuffleOrder, items.size())) {
                playlist.shuffleOrder = shuffleOrder.clone();
            } else if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was
     * written, so a reader can tell how old it is. state may be set to CANCELLED from another
     * thread; a cancelled save writes nothing and throws.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Public and volatile, so another thread may set CANCELLED; start and finish do not
         * replace CANCELLED once it is set.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The object read by load, null until a load succeeds.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing and returns without an error.
            if (!start()) {
                return;
            }
            // openFileInput throws FileNotFoundException for a missing file before the try, and
            // the state is left RUNNING.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                    out.write(buffer, 0, count);
                }
                JSONObject object = new JSONObject(out.toString("UTF-8"));
                // The timestamp is read before json is set, so a file without one fails and leaves
                // json untouched.
                timestamp = object.getLong("timestamp");
                json = object;
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        /**
         * The playlist read by load, or null when nothing was read.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // source and type are required, and a missing one throws; the other track
                    // fields are optional.
                    AudioItem item = new AudioItem(track.getString("source"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                // The private optString maps both a missing key and JSON null to null, unlike
                // JSONObject.optString.
                result.id = optString(json, "id");
                result.title = optString(json, "title");
                result.description = optString(json, "description");
                result.link = optString(json, "link");
                result.author = optString(json, "author");
                result.imageUrl = optString(json, "imageUrl");
                result.audioFolder = optString(json, "audioFolder");
                result.key = optString(json, "key");
                String expandMode = optString(json, "expandMode");
                result.expandMode = expandMode != null ? ExpandMode.valueOf(expandMode) : null;
                // shuffleMode and repeatMode are required; a missing one ends in IOException.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                int currentIndex = json.optInt("currentIndex", -1);
                // A saved index that no longer fits the list becomes -1.
                result.currentIndex = result.isValidIndex(currentIndex) ? currentIndex : -1;
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    int[] shuffleOrder = new int[order.length()];
                    for (int i = 0; i < shuffleOrder.length; i++) {
                        shuffleOrder[i] = order.getInt(i);
                    }
                    // An order that is not a permutation of this list is dropped to null, and
                    // playOrder draws a new one when shuffling.
                    result.shuffleOrder = isPermutation(shuffleOrder, items.size()) ? shuffleOrder : null;
                }
                return result;
            } catch (JSONException e) {
                // JSON errors become IOException, so callers handle a single exception type.
                throw new IOException("Not a playlist: " + e.getMessage());
            }
        }

        private static String optString(JSONObject object, String name) throws JSONException {
            return object.isNull(name) ? null : object.getString(name);
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time. The file
         * is replaced only when the whole playlist is written.
         */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                // Unlike load, a cancelled save throws, so callers can tell that nothing was
                // written.
                throw new InterruptedIOException("Save cancelled");
            }
            File file = context.getFileStreamPath(filename);
            // Written to filename.tmp and then renamed, so a reader sees either the old file or
            // the complete new one.
            File temp = new File(file.getPath() + ".tmp");
            try {
                byte[] data = toJson().toString().getBytes("UTF-8");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // Checked after the write and before the rename, so a cancel during the write
                // leaves the old file in place.
                if (state == LoaderState.CANCELLED) {
                    throw new InterruptedIOException("Save cancelled");
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                throw new IOException("Unable to write the playlist: " + e.getMessage());
            } finally {
                // Removes the temporary file after a failure; after a successful rename it no
                // longer exists, and delete does nothing.
                temp.delete();
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            // Stamped with the time of this save; load reads it back into timestamp.
            object.put("timestamp", System.currentTimeMillis());
            object.put("id", playlist.id);
            object.put("title", playlist.title);
            object.put("description", playlist.description);
            object.put("link", playlist.link);
            object.put("author", playlist.author);
            object.put("imageUrl", playlist.imageUrl);
            object.put("audioFolder", playlist.audioFolder);
            object.put("key", playlist.key);
            // JSONObject.put with a null value leaves the key out, so a null field is absent from
            // the file.
            object.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("repeatMode", playlist.repeatMode.name());
            // Saved even when it is -1; readPlaylist turns any index out of range back into -1.
            object.put("currentIndex", playlist.currentIndex);
            if (playlist.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.shuffleOrder) {
                    order.put(index);
                }
                object.put("shuffleOrder", order);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("source", item.source);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            object.put("tracks", tracks);
            return object;
        }

        /**
         * Refuses only a cancelled loader. Any other state, even FINISHED, starts again, so a
         * loader can be used more than once.
         */
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Leaves CANCELLED in place, so a cancel made during the work is what callers see at the
         * end.
         */
        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
