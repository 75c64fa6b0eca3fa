/*
 * Tests the playlist manager IntentServices: loading, expanding, saving, cancelling, and the
 * status each reports. setUp registers a receiver for the five Audio548427 manager broadcasts and
 * sets a current playlist built from the Audio548428 track resources. handle calls onHandleIntent
 * on the test thread, idles the looper and returns the last broadcast. One test walks every
 * screen, finding each manager class and its action names by the "<screen>_PlaylistManager"
 * pattern, and statuses are read back through the managers' static accessors.
 */
package com.mivorio.dev614087.app990880;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio548427_playlist.json";
    private static final String P = "com.mivorio.dev614087.app990880.";
    /**
     * Each name serves as the prefix of a manager class name, a playlist id and that manager's
     * action names in the loop test.
     */
    private static final String[] SCREENS = {"Audio548427", "Audio548428", "Audio548506", "Audio548510", "Audio548513",
            "Audio548521", "Audio548529", "Audio548544", "Audio548552", "Audio548621", "Audio548624"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private Audio548427_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{Audio548427_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio548427_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio548427_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio548427_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio548427_PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audio548427_PlaylistManager.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.mivorio.dev614087.app990880.Audio548427",
                "com.mivorio.dev614087.app990880.Audio548427");
        // The key set here is the folder that expandSavesAndTheFileLoadsFresh expects to survive a
        // save and reload.
        expander.key = "Audio548427/playlist_0";
        // The current playlist is static; the reload test clears it with null so that loading has
        // to rebuild it from the file.
        Audio548427_PlaylistManager.setCurrentPlaylist(expander.withResources(context, R.array.Audio548428_track_files,
                R.array.Audio548428_track_titles, R.array.Audio548428_track_descriptions, R.array.Audio548428_track_types).build());
    }

    private Intent handle(Intent intent) {
        // Cleared first so only this intent's broadcasts count; null is returned when none was
        // sent.
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    private Intent expandIntent(String action) {
        // Only the four resource ids go in; callers add the file name and save flag when they need
        // them.
        Intent expand = new Intent(action);
        expand.putExtra(Audio548427_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio548428_track_files);
        expand.putExtra(Audio548427_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio548428_track_titles);
        expand.putExtra(Audio548427_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio548428_track_descriptions);
        expand.putExtra(Audio548427_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio548428_track_types);
        return expand;
    }

    private Intent expandAndSave() {
        Intent expand = expandIntent(Audio548427_PlaylistManager.ACTION_EXPAND_PLAYLIST);
        expand.putExtra(Audio548427_PlaylistManager.EXTRA_FILENAME, FILE);
        // With this flag the manager saves after expanding, so EXPANDED comes first and SAVED
        // last.
        expand.putExtra(Audio548427_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return handle(expand);
    }

    @Test
    public void loadOfAMissingFileReportsNotFound() {
        // No file has been written in this test, so loading reports NOT_FOUND both in the
        // broadcast and in the stored status.
        Intent broadcast = handle(Audio548427_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(Audio548427_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, broadcast.getAction());
        assertEquals("NOT_FOUND", broadcast.getStringExtra(Audio548427_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio548427_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandSavesAndTheFileLoadsFresh() {
        Intent saved = expandAndSave();
        assertEquals(Audio548427_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
        assertEquals(Audio548427_PlaylistManager.BROADCAST_PLAYLIST_SAVED, saved.getAction());
        assertEquals(PlaylistStatus.SAVED, Audio548427_PlaylistManager.readStatus(manager));
        assertTrue(context.getFileStreamPath(FILE).exists());

        Audio548427_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audio548427_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(Audio548427_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("com.mivorio.dev614087.app990880.Audio548427", loaded.getStringExtra(Audio548427_PlaylistManager.EXTRA_PLAYLIST_ID));
        // A file just saved loads as FRESH and carries the playlist id given to the expander.
        assertEquals(PlaylistStatus.FRESH, Audio548427_PlaylistManager.readStatus(manager));
        Playlist playlist = Audio548427_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        // The folder is carried through the re-expansion, so the asset tracks still open.
        assertEquals("Audio548427/playlist_0", playlist.folder);
    }

    @Test
    public void anOldFileIsStale() throws InterruptedException {
        expandAndSave();
        // Saved at t and saved again at about t+20 ms, then loaded with a 5 ms limit: the age
        // counts from the expansion, at least 20 ms, so the load is STALE.
        Thread.sleep(20);
        // A list saved again (as the screens do when they stop) still ages from its expansion.
        Intent save = new Intent(Audio548427_PlaylistManager.ACTION_SAVE_PLAYLIST);
        handle(save.putExtra(Audio548427_PlaylistManager.EXTRA_FILENAME, FILE));
        Intent load = Audio548427_PlaylistManager.createLoadIntent(context, FILE);
        load.putExtra(Audio548427_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 5L);
        Intent broadcast = handle(load);
        assertEquals(Audio548427_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, broadcast.getAction());
        assertEquals("STALE", broadcast.getStringExtra(Audio548427_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        Intent save = new Intent(Audio548427_PlaylistManager.ACTION_SAVE_PLAYLIST);
        save.putExtra(Audio548427_PlaylistManager.EXTRA_FILENAME, FILE);
        assertEquals(Audio548427_PlaylistManager.BROADCAST_PLAYLIST_SAVED, handle(save).getAction());
        assertTrue(context.getFileStreamPath(FILE).exists());

        Intent unnamed = new Intent(Audio548427_PlaylistManager.ACTION_SAVE_PLAYLIST);
        // A save without a file name sends ERROR and leaves the status ERROR_SAVING.
        assertEquals(Audio548427_PlaylistManager.BROADCAST_ERROR, handle(unnamed).getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio548427_PlaylistManager.readStatus(manager));
    }

    @Test
    public void cancelStopsTheNextLoad() {
        expandAndSave();
        // The cancel goes through onStartCommand, as on the main thread, not the worker; the
        // following load then reports CANCELLED_LOADING.
        manager.onStartCommand(new Intent(Audio548427_PlaylistManager.ACTION_CANCEL), 0, 1);
        Intent broadcast = handle(Audio548427_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(Audio548427_PlaylistManager.BROADCAST_ERROR, broadcast.getAction());
        assertEquals("CANCELLED_LOADING", broadcast.getStringExtra(Audio548427_PlaylistManager.EXTRA_STATUS));
    }

    /** Each manager: a PLAY waiting for its list gets the expanded list, and a cancel before an expansion is reported once. */
    @Test
    public void everyManagerHandsOnTheExpandedListAndReportsACancelledExpansionOnce() throws Exception {
        // One player serves every screen, so each PLAY below names the playlist id of its own
        // screen.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (String screen : SCREENS) {
            // For each screen a three-track asset list with that screen's id is saved to FILE,
            // then loaded by that screen's manager.
            Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(P + screen, P + screen);
            saved.key = "Audio548428/playlist_1";
            new Playlist.PlaylistLoader(saved.expand(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                    new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build()).save(context, FILE);
            // The manager class is found by name; onHandleIntent is then called through
            // reflection, since it is protected.
            Class<? extends IntentService> type = Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
            IntentService worker = Robolectric.buildService(type).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            String prefix = P + screen + ".PlaylistManager.";
            handle.invoke(worker, new Intent(prefix + "action.LOAD").putExtra(Audio548427_PlaylistManager.EXTRA_FILENAME, FILE));
            shadowOf(Looper.getMainLooper()).idle();
            // PLAY for track 1 arrives after the load and before the expansion; the player then
            // holds the two-track expanded list instead of the three-track saved one.
            player.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.PLAYLIST_ID", P + screen)
                    .putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
            handle.invoke(worker, expandIntent(prefix + "action.EXPAND"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, 2, player.getPlaylist().size());

            List<String> errors = new ArrayList<>();
            // A fresh receiver per screen listens to that screen's ERROR action only and is
            // unregistered at the end of the pass.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    errors.add(intent.getStringExtra(Audio548427_PlaylistManager.EXTRA_STATUS));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            // Cancel, then expand: exactly one CANCELLED_EXPANDING must be reported for that
            // expansion.
            worker.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            handle.invoke(worker, expandIntent(prefix + "action.EXPAND"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, Arrays.asList("CANCELLED_EXPANDING"), errors);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    @Test
    public void theLoadIntentOf552CarriesItsFileName() {
        expandAndSave();
        // Renamed to the 552 manager's file name so that manager loads a list written by the 427
        // manager and reads it as FRESH.
        context.getFileStreamPath(FILE).renameTo(context.getFileStreamPath("Audio548552_playlist.json"));
        Audio548552_PlaylistManager other = Robolectric.buildService(Audio548552_PlaylistManager.class).create().get();
        other.onHandleIntent(Audio548552_PlaylistManager.createLoadIntent(context, "Audio548552_playlist.json"));
        assertEquals(PlaylistStatus.FRESH, Audio548552_PlaylistManager.readStatus(other));
        assertNotNull(Audio548552_PlaylistManager.getSharedPlaylist());
    }

    @Test
    public void theStatusOf621IsReadBack() {
        Audio548621_PlaylistManager other = Robolectric.buildService(Audio548621_PlaylistManager.class).create().get();
        // No file of that name exists, so the load leaves NOT_FOUND, read back through getStatus.
        other.onHandleIntent(Audio548621_PlaylistManager.getActionLoadIntent(context, "Audio548621_playlist.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio548621_PlaylistManager.getStatus(other));
    }
}
