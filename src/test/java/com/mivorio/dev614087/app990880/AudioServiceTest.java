/*
 * Robolectric tests that drive AudioService directly, without an activity. command() sets an
 * action under the package prefix, passes the intent to onStartCommand and idles the main looper
 * so that posted work and broadcasts complete. Every local broadcast of the five listed actions is
 * recorded, and last() finds the newest one with a given action. setUp builds a playlist from the
 * Audio548428 resource arrays. Each fake track lasts 1000 ms, so finishTrack's 1100 ms idle runs
 * the current track to its end.
 */
package com.mivorio.dev614087.app990880;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The prefix shared by the actions, extras and broadcasts used below.
     */
    private static final String P = "com.mivorio.dev614087.app990880.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // 1000 ms tracks with no preparation delay; a test that needs a delay installs its own
        // provider.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is created without being bound or started, so the tests call onStartCommand
        // themselves.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + "Audio548428", P + "Audio548428");
        expander.key = "Audio548428/playlist_1";
        playlist = expander.withResources(context, R.array.Audio548428_track_files, R.array.Audio548428_track_titles,
                R.array.Audio548428_track_descriptions, R.array.Audio548428_track_types).build();
    }

    private void command(String action, Intent intent) {
        intent.setAction(P + "audio.action." + action);
        // Every command uses flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent play(int index) {
        // The playlist id tells the service which playlist the track index refers to.
        return new Intent().putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYLIST_ID", playlist.id);
    }

    private Intent last(String broadcast) {
        // Searches backwards so the most recent broadcast of that action wins; returns null when
        // there is none.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + "broadcast." + broadcast)) {
                return received.get(i);
            }
        }
        return null;
    }

    private void finishTrack() {
        // Idling for 1100 ms passes the 1000 ms duration, so completion fires and the service
        // handles the end of the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void intentsDrivePlaybackAndAreAnnounced() {
        service.setAutoPlay(false);
        service.setPlaylist(playlist);
        assertTrue(service.isStopped());

        command("PLAY", play(0));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals("Jazz Standards, part 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1000, service.getDuration());

        command("PAUSE", new Intent());
        assertTrue(service.isPaused());
        command("NEXT", new Intent());
        assertEquals("Jazz Standards, part 2", service.getCurrentTitle());
        command("PREVIOUS", new Intent());
        assertEquals(0, playlist.currentIndex());

        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        // A seek is announced with its position in POSITION_CHANGED.
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        command("STOP", new Intent());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After STOP there is no track, and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aPauseWhilePreparingHoldsTheTrackUntilPlay() {
        // A 2000 ms preparation delay keeps the first PLAY in Preparing long enough for the pause
        // to arrive.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 2000));
        service.setPlaylist(playlist);
        command("PLAY", play(0));
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        command("PAUSE", new Intent());
        // Idling past the 2000 ms delay completes preparation, and the earlier pause leaves the
        // track paused rather than playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isPaused());

        command("PLAY", play(0));
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilItIsLoaded() {
        // The PLAY names a playlist that is not loaded, so the service starts the playlist manager
        // from this pending intent and stays stopped, holding the request.
        Intent load = Audio548428_PlaylistManager.createLoadIntent(context, "Audio548428_playlist.json");
        Intent intent = play(1).putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        command("PLAY", intent);
        assertTrue(service.isStopped());
        assertEquals(Audio548428_PlaylistManager.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Neither this playlist nor the empty expansion below starts playback; only the playlist
        // loaded afterwards starts it, at the held index 1.
        AudioService.onPlaylistLoaded(PlaylistTest.threeTracks());
        // An expansion that yields no tracks is not played.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistExpander(playlist.id, playlist.title).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertTrue(playlist.isIdenticalTo(service.getPlaylist()));
        assertEquals(1, playlist.currentIndex());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        command("PLAY", play(1));
        // Setting the field directly, without setRepeatMode, still makes the finished track play
        // again at the same index.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertTrue(service.isPlaying());
        // With ALL_TRACKS, the end of track 1 moves playback to index 0.
        assertEquals(0, playlist.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command("PLAY", play(1));
        finishTrack();
        // With repeat OFF, finishing track 1 leaves the service stopped.
        assertTrue(service.isStopped());
    }

    @Test
    public void anUntitledTrackIsAnnouncedByItsAddress() {
        service.setPlaylist(new Playlist.PlaylistExpander(P + "Audio548428", P + "Audio548428").expand(
                new String[]{"file:/music/a.mp3"}, new String[]{""}, new String[]{""}, new String[]{"FILE"}).build());
        // With no playlist id, the index applies to the playlist already set.
        command("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 0));
        assertTrue(service.isPlaying());
        // An empty title makes the announced text the track's address exactly as given.
        assertEquals("file:/music/a.mp3", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnError() {
        // The shadow throws when its data source is set to this path, which is the path part of
        // the file: uri below.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/no/such/file.mp3"), new IOException());
        Playlist files = new Playlist.PlaylistExpander(P + "Audio548428", P + "Audio548428").expand(
                new String[]{"file:/no/such/file.mp3"}, new String[]{"Missing"}, new String[]{""}, new String[]{"FILE"}).build();
        service.setPlaylist(files);
        command("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 0));
        assertTrue(service.isStopped());
        // The failure leaves the service stopped and broadcasts the generic error string as the
        // message.
        assertEquals(context.getString(R.string.task_generic_error), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
