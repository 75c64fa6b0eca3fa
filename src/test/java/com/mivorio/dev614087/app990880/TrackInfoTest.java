/*
 * Exercises the context menu of the Audio548427 screen. It covers the track info dialog for
 * bundled files and for live streams queried through a local HTTP server, the screen's memory of
 * streams that failed lastingly, and setting a track as ringtone, notification or alarm sound,
 * including the refused cases. AsyncTasks go to a paused executor, so trackInfo runs them and then
 * idles the main looper before reading the dialog. setUp mounts external storage and grants the
 * write permissions, and startWithStreams saves a playlist file before start so the screen lists
 * test streams.
 */
package com.mivorio.dev614087.app990880;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Group ids of the context menu entries; entry and pick locate menu items by these.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, TRACK_INFO = 6;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks started by the screen queue here and run only when runAll is called, so a dialog
     * is read after a known point.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Counts requests for /bad/7.html, to show that a stream remembered as bad is not asked again.
     */
    private final AtomicInteger badPageHits = new AtomicInteger();
    private AudioService audioService;
    private Audio548427 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        background.shutdownNow();
    }

    private void start() throws Exception {
        audioService = Host.bindAudioService();
        // setup() runs create, start, postCreate, resume and visible, so the list is ready for
        // context menus.
        screen = Robolectric.buildActivity(Audio548427.class).setup().get();
        Host.runStartedServices(audioService);
    }

    /** Serves a status page at /7.html and a page that is none at /bad/7.html; the screen's playlist file lists them. */
    private String[] startWithStreams() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Status pages are requested as 7.html under a stream's address, so only the stream at
            // root + "bad/" reaches this path; every other path gets the status page.
            boolean bad = exchange.getRequestURI().getPath().equals("/bad/7.html");
            if (bad) {
                badPageHits.incrementAndGet();
            }
            byte[] page = (bad ? "<html><body>Stream not found</body></html>"
                    : "<html><body>5,1,12,100,4,128,Artist - Song, live</body></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        int closedPort;
        // A port that is taken and then released is very likely closed, so connecting to it fails
        // with a network error.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Five streams: a good status page, a page with no status, a closed port, an address with
        // no scheme or host, and port 99999, which exceeds the largest TCP port, 65535.
        String[] uris = {root, root + "bad/", "http://127.0.0.1:" + closedPort + "/", "radio", "http://127.0.0.1:99999/"};
        String[] types = new String[uris.length];
        Arrays.fill(types, "LIVE_STREAM");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio548427.class.getName(),
                Audio548427.class.getName());
        expander.key = "Audio548427/playlist_0";
        Playlist playlist = expander.expand(uris, new String[]{"Live radio", "Bad page", "Down", "Malformed", "Bad port"},
                new String[]{"Internet radio", "", "", "", ""}, types).build();
        // Saved under the screen's playlist file name before start, so the screen built next loads
        // these streams.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio548427_playlist.json");
        start();
        return uris;
    }

    private Menu contextMenu(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Exact measure specs give the list a real size, so its rows are laid out and the row's
        // view can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private static MenuItem entry(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int row, int group) {
        screen.onContextItemSelected(entry(contextMenu(row), group));
        // Idling runs what the selection posted to the main thread, such as showing a dialog or a
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks "track info" on a row, lets its task run and returns the track info dialog. */
    private Dialog trackInfo(int row) {
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it on every show.
        screen.removeDialog(2);
        // The lookup task runs only when runAll is called, and the idle after it delivers the
        // result to the dialog on the main thread.
        pick(row, TRACK_INFO);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so assertNull checks that the dialog hides that field.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledFile() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anna Berg");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        start();
        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Morning Classics, part 2", text(dialog, R.id.title_text));
        assertEquals("Anna Berg", text(dialog, R.id.artist_text));
        assertEquals("Dawn", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // A file's dialog fills in the title, tags and description but keeps the stream status
        // field hidden.
        assertEquals("Bundled recording 2", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        startWithStreams();
        Dialog dialog = trackInfo(0);
        // For a stream, the title field joins the track title and the song from the status page
        // with a blank line, and the tag fields stay hidden.
        assertEquals("Live radio\n\nArtist - Song, live", text(dialog, R.id.title_text));
        assertEquals("Online\n5 listeners (4 unique)\nPeak: 12 listeners\nMaximum: 100 listeners\n128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void onlyLastingStreamErrorsAreRemembered() throws Exception {
        String[] uris = startWithStreams();
        // -1: the reply is no status page; the stream is not asked again.
        assertEquals("Bad page", text(trackInfo(1), R.id.title_text));
        assertEquals(uris[1], screen.lastBadHtml);
        // The second look at the bad page uses the remembered result without a request, so the hit
        // count stays at 1.
        assertEquals("Bad page", text(trackInfo(1), R.id.title_text));
        assertEquals(1, badPageHits.get());
        // -2: a network failure passes and is not remembered.
        assertEquals("Down", text(trackInfo(2), R.id.title_text));
        assertEquals(uris[1], screen.lastBadHtml);
        // -3: a malformed address, also one found bad only on connecting.
        trackInfo(3);
        assertEquals("radio", screen.lastBadHtml);
        assertEquals("Bad port", text(trackInfo(4), R.id.title_text));
        assertEquals(uris[4], screen.lastBadHtml);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        // The app (targetSdk 28) has legacy storage, where MediaStore takes _data; Robolectric's fake MediaStore does not.
        ShadowContentResolver.registerProviderInternal("media", null);
        start();
        byte[] track;
        // The bytes of the bundled file behind row 0, which each saved copy must match.
        try (InputStream in = app.getAssets().open("Audio548427/playlist_0/track1.wav")) {
            track = in.readAllBytes();
        }
        int[][] cases = {{RINGTONE, RingtoneManager.TYPE_RINGTONE}, {NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION},
                {ALARM, RingtoneManager.TYPE_ALARM}};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int i = 0; i < cases.length; i++) {
            // Each case picks its entry and runs the started service. It then checks the copy in
            // the matching public folder, the last MediaStore insert with its path and title and
            // only its own flag set, and that the new default sound points into the media table.
            pick(0, cases[i][0]);
            Host.runStartedServices(audioService);
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav");
            assertArrayEquals(track, Files.readAllBytes(file.toPath()));
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getUri());
            assertEquals(file.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Morning Classics, part 1", row.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
            for (String flag : flags) {
                // The assertion message names the flag; only the flag for this case may be true.
                assertEquals(flag, flag.equals(flags[i]), row.getContentValues().getAsBoolean(flag));
            }
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, cases[i][1]);
            assertTrue(sound.toString(), sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
    }

    @Test
    public void refusesLiveStreamsMissingStorageAndPhonelessRingtones() throws Exception {
        start();
        // Row 3 of this screen is a live stream, so the notification entry is refused with a
        // toast.
        pick(3, NOTIFICATION);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, ALARM);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The menu is built while the phone type is still the default, so it still holds the
        // ringtone entry. Once the phone type is none, that same entry is refused, and a freshly
        // built menu leaves it out.
        Menu menu = contextMenu(0);
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(entry(menu, RINGTONE));
        assertEquals("Unable to set a sound on a device without a phone", ShadowToast.getTextOfLatestToast());
        assertNull(entry(contextMenu(0), RINGTONE));
        // None of the three refusals started the service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
