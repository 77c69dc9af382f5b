/*
 * Models a playlist of AudioItems and how to move through it. The cursor currentIndex moves
 * through playOrder(), which is either the display order or, in SHUFFLE mode, a stored permutation
 * that puts the current track first. next() and previous() apply the advance and repeat modes to
 * that order. PlaylistExpander gathers tracks, fetching RSS feeds for expandable entries, and
 * build() copies them into a Playlist. PlaylistLoader saves and restores every field except
 * playerState as JSON, under a state that a cancel locks in.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one screen in display order, with a cursor (the current index), the play order
 * used while shuffling, and the repeat and advance rules. PlaylistExpander builds it and
 * PlaylistLoader stores it as JSON and reads it back.
 */
public class Playlist {

    /**
     * As a playlist property: whether the list may move on by itself when a track ends. As the
     * argument of next(): what caused the move, the end of a track or the user.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Shared by every playlist and created lazily; shuffle() calls ensureInitialized first, so it
     * is never null when drawn from.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String creator;
    public String coverArt;
    /**
     * build() passes the expander's map by reference; PlaylistLoader saves it as a JSON object of
     * strings.
     */
    public Map<String, String> properties;
    /**
     * Bundled tracks open as assets at audioFolder + "/" + uri.
     */
    public String audioFolder;
    public String activityClassName;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Volatile so a read from another thread sees the latest value; PlaylistLoader does not save
     * it, so a restored list starts Stopped.
     */
    public volatile AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The constructor keeps the given list itself; build() and fromJson each pass a fresh one, and
     * no method of this class changes it.
     */
    private final List<AudioItem> items;
    /**
     * Indexes items in display order, not shuffleOrder; it holds -1 or a valid index.
     */
    private volatile int currentIndex = -1;
    /**
     * Positions into items in the order they play while shuffling; null until shuffled.
     */
    private int[] shuffleOrder;

    Playlist(final List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Sets up the random source that shuffle draws from.
     */
    public static synchronized void ensureInitialized() {
        // Synchronized on the class, so two threads racing here create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when at least one track must be fetched and expanded (a podcast feed).
     */
    public static boolean isExpandable(final Context context, final int trackTypesResId, final int trackFilesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        for (int i = 0; i < types.length; i++) {
            // Decided from the types alone: the first expandable type answers true, and an empty
            // array gives false.
            if (AudioItem.TrackType.parse(types[i]).isExpandable())
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null when index is out of range.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(final int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the cursor; other indexes out of range are ignored.
     */
    public void setCurrentIndex(final int index) {
        if (index == -1 || isValidIndex(index)) {
            // Example with three tracks: 2 and -1 are stored, while 3 or -5 leave the cursor where
            // it was.
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(final int index) {
        // With no current track, -1 is not reported as current even though currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    /**
     * The same list by id, such as a list loaded or expanded again; false for null.
     */
    public boolean isSamePlaylist(final Playlist other) {
        // Two different lists that both have a null id do not count as the same.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    public boolean isSameObject(final Object other) {
        return this == other;
    }

    /**
     * The same list, playing its tracks in the same order.
     */
    public boolean hasSameOrder(final Playlist other) {
        // Compares playOrder(), which shuffles a SHUFFLE-mode list that has no stored order yet;
        // an unshuffled list's order is just 0..n-1.
        return other == this || isSamePlaylist(other) && size() == other.size()
                && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * -1 when no track is the same as item.
     */
    public int indexOfItem(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match only, so duplicates resolve to the earliest index.
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * A new random play order. The current track comes first, so it goes on playing and every other
     * track follows once.
     */
    public synchronized void shuffle() {
        ensureInitialized();
        int[] order = sequence(items.size());
        // Fisher-Yates: each slot from the end swaps with a random slot at or before it, which
        // gives every order the same chance.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Example: order [2,0,3,1] with currentIndex 3 finds it at position 2 and becomes
        // [3,0,2,1]. With no current track the position is -1, and at 0 the track is already
        // first, so neither swaps.
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
        shuffleOrder = order;
    }

    /**
     * Moves the cursor to the next track in play order. A track that ends by itself repeats under
     * ONE_TRACK, and does not move on at all when the list's advanceMode is MANUAL. At the end the
     * list wraps only under ALL_TRACKS. Returns false when the cursor stays.
     */
    public synchronized boolean next(final AdvanceMode cause) {
        // A MANUAL list ignores AUTOMATIC moves entirely, even under repeat; an empty list never
        // moves.
        if (items.isEmpty() || cause == AdvanceMode.AUTOMATIC && advanceMode == AdvanceMode.MANUAL)
            return false;
        // Returning true without moving replays the same track, while a user-caused next still
        // moves on under ONE_TRACK.
        if (cause == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int[] order = playOrder();
        // With no current track the position is -1, so the first track in play order is chosen.
        int position = positionOf(order, currentIndex);
        // Example: order [3,0,2,1] with current 2 (position 2) moves to 1; from 1 (position 3) it
        // wraps to 3 only under ALL_TRACKS.
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor back one track in play order. At the start it wraps to the last track only
     * under ALL_TRACKS. Returns false when the cursor stays.
     */
    public synchronized boolean previous() {
        if (items.isEmpty())
            return false;
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        // Position -1 (no current track) also enters here, and Math.max turns -2 into 0, so the
        // first track in play order becomes current.
        if (position != 0) {
            currentIndex = order[Math.max(position - 1, 0)];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Example: order [3,0,2,1] at track 3 wraps to 1 under ALL_TRACKS; otherwise the
            // cursor stays and false is returned.
            currentIndex = order[order.length - 1];
            return true;
        }
        return false;
    }

    /**
     * The shuffled order while shuffling (made on first use), else the display order.
     */
    private synchronized int[] playOrder() {
        if (playlistMode != PlaylistMode.SHUFFLE)
            return sequence(items.size());
        // A stored order of another length, as when a saved order no longer fits the tracks, is
        // replaced by a fresh shuffle.
        if (shuffleOrder == null || shuffleOrder.length != items.size())
            shuffle();
        // The stored array itself is returned; the callers in this class only read it.
        return shuffleOrder;
    }

    private static int[] sequence(final int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(final int[] order, final int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        // Not found, which includes index -1; next() and previous() rely on -1 to start from the
        // first track.
        return -1;
    }

    /**
     * Builds a playlist from the index-aligned track arrays. Entries that are a podcast feed are
     * fetched and replaced by the tracks they list; addTracks does that on the calling thread, so
     * the playlist manager runs it on its worker thread. cancel() may be called from any thread.
     */
    public static class PlaylistExpander {

        public String playlistKey;
        public String title;
        public String description;
        public String creator;
        public String coverArt;
        public Map<String, String> properties;
        /**
         * The tones bundled with the app are packed in assets/audio.
         */
        public String audioFolder = "audio";
        public String activityClassName;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Written by the worker and read, or set by cancel(), from other threads; volatile makes
         * each change visible at once.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;
        /**
         * The feed download in progress, published so that cancel() on another thread can
         * disconnect it; null between feeds.
         */
        private volatile HttpURLConnection connection;

        /**
         * The tracks are added later through loadResources or addTracks.
         */
        public PlaylistExpander(final Context context) {
        }

        public PlaylistExpander(final String id, final String title) {
            this.playlistKey = id;
            this.title = title;
        }

        public PlaylistExpander loadResources(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int trackTypesResId) {
            Resources resources = context.getResources();
            // The four arrays are looked up and passed on in the same index order, and the whole
            // expansion runs on the calling thread.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Entry i is files[i] with titles[i], descriptions[i] and trackTypes[i]; a missing title or
         * description is empty. A fetch or parse that fails makes build() return null.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            started = true;
            // Stops at the first failed feed or at a cancel; tracks gathered so far stay in items,
            // but build() will return null.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                // Short or null arrays leave the missing entries as empty titles and descriptions
                // and a null type.
                String type = trackTypes != null && i < trackTypes.length ? trackTypes[i] : null;
                AudioItem item = new AudioItem(files[i],
                        titles != null && i < titles.length ? titles[i] : "",
                        descriptions != null && i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.parse(type));
                if (item.type.isExpandable()) {
                    // The feed entry itself is never added, only the episodes that readFeed finds.
                    expand(item);
                }
                else {
                    items.add(item);
                }
            }
            // Set even after a stop by cancel or failure, so isExpanding turns false either way.
            finished = true;
            return this;
        }

        public boolean isPending() {
            // True only before addTracks has begun; a cancel before the start makes it false.
            return !started && !cancelled;
        }

        public boolean isExpanding() {
            return started && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops the expansion; a running download is cut off.
         */
        public void cancel() {
            cancelled = true;
            // Read once into a local because expand may clear the field at any moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /**
         * Null when an expansion failed or was cancelled.
         */
        public Playlist build() {
            if (cancelled || failed)
                return null;
            // A copy of items, so the built playlist does not change if the expander is used
            // again; properties is passed by reference.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = playlistKey;
            playlist.title = title;
            playlist.description = description;
            playlist.creator = creator;
            playlist.coverArt = coverArt;
            playlist.properties = properties;
            playlist.audioFolder = audioFolder;
            playlist.activityClassName = activityClassName;
            playlist.advanceMode = advanceMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // The new list starts with no current track and no shuffle order.
            return playlist;
        }

        private void expand(final AudioItem entry) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(entry.uri).openConnection();
                // Published before the cancelled check: a cancel that came earlier is caught by
                // the check, and one that comes later finds the connection to disconnect.
                connection = c;
                try {
                    if (cancelled)
                        return;
                    readFeed(c.getInputStream());
                }
                finally {
                    c.disconnect();
                    connection = null;
                }
            } catch (IOException | XmlPullParserException e) {
                // Any fetch or parse error marks failure, which stops addTracks and makes build()
                // return null.
                failed = true;
            }
        }

        /**
         * An RSS 2.0 feed: one track per item with an enclosure, the feed's title as its album.
         */
        private void readFeed(final InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser work out the charset from the document itself.
            parser.setInput(in, null);
            String feedTitle = null;
            AudioItem episode = null;
            // Checks cancelled on every event, so a cancel stops a long feed between tags.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                // Namespaced elements, such as iTunes tags, are not RSS's own.
                if (event == XmlPullParser.START_TAG && "".equals(parser.getNamespace())) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        // Episodes are URL tracks whose uri comes only from an enclosure; their
                        // album is the feed title as known when the item opens.
                        episode = new AudioItem(null, "", "", AudioItem.TrackType.URL);
                        episode.album = feedTitle;
                    }
                    else if ("title".equals(name)) {
                        String text = parser.nextText();
                        // A title before the first item names the feed; only the first such title
                        // counts.
                        if (episode != null)
                            episode.title = text;
                        else if (feedTitle == null)
                            feedTitle = text;
                    }
                    else if (episode != null && "description".equals(name)) {
                        episode.description = parser.nextText();
                    }
                    else if (episode != null && "enclosure".equals(name)) {
                        // A second enclosure in the same item replaces the first url.
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                    // Items without an enclosure url are dropped, and an end tag with no open
                    // episode is skipped.
                    if (episode.uri != null)
                        items.add(episode);
                    episode = null;
                }
            }
        }
    }

    /**
     * Writes a playlist to an app-private JSON file with the time of the save, and reads it back.
     * The playlist manager sets state to CANCELLED from the main thread to stop a read.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile because the main thread writes CANCELLED while read or write runs elsewhere;
         * setState keeps CANCELLED once it is set.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * When the file was saved, in epoch milliseconds.
         */
        public long timestampMillis;
        /**
         * Given by the constructor for write(), or filled in by read(); the no-argument
         * constructor leaves it null.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist sets FAILED.
         */
        public void read(final Context context, final String filename) throws IOException {
            setState(LoadState.LOADING);
            StringBuilder text = new StringBuilder();
            // Reads from the app's private files directory, where write() saves, and decodes UTF-8
            // as write() encodes it.
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                char[] buffer = new char[4096];
                // Stops early on a cancel; whatever the parse below then does, setState keeps
                // CANCELLED and toPlaylist returns null.
                for (int n; (n = reader.read(buffer)) > 0 && !isCancelled(); ) {
                    text.append(buffer, 0, n);
                }
            }
            finally {
                reader.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // timestampMillis is required: a file without it raises JSONException and ends
                // FAILED.
                timestampMillis = json.getLong("timestampMillis");
                playlist = fromJson(json);
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
            } catch (IllegalArgumentException e) {
                // An enum name this version does not know.
                setState(LoadState.FAILED);
            }
        }

        /**
         * The playlist read by read(), or null when none was read.
         */
        public Playlist toPlaylist(final Context context) {
            // A cancel hides even a playlist that was read in full.
            return isCancelled() ? null : playlist;
        }

        public void write(final Context context, final String filename) throws IOException {
            setState(LoadState.SAVING);
            String text;
            try {
                // The JSON is built before the file is opened, so a JSON error leaves an existing
                // file untouched.
                timestampMillis = System.currentTimeMillis();
                text = toJson(playlist, timestampMillis).toString();
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(text);
            }
            finally {
                writer.close();
            }
            // After a cancel the file is still written, but the state stays CANCELLED.
            setState(LoadState.DONE);
        }

        /**
         * A cancel set from another thread is kept.
         */
        private void setState(final LoadState newState) {
            // Example: once the main thread sets CANCELLED, a later DONE or FAILED from the worker
            // is dropped.
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject toJson(final Playlist playlist, final long timestampMillis) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestampMillis", timestampMillis);
            // org.json drops a key that is put with a null value, so null fields are left out and
            // come back as null through optString.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("creator", playlist.creator);
            json.put("coverArt", playlist.coverArt);
            if (playlist.properties != null)
                json.put("properties", new JSONObject(playlist.properties));
            json.put("audioFolder", playlist.audioFolder);
            json.put("activityClassName", playlist.activityClassName);
            // Enums are stored by name(); fromJson reads them with valueOf, and read() turns its
            // IllegalArgumentException for an unknown name into FAILED.
            json.put("advanceMode", playlist.advanceMode.name());
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Saved as is and restored through setCurrentIndex, so an index that no longer fits
            // the tracks comes back as -1.
            json.put("currentIndex", playlist.getCurrentIndex());
            // The shuffle order is kept so a restored SHUFFLE list plays on in the same order;
            // playOrder() replaces it if its length differs.
            if (playlist.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (int position : playlist.shuffleOrder) {
                    order.put(position);
                }
                json.put("shuffleOrder", order);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                // type is the one track field read back with getString, so a track without it
                // fails the whole load.
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private Playlist fromJson(final JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            // A cancel ends the loop with only some of the tracks, and toPlaylist hides that
            // partial result.
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // optString with a null fallback turns an absent key back into null.
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist result = new Playlist(items);
            result.id = json.optString("id", null);
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            result.creator = json.optString("creator", null);
            result.coverArt = json.optString("coverArt", null);
            JSONObject properties = json.optJSONObject("properties");
            if (properties != null) {
                result.properties = new HashMap<String, String>();
                // Keys are copied one by one, and getString reads each value as text.
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.properties.put(key, properties.getString(key));
                }
            }
            result.audioFolder = json.optString("audioFolder", null);
            result.activityClassName = json.optString("activityClassName", null);
            result.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            result.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                result.shuffleOrder = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    result.shuffleOrder[i] = order.getInt(i);
                }
            }
            return result;
        }
    }
}
