/*
 * Keeps an ordered list of audio items with a current index, shuffle and repeat modes, and a play
 * order, and moves through them with next and previous. In SHUFFLE mode, sequence holds a
 * permutation of the item indices that gives the play order. isShuffling reshuffles when
 * shuffleMode has been assigned directly, and setCurrentIndex moves a newly started item to the
 * front of that order. PlaylistExpander builds a Playlist from four parallel string arrays and can
 * expand M3U entries over the network. PlaylistLoader reads and writes the same fields as a
 * private JSON file, saving through a temporary file that is then renamed.
 */
package com.mivorio.dev614087.app990880;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with their play order and modes. Built by {@link PlaylistExpander} from
 * the resource arrays, read and written by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC}

    public enum AdvanceReason {MANUAL, COMPLETED}

    public String id;
    public String title;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Read by setCurrentIndex, where a row picked while Stopped starts play, and by the adapter to
     * choose the row icon.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    // Play order in SHUFFLE mode: a permutation of the item indices.
    private final List<Integer> sequence = new ArrayList<>();
    // The mode the sequence was made for; the order follows a mode however it was set.
    private ShuffleMode sequenceMode = ShuffleMode.SEQUENTIAL;
    // List index of the current item (-1 = none), so a direct change of shuffleMode keeps it.
    private int current = -1;
    /**
     * Creation time in milliseconds: set by build, restored by load and kept by save; 0 on a bare
     * instance.
     */
    private long timestamp;

    /**
     * Private, so instances come only from PlaylistExpander.build or PlaylistLoader.load.
     */
    private Playlist() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        // Out-of-range indices, including -1 for no current item, give null rather than throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int currentIndex() {
        return current;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex());
    }

    // A row chosen anew, or any row while stopped, starts play: in SHUFFLE mode it leads the order.
    public void setCurrentIndex(int i) {
        // Example: picking the current row again while Paused or Playing does not start it anew,
        // but picking it while Stopped does.
        boolean starts = i != current || playbackState == AudioService.PlaybackState.Stopped;
        current = i;
        // isShuffling is evaluated only when starts is true, so it may reshuffle first; the chosen
        // item is then swapped to the head of the order.
        if (starts && isShuffling()) {
            leadWithCurrent();
        }
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex();
    }

    public String uriAt(int i) {
        // An invalid index gives an empty string rather than null.
        return isValidIndex(i) ? items.get(i).uri : "";
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Case-insensitive; with duplicate URIs the first match wins, and -1 means none.
            if (items.get(i).uri.equalsIgnoreCase(uri)) {
                return i;
            }
        }
        return -1;
    }

    // True in SHUFFLE mode; a list whose mode was set to SHUFFLE directly is shuffled first.
    private boolean isShuffling() {
        // sequenceMode records the mode the order was made for, so a mismatch means shuffleMode
        // was assigned directly and the order is remade. A switch back to SEQUENTIAL leaves
        // sequence as it is, because that mode plays by list index.
        if (sequenceMode != shuffleMode) {
            sequenceMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    // Position of the current item in play order.
    private int playPosition() {
        // In SHUFFLE mode this is where current sits in sequence, -1 if nothing is current;
        // otherwise it is the list index itself.
        return isShuffling() ? sequence.indexOf(current) : current;
    }

    private void moveTo(int position) {
        // Reads shuffleMode directly, because both callers have just gone through playPosition,
        // which brought sequenceMode into line.
        current = shuffleMode == ShuffleMode.SHUFFLE ? sequence.get(position) : position;
    }

    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Wraps to the last position: from position 0, or from -1 when nothing is current, the
        // result is negative.
        int position = playPosition() - 1;
        moveTo(position < 0 ? items.size() - 1 : position);
    }

    public void next(AdvanceReason reason) {
        // With ONE_TRACK only a MANUAL skip moves on; after COMPLETED the current index stays
        // where it is.
        if (items.isEmpty() || (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)) {
            return;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // Past the end, ALL_TRACKS or a manual skip wrap to 0; otherwise the last position is
            // kept. Example: 3 items, OFF, COMPLETED at position 2 gives 3, which becomes 2. With
            // nothing current, -1 + 1 starts at 0.
            position = repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL ? 0 : items.size() - 1;
        }
        moveTo(position);
    }

    public void shuffle() {
        // Permutes the indices already held in sequence rather than rebuilding them.
        Collections.shuffle(sequence);
        // Marks the order as made for SHUFFLE, so isShuffling does not shuffle it again.
        sequenceMode = ShuffleMode.SHUFFLE;
        leadWithCurrent();
    }

    // The current item leads the order, so all the others follow it.
    private void leadWithCurrent() {
        // Gives -1 when nothing is current and 0 when the item already leads, and both leave the
        // order alone. Example: [2, 0, 1] with current 1 becomes [1, 0, 2].
        int position = sequence.indexOf(current);
        if (position > 0) {
            Collections.swap(sequence, 0, position);
        }
    }

    /**
     * Builds the identity order 0..n-1 and marks it SEQUENTIAL, so a later SHUFFLE check shuffles
     * it.
     */
    private void resetSequence() {
        sequenceMode = ShuffleMode.SEQUENTIAL;
        sequence.clear();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, not contents; two lists with null ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public boolean sharesOrderWith(Playlist other) {
        // Compares items by equals and the play order element by element; the current index and
        // the modes are not compared.
        return this == other || (other != null && items.equals(other.items) && sequence.equals(other.sequence));
    }

    public static void ensureReady() {
    }

    /**
     * True only if both arrays have the same length and at least one type is expandable; valueOf
     * throws on a name that is no TrackType constant.
     */
    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        String[] types = ctx.getResources().getStringArray(typesRes);
        String[] files = ctx.getResources().getStringArray(filesRes);
        if (types.length != files.length) {
            return false;
        }
        for (String type : types) {
            if (AudioItem.TrackType.valueOf(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    private static String readText(InputStream in) throws IOException {
        // Decodes as UTF-8; try-with-resources closes the stream through the reader on success or
        // error.
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            // Reads chunks of up to 8192 chars until read returns -1 at the end of the stream.
            for (int n; (n = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        }
    }

    /**
     * Reads a playlist from its JSON file or writes one to it. Used on a manager's worker thread;
     * cancelMode is set from the main thread and stops the work at the next item.
     */
    public static class PlaylistLoader {

        public enum CancelMode {CANCEL}

        private enum State {PENDING, RUNNING, DONE, ERROR}

        /**
         * volatile, so a cancel set on another thread is seen at the worker's next item check.
         */
        public volatile CancelMode cancelMode;
        /**
         * Set by load and by save to the list's creation time.
         */
        public long timestamp;

        /**
         * volatile, so state checks from another thread see the worker's latest step.
         */
        private volatile State state = State.PENDING;
        /**
         * The list passed in to save, or the one read by load; null until then.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist toSave) {
            playlist = toSave;
        }

        public void load(Context ctx, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // openFileInput reads from the app's private files directory; a missing file
                // throws FileNotFoundException, which ends in ERROR.
                JSONObject json = new JSONObject(readText(ctx.openFileInput(filename)));
                Playlist loaded = new Playlist();
                // timestamp, source, both modes, currentIndex, items and sequence are required; a
                // missing key throws JSONException, which is rethrown as IOException.
                timestamp = json.getLong("timestamp");
                loaded.timestamp = timestamp;
                // Absent id, title and folder keys give null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Stored without a range check; getItem then returns null for an index outside the
                // list.
                loaded.current = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                // A cancel stops reading items but lets the method finish; createPlaylist then
                // returns null because isCancelled is true.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.getString("uri"), item.getString("title"),
                            item.getString("description"), AudioItem.TrackType.valueOf(item.getString("type")),
                            item.getString("artist"), item.getString("album"), item.getString("year")));
                }
                JSONArray sequence = json.getJSONArray("sequence");
                // A stored order is kept only when its length equals the item count, for example 5
                // indices for 5 items; otherwise, as after a cancelled read, the identity order is
                // rebuilt.
                if (sequence.length() == loaded.items.size()) {
                    for (int i = 0; i < sequence.length(); i++) {
                        loaded.sequence.add(sequence.getInt(i));
                    }
                    // Restoring sequenceMode with the order keeps a SHUFFLE list from being
                    // reshuffled on first use.
                    loaded.sequenceMode = ShuffleMode.valueOf(json.getString("sequenceMode"));
                } else {
                    loaded.resetSequence();
                }
                // playlist is replaced only after the whole file has been read, just before DONE.
                playlist = loaded;
                state = State.DONE;
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            } catch (JSONException | RuntimeException e) {
                state = State.ERROR;
                // Malformed JSON and unknown enum names (IllegalArgumentException) reach the
                // caller as IOException.
                throw new IOException(e);
            }
        }

        public Playlist createPlaylist(Context ctx) {
            // null after an error or a cancel, and also before load has run; for a loader made
            // with a list to save, that list is returned.
            return hasFailed() || isCancelled() ? null : playlist;
        }

        public void save(Context ctx, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // The expansion time is kept, so a list saved again still ages from when it was built.
                timestamp = playlist.timestamp > 0 ? playlist.timestamp : System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("version", 1);
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.current);
                // The order and its mode are written so load can restore a shuffled order without
                // reshuffling.
                json.put("sequence", new JSONArray(playlist.sequence));
                json.put("sequenceMode", playlist.sequenceMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Checked before each item, while nothing has been written yet, so a cancelled
                    // save leaves the existing file as it was.
                    if (isCancelled()) {
                        throw new InterruptedIOException("Saving " + filename + " cancelled");
                    }
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    items.put(entry);
                }
                json.put("items", items);

                // The JSON goes to a .tmp file first and is then renamed over filename, so a
                // failed write leaves the target file as it was.
                String tempName = filename + ".tmp";
                try (OutputStream out = ctx.openFileOutput(tempName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                // Both names resolve in the app's private files directory; a false from renameTo
                // becomes an IOException.
                if (!ctx.getFileStreamPath(tempName).renameTo(ctx.getFileStreamPath(filename))) {
                    throw new IOException("Cannot rename " + tempName + " to " + filename);
                }
                state = State.DONE;
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
        }

        public boolean hasFailed() {
            return state == State.ERROR;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Builds a playlist from the four track arrays of a screen (files, titles, descriptions,
     * types). expand also reads the M3U lists of the expandable entries.
     */
    public static class PlaylistExpander {

        private enum State {PENDING, RUNNING, DONE}

        public String playlistId;
        public String key;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, so cancel from another thread is seen by the loop in addItems.
         */
        private volatile boolean cancelled;
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context ctx) {
            // The context's class name serves as both id and title.
            this(ctx.getClass().getName(), ctx.getClass().getName());
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            // Resource entries are added as they are, without fetching M3U lists.
            return addItems(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            return addItems(files, titles, descriptions, types, true);
        }

        private PlaylistExpander addItems(String[] files, String[] titles, String[] descriptions, String[] types,
                                          boolean fetch) {
            state = State.RUNNING;
            // The four arrays must have equal lengths; otherwise nothing is added, yet the state
            // still ends DONE.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                // A cancel stops before the next entry, and entries already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    // An entry is fetched only when fetch is on and its type is expandable, and
                    // its listed tracks become LIVE_STREAM or FILE according to isLive. When
                    // fetching is off or fails, the entry is added as one item.
                    if (!(fetch && type.isExpandable() && addListed(files[i], descriptions[i],
                            type.isLive() ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.FILE))) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type, "", "", ""));
                    }
                }
            }
            state = State.DONE;
            return this;
        }

        // Adds the entries of the M3U list at uri (http(s) or file:); false when it cannot be read.
        private boolean addListed(String uri, String description, AudioItem.TrackType type) {
            List<AudioItem> listed = new ArrayList<>();
            try {
                URL list = new URL(uri);
                URLConnection connection = list.openConnection();
                // Timeouts in milliseconds: 10 s to connect, 20 s between reads.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                // A redirect or error page is no list.
                if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() / 100 != 2) {
                    // Taken for any status outside 200-299: integer division keeps the hundreds
                    // digit, so 404 / 100 is 4 and 301 / 100 is 3.
                    return false;
                }
                String itemTitle = "";
                // Splits on CRLF, CR or LF, so any line-ending style parses the same way.
                for (String line : readText(connection.getInputStream()).split("\r\n|\r|\n")) {
                    line = line.trim();
                    // The text after the first comma titles the next entry, and a missing comma
                    // gives an empty title; for example "#EXTINF:123,Song" gives "Song".
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        itemTitle = comma < 0 ? "" : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // An entry without a scheme is relative to the list's address.
                        String entry = line.matches("[A-Za-z][A-Za-z0-9+.-]*:.*") ? line : new URL(list, line).toString();
                        listed.add(new AudioItem(entry, itemTitle, description, type, "", "", ""));
                        // The pending title is used once and then cleared, so an entry without its
                        // own #EXTINF line gets an empty title.
                        itemTitle = "";
                    }
                }
            } catch (IOException e) {
                // Any read error, a malformed URL included, discards the partial list, so the
                // caller adds the entry unexpanded.
                return false;
            }
            // Entries are added together only after the whole list has been read.
            items.addAll(listed);
            return true;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.folder = key;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // Sets the identity order first so shuffle has indices to permute; current is still
            // -1, so no entry is moved to the front.
            playlist.resetSequence();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Creation time, which save keeps when the list is written again.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
