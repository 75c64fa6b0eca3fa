/*
 * Checks Playlist through its public parts. PlaylistExpander builds lists, including M3U lists
 * read from a cache file and from a local HTTP server. next and previous move the current index
 * under each repeat and shuffle mode, two lists are compared, and PlaylistLoader saves and reloads
 * a list. threeTracks and tenTracks build fixed asset lists, and playedToTheStop records the order
 * in which a list plays when every track runs to its end.
 */
package com.mivorio.dev614087.app990880;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Three asset tracks titled A, B and C; the key "folder" is what the loader test expects back
     * as the loaded list's folder.
     */
    static Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.key = "folder";
        return expander.expand(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
    }

    /**
     * Ten asset tracks whose file names, 0.wav to 9.wav, also serve as titles and descriptions;
     * the shuffle mode is set before build so the list starts in it.
     */
    private static Playlist tenTracks(Playlist.ShuffleMode shuffleMode) {
        String[] files = new String[10];
        String[] types = new String[10];
        for (int i = 0; i < 10; i++) {
            files[i] = i + ".wav";
            types[i] = "ASSET";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.shuffleMode = shuffleMode;
        return expander.expand(files, files, files, types).build();
    }

    // The indices played from the current one, each track to its end, until play stops (repeat off).
    private static List<Integer> playedToTheStop(Playlist playlist) {
        List<Integer> played = new ArrayList<>();
        // With repeat off, a completed last track leaves the index where it is, so the first index
        // seen twice marks the stop; the size bound ends the loop if no index repeats. For three
        // tracks in order started at 1, this records 1 and 2, sees 2 again and stops.
        while (played.size() <= playlist.size() && !played.contains(playlist.currentIndex())) {
            played.add(playlist.currentIndex());
            playlist.next(Playlist.AdvanceReason.COMPLETED);
        }
        return played;
    }

    /**
     * Six source entries must become nine items: each M3U file entry gives two tracks, the missing
     * file, the asset and the redirected list stay single entries, and the served list gives two
     * tracks.
     */
    @Test
    public void expandReadsM3uListsAndKeepsUnreadableEntries() throws IOException {
        File list = new File(context.getCacheDir(), "list.m3u");
        try (FileOutputStream out = new FileOutputStream(list)) {
            // The #EXTINF line titles the address after it, and the blank line between the two
            // addresses must not become an item.
            out.write("#EXTM3U\n#EXTINF:120,First song\nhttp://127.0.0.1:1/one.mp3\n\nhttp://127.0.0.1:1/two.mp3\n".getBytes("UTF-8"));
        }
        String fileUri = "file:" + list.getAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        // A 301 to another scheme; the entry is expected to stay an unexpanded PLAYLIST item with
        // its original URL.
        server.createContext("/lists/moved.m3u", exchange -> {
            byte[] page = "<html>\n<a href=\"https://127.0.0.1/lists/moved.m3u\">Moved</a>\n</html>\n".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Location", "https://127.0.0.1/lists/moved.m3u");
            exchange.sendResponseHeaders(301, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/lists/list.m3u", exchange -> {
            // "three.mp3" must resolve against the /lists/ directory and "/four.mp3" against the
            // server root, as items 7 and 8 check.
            byte[] entries = "#EXTM3U\nthree.mp3\n/four.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, entries.length);
            exchange.getResponseBody().write(entries);
            exchange.close();
        });
        server.start();
        String httpUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        Playlist playlist;
        try {
            playlist = new Playlist.PlaylistExpander("id", "title").expand(
                    new String[]{fileUri, fileUri, "file:/no/such/list.m3u", "a.wav", httpUri + "moved.m3u", httpUri + "list.m3u"},
                    new String[]{"List", "Radio", "Missing", "Asset", "Moved", "Relative"},
                    new String[]{"d1", "d2", "d3", "d4", "d5", "d6"},
                    new String[]{"PLAYLIST", "LIVE_STREAM_PLAYLIST", "PLAYLIST", "ASSET", "PLAYLIST", "PLAYLIST"}).build();
        } finally {
            // Stopped only after expand returns, because expand fetches the served lists while it
            // runs.
            server.stop(0);
        }

        assertEquals(9, playlist.size());
        assertEquals("First song", playlist.getItem(0).title);
        assertEquals("http://127.0.0.1:1/two.mp3", playlist.getItem(1).uri);
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(1).type);
        // Entries from the LIVE_STREAM_PLAYLIST source become live streams, while those from an
        // ordinary playlist become files.
        assertEquals(AudioItem.TrackType.LIVE_STREAM, playlist.getItem(2).type);
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(4).type);
        assertTrue(playlist.getItem(5).isAsset());
        assertEquals(httpUri + "moved.m3u", playlist.getItem(6).uri);
        assertEquals(httpUri + "three.mp3", playlist.getItem(7).uri);
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/four.mp3", playlist.getItem(8).uri);
        // A freshly built list has no current item until setCurrentIndex is called.
        assertEquals(-1, playlist.currentIndex());

        // The titles array is empty while the others have one entry, and arrays of unequal length
        // give an empty list rather than an exception.
        Playlist unequal = new Playlist.PlaylistExpander("id", "title").expand(new String[]{"a.wav"},
                new String[]{}, new String[]{"d"}, new String[]{"ASSET"}).build();
        assertEquals(0, unequal.size());
    }

    /**
     * At the last of three tracks with repeat off, a completed play stays at 2 while a manual skip
     * wraps to 0, and previous from 0 wraps to 2. With ALL_TRACKS a completed play wraps to 0.
     * With ONE_TRACK a completed play stays put, but a manual skip still moves on.
     */
    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, playlist.currentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.currentIndex());
        playlist.previous();
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.currentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.currentIndex());
    }

    /**
     * After shuffling, the current index and its item stay put, and three manual skips visit all
     * three indices. The list still counts as the same playlist as an unshuffled copy, but no
     * longer as identical to it.
     */
    @Test
    public void shuffleKeepsTheCurrentItemAndPlaysEachOnce() {
        Playlist playlist = threeTracks();
        Playlist other = threeTracks();
        assertTrue(playlist.sharesOrderWith(other));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        assertEquals(1, playlist.currentIndex());
        assertEquals("B", playlist.getCurrentItem().title);

        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.currentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(3, played.size());
        assertTrue(playlist.isSamePlaylist(other));
        assertFalse(playlist.isIdenticalTo(other));
    }

    @Test
    public void shuffledPlayRunsFromTheChosenRowThroughEveryTrack() {
        // Every starting row is tried: the shuffled order must begin at the chosen row, cover all
        // ten tracks once, and, with ALL_TRACKS, wrap from its end back to that row.
        for (int row = 0; row < 10; row++) {
            Playlist playlist = tenTracks(Playlist.ShuffleMode.SHUFFLE);
            playlist.setCurrentIndex(row);
            List<Integer> played = playedToTheStop(playlist);
            assertEquals(row, (int) played.get(0));
            assertEquals(10, new HashSet<>(played).size());
            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            assertEquals(row, playlist.currentIndex());
        }
    }

    /**
     * Setting shuffleMode as a field, with no call to shuffle(), on a list saved in order must
     * still give a shuffled play that starts at the current track and covers all ten.
     */
    @Test
    public void aListSavedInOrderShufflesWhenItsModeIsSetDirectly() throws IOException {
        Playlist playlist = tenTracks(Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(0);
        new Playlist.PlaylistLoader(playlist).save(context, "in_order.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "in_order.json");
        Playlist loaded = loader.createPlaylist(context);

        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = playedToTheStop(loaded);
        assertEquals(10, new HashSet<>(played).size());
        assertEquals(0, (int) played.get(0));
        assertNotEquals(IntStream.range(0, 10).boxed().collect(Collectors.toList()), played);
    }

    @Test
    public void onlyListsWithAPlaylistEntryAreExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio548427_track_types, R.array.Audio548427_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio548428_track_types, R.array.Audio548428_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio548427_track_types, R.array.Audio548428_track_files));
    }

    /**
     * A save and reload restores the items, current index, repeat mode and folder, and sets a
     * positive timestamp. A missing file raises FileNotFoundException. A file that is not JSON
     * raises IOException, marks the loader failed and makes createPlaylist return null.
     */
    @Test
    public void loaderSavesAndReadsBackAPlaylist() throws IOException {
        Playlist playlist = threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        assertTrue(loader.isPending());
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.createPlaylist(context);
        assertEquals(3, loaded.size());
        assertEquals(playlist.getItem(1), loaded.getItem(1));
        assertEquals(2, loaded.currentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("folder", loaded.folder);
        assertTrue(loader.timestamp > 0);

        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Written with openFileOutput, the same private files directory that load reads, so the
        // broken JSON is found rather than reported missing.
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(context, "broken.json");
            fail();
        } catch (IOException expected) {
        }
        assertTrue(broken.hasFailed());
        assertNull(broken.createPlaylist(context));
    }
}
