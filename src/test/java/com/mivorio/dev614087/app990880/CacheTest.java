/*
 * Robolectric tests drive AudioCacheService through selecting a cache file, downloading from a
 * local HTTP server, saving, deleting, cancelling, refusing a non-audio reply, evicting, and
 * changing play status. setUp registers one receiver for the cache and downloader broadcasts. Each
 * service the code under test starts is then run by hand, in the order it was started, with
 * runNext. Idling the main looper delivers the queued local broadcasts into received, and events()
 * flattens them into "NAME STATUS" strings for ordered comparison. tearDown releases any blocked
 * server handler, destroys the service, calls registerCache with null for both file names and
 * stops the server.
 */
package com.mivorio.dev614087.app990880;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Package prefix joined to the action and extra names below; events() and last() strip or add
     * it so expectations stay short.
     */
    private static final String P = "com.mivorio.dev614087.app990880.";
    private static final String FILE = "Audio548428_cache.dat";
    private static final String OTHER_FILE = "Audio548521_cache.dat";
    /**
     * The only payload the audio paths serve; downloaded files are compared with it byte for byte,
     * and nothing here decodes it.
     */
    private static final byte[] BODY = "ID3 not really an mp3".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread only when the looper is idled; tests clear it so that later
     * assertions see just the broadcasts that follow.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * The long-download handler in the cancel test blocks on this latch; tearDown counts it down
     * so a handler thread still waiting is released instead of sitting out its ten-second limit.
     */
    private final CountDownLatch resume = new CountDownLatch(1);

    @Before
    public void setUp() {
        // Storage is reported as mounted before the service is created, so any mounted-storage
        // check in the service passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One FileDownloader action plus every AudioCache action in the loop; adding
        // CATEGORY_DEFAULT lets intents that carry that category still match, since a filter must
        // hold all of an intent's categories.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "STATUS_CHANGE", "ALREADY_IN_CACHE",
                "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Only create() runs, so the service gets no start command; tests call its methods
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Released before destroy so a handler stuck mid-response can finish while the service
        // shuts down.
        resume.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        AudioCacheService.registerCache(FILE, null);
        AudioCacheService.registerCache(OTHER_FILE, null);
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * LocalBroadcastManager posts deliveries to the main looper, so nothing reaches received until
     * this runs the queued messages.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service the app started on its worker's behalf, then delivers the broadcasts. */
    private <T extends Service> Intent runNext(Class<T> type, BiConsumer<T, Intent> onHandleIntent) {
        // The shadow application records started services without running them; if nothing was
        // started this is null and the next line throws, which fails the test.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> started = Robolectric.buildService(type, intent).create();
        // onHandleIntent is called on the test thread through the given method reference, so the
        // work finishes before destroy and idle run.
        onHandleIntent.accept(started.get(), intent);
        started.destroy();
        idle();
        return intent;
    }

    /** Selects FILE as the cache file and runs the load it starts. */
    private void select() {
        // selectFile starts a loader, which is run here; received is then cleared so the load's
        // broadcasts stay out of each test's expected events.
        service.selectFile(FILE);
        runNext(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        received.clear();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the looper each time
        // so broadcasts from other threads get delivered; the final assert fails if the condition
        // never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : received) {
            // The longer AudioCache prefix is removed first, so STATUS_CHANGE with status QUEUED
            // becomes "STATUS_CHANGE QUEUED", while the downloader's cancel keeps its class part
            // as "FileDownloader.broadcast.CANCELLED".
            String name = intent.getAction().replace(P + "AudioCache.broadcast.", "").replace(P, "");
            String status = intent.getStringExtra(P + "extra.STATUS");
            events.add(status == null ? name : name + " " + status);
        }
        return events;
    }

    private Intent last(String name) {
        // Searches from the end so the newest broadcast of that name wins; null means none
        // arrived, which tests use to assert absence.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * Lets a handler throw the checked exceptions of writing and waiting; serve catches them.
     */
    private interface Reply {
        void send(HttpExchange exchange) throws IOException, InterruptedException;
    }

    /** Serves path on 127.0.0.1 and returns its address. */
    private String serve(String path, final Reply reply) throws IOException {
        // One server per test, made on the first serve call at a free loopback port (port 0) with
        // the default backlog; later calls add contexts to the same server.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
            server.start();
        }
        // HttpServer refuses a second context for the same path with an IllegalArgumentException,
        // so each test serves each path once.
        server.createContext(path, exchange -> {
            try {
                reply.send(exchange);
            } catch (IOException | InterruptedException e) {
                // the client went away
            } finally {
                // Closing in finally ends every exchange, even one whose handler threw, so the
                // client is not left waiting for the rest of the body.
                exchange.close();
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String serveAudio(String path, final List<String> acceptHeaders) throws IOException {
        return serve(path, exchange -> {
            // One entry per request, so the list's size also counts how many times the file was
            // fetched.
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The fixed length matches BODY exactly, so the client reads the whole body and then
            // sees its end.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
        });
    }

    /** Writes FILE with one downloaded entry, and its file in the cache directory. */
    private File seedCachedFile(String uri) throws IOException {
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A single item keyed by the URI, already DOWNLOADED and persisted, whose fileName is
            // song.mp3; the matching file is written next so hasLocalFile can find it once the
            // cache is loaded.
            out.write(("{\"version\":1,\"currentKey\":\"\",\"items\":{\"" + uri
                    + "\":{\"state\":\"DOWNLOADED\",\"persisted\":true,\"fileName\":\"song.mp3\",\"progress\":0}}}").getBytes("UTF-8"));
        }
        // Must run before select(), because the loader reads this cache file and the file in the
        // cache directory.
        File file = new File(service.getCacheDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(BODY);
        }
        return file;
    }

    @Test
    public void aDownloadGoesThroughItsStatesAndIsSavedInTheCacheFile() throws IOException {
        select();
        List<String> acceptHeaders = new ArrayList<>();
        String uri = serveAudio("/song.mp3", acceptHeaders);
        // downloadFile only queues the work, so the item stays QUEUED until the started
        // FileDownloader runs.
        assertTrue(service.downloadFile(uri));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);

        // Runs the downloader on the test thread against the local server; its intent carries the
        // target path checked next.
        Intent download = runNext(FileDownloader.class, FileDownloader::onHandleIntent);
        String path = service.getLocalPath(uri);
        assertEquals(path, download.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // The QUEUED change comes from downloadFile; the rest are sent by the downloader, each
        // status change before its own event.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events());
        assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.hasLocalFile(uri));
        // Once the download ends the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The last download ends with a save of the cache file.
        runNext(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
        // The saver reports which cache file it wrote; reading FILE back shows the item was stored
        // with its state, persisted flag and file name.
        assertEquals(FILE, last("SAVED").getStringExtra(P + "extra.FILENAME"));
        CacheItem saved = AudioCacheLoader.readCache(context, FILE).getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertTrue(saved.persisted);
        assertEquals(new File(path).getName(), saved.fileName);

        // A second request finds the file and downloads nothing.
        received.clear();
        // The call still returns true, but answers with ALREADY_IN_CACHE and READY; no service is
        // started and the single Accept entry shows no second request was made.
        assertTrue(service.downloadFile(uri));
        idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(1, acceptHeaders.size());
        // and leaves no download notification up.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        select();
        String uri = serveAudio("/song.mp3", new ArrayList<String>());
        assertTrue(service.downloadFile(uri));
        // The download intent is taken but not run, so it is still pending when the cache file is
        // switched.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        // The user moves to another cache file before the download ends: FILE is saved, OTHER_FILE loaded.
        service.selectFile(OTHER_FILE);
        // Saver before loader is the order selectFile starts them; runNext asserts the class, so
        // any other order fails.
        runNext(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
        runNext(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        // The old download now runs against OTHER_FILE's state, where the URI is not tracked.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();
        assertFalse(service.isTracked(uri));

        // The result belongs to FILE, so the updater writes it there.
        runNext(AudioCacheUpdater.class, AudioCacheUpdater::onHandleIntent);
        // The file arrives even though the current cache no longer knows the URI, and the updater
        // records it in FILE, where the download began.
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        CacheItem saved = AudioCacheLoader.readCache(context, FILE).getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertTrue(saved.persisted);
        assertEquals(new File(path).getName(), saved.fileName);
    }

    @Test
    public void aCachedFileIsDeleted() throws IOException, InterruptedException {
        String uri = "http://127.0.0.1/song.mp3";
        // Seeded before select() so the loader picks up the entry and its file.
        File file = seedCachedFile(uri);
        select();
        assertTrue(service.hasLocalFile(uri));

        assertTrue(service.deleteFromCache(uri));
        // The DELETED broadcast is awaited by polling rather than a single idle.
        await(() -> last("DELETED") != null);
        assertEquals(file.getAbsolutePath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasLocalFile(uri));
        // Deleting drops the local file but the URI stays tracked, as READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void aRunningDownloadIsCancelled() throws IOException, InterruptedException {
        select();
        final CountDownLatch started = new CountDownLatch(1);
        // 3 MiB body: the handler sends 64 KiB, flushes, signals started, then blocks on resume
        // for up to ten seconds, so the download is surely mid-transfer when the cancel arrives.
        final int length = 3 * 1024 * 1024;
        String uri = serve("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, length);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[65536]);
            out.flush();
            started.countDown();
            resume.await(10, TimeUnit.SECONDS);
            out.write(new byte[length - 65536]);
        });
        assertTrue(service.downloadFile(uri));
        String path = service.getLocalPath(uri);

        // The download runs on the IntentService's worker; the cancel comes in on the main thread.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand makes the IntentService run onHandleIntent on its own worker thread, unlike
        // runNext, so the cancel below can reach it while it is still downloading.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Delivers the downloader's progress broadcasts so the item reads DOWNLOADING.
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(uri).state);

        service.cancelDownload(uri);
        // cancelDownload starts another FileDownloader command; it goes to the same running
        // instance as start id 2, after which the service has stopped itself.
        downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the blocked handler write the rest, so the worker's read ends and it can report;
        // the test then waits for two downloader CANCELLED broadcasts.
        resume.countDown();
        await(() -> Collections.frequency(events(), "FileDownloader.broadcast.CANCELLED") == 2);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertTrue(events().contains("STATUS_CHANGE CANCELLED"));
        assertNull(last("DOWNLOADED"));
        // The partial file at the target path has been removed.
        assertFalse(new File(path).exists());
        assertFalse(service.hasLocalFile(uri));
    }

    @Test
    public void aPageServedInsteadOfAudioIsRefused() throws IOException {
        select();
        // A 200 reply whose Content-Type is text/html, to check that the download is judged by
        // content type and not by status or extension.
        String uri = serve("/login.mp3", exchange -> {
            byte[] page = "<html><body>Sign in</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        });
        assertTrue(service.downloadFile(uri));
        runNext(FileDownloader.class, FileDownloader::onHandleIntent);

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        // The ERROR broadcast's file extra names the content type that was refused.
        assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertNull(last("DOWNLOADED"));
        assertFalse(new File(service.getLocalPath(uri)).exists());
        assertFalse(service.hasLocalFile(uri));
    }

    @Test
    public void theLeastRecentlyUsedDownloadIsEvictedWithItsFile() throws IOException {
        String uri = "http://127.0.0.1/song.mp3";
        File file = seedCachedFile(uri);
        select();
        // Adding getDefaultCacheSize new READY items on top of the seeded one tracks one more than
        // the default size, so the seeded entry, used least recently, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://127.0.0.1/" + i + ".mp3", CacheItem.CacheState.READY);
        }
        idle();
        assertFalse(service.isTracked(uri));
        assertFalse(file.exists());
        // Eviction sends DELETED with both the source URI and the deleted path.
        assertEquals(uri, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void playingOneTrackStopsThePreviousOne() {
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheState.PLAYING);
        // This URI has a trailing slash, yet it is read back below without one, so the service
        // treats both forms as the same key.
        service.setItemStatus("http://127.0.0.1/b.mp3/", CacheItem.CacheState.STREAMING);
        idle();
        assertEquals(CacheItem.CacheState.STOPPED, service.getCacheItem("http://127.0.0.1/a.mp3").state);
        assertEquals(CacheItem.CacheState.STREAMING, service.getCacheItem("http://127.0.0.1/b.mp3").state);
        // Starting the stream first moves the playing track to STOPPED, and that change is
        // broadcast before the STREAMING one.
        assertEquals(Arrays.asList("STATUS_CHANGE PLAYING", "STATUS_CHANGE STOPPED", "STATUS_CHANGE STREAMING"), events());
    }
}
