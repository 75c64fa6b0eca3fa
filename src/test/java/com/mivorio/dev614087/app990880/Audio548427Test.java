/*
 * Robolectric tests of the Audio548427 screen working with a bound AudioService. Each test opens
 * the activity through open() and drives it with clicks and menu items. After each action
 * Host.runStartedServices runs the services the screen started, before anything is asserted. A
 * local broadcast recorder collects the playlist manager's loaded and expanded actions, which show
 * whether a start read the saved file or expanded the resource arrays. ShadowMediaPlayer reports
 * every track as 200000 ms long, which is why the totals read "3:20". Open screens are tracked so
 * that tearDown can destroy any that are still open.
 */
package com.mivorio.dev614087.app990880;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio548427Test {

    /**
     * The saved playlist file that a first start writes and later starts load.
     */
    private static final String FILE = "Audio548427_playlist.json";
    private static final String LOADED = Audio548427_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
    private static final String EXPANDED = Audio548427_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions in arrival order; open() clears the list, so each check sees only the
     * broadcasts caused by that start.
     */
    private final List<String> deliveries = new ArrayList<>();
    private final List<ActivityController<Audio548427>> screens = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            deliveries.add(intent.getAction());
        }
    };
    /**
     * Bound once per test in setUp and destroyed in tearDown.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // A 200000 ms duration with a 0 ms preparation delay, so tracks start at once and show
        // "3:20" as their total.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        IntentFilter filter = new IntentFilter(LOADED);
        filter.addAction(EXPANDED);
        // An intent matches only if the filter lists every category the intent carries, so adding
        // DEFAULT admits broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        service = Host.bindAudioService();
    }

    // LocalBroadcastManager outlives a test: screens left registered would answer the next tests' broadcasts.
    @After
    public void tearDown() {
        for (ActivityController<Audio548427> screen : screens) {
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        service.onDestroy();
    }

    /**
     * Clearing the deliveries before setup leaves only the broadcasts caused by this start.
     */
    private ActivityController<Audio548427> open() throws Exception {
        deliveries.clear();
        ActivityController<Audio548427> screen = Robolectric.buildActivity(Audio548427.class).setup();
        screens.add(screen);
        Host.runStartedServices(service);
        return screen;
    }

    /**
     * The screen is removed from screens first, so tearDown does not destroy it a second time.
     */
    private void close(ActivityController<Audio548427> screen) throws Exception {
        screens.remove(screen);
        screen.pause().stop().destroy();
        Host.runStartedServices(service);
    }

    private void click(View view) throws Exception {
        view.performClick();
        Host.runStartedServices(service);
    }

    private void menu(Activity screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        Host.runStartedServices(service);
    }

    /**
     * Scrolling and idling the main looper lays the row out; without this,
     * findViewHolderForAdapterPosition can return null for a row that is off screen.
     */
    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static PlaylistAdapter rows(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static Menu toolbarMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Comparing one list of five values reports every control on a failure; the play and pause
     * visibilities are always opposite.
     */
    private static void assertControls(Activity screen, String title, String current, String total, boolean playing) {
        assertEquals(Arrays.asList(title, current, total, playing ? View.GONE : View.VISIBLE, playing ? View.VISIBLE : View.GONE),
                Arrays.asList(text(screen, R.id.track_title), text(screen, R.id.time_current), text(screen, R.id.time_total),
                        screen.findViewById(R.id.play).getVisibility(), screen.findViewById(R.id.pause).getVisibility()));
    }

    /**
     * Takes the next started activity, so each call consumes one share intent.
     */
    private static String sharedText(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void assertRowTitles(Activity screen, String... titles) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows(screen).getItemCount(); i++) {
            shown.add(rows(screen).getItem(i).title);
        }
        assertEquals(Arrays.asList(titles), shown);
    }

    /**
     * Reads the file back with a new loader, so the check covers what was written rather than the
     * screen's state.
     */
    private static Playlist savedPlaylist(Context context) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        return loader.createPlaylist(context);
    }

    @Test
    public void openShowsTheArraysExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        // The first start finds no saved file, so it expands the arrays, sends EXPANDED and saves
        // five tracks; the second start only loads, sending LOADED.
        ActivityController<Audio548427> first = open();
        String[] titles = context.getResources().getStringArray(R.array.Audio548427_track_titles);
        assertEquals(5, titles.length);
        assertRowTitles(first.get(), titles);
        assertEquals(Arrays.asList(EXPANDED), deliveries);
        assertEquals(5, savedPlaylist(context).size());

        close(first);
        Audio548427 second = open().get();
        assertEquals(Arrays.asList(LOADED), deliveries);
        assertRowTitles(second, titles);
    }

    @Test
    public void rowsAndControlsDrivePlaybackAndTheControlsFollowTheService() throws Exception {
        Audio548427 screen = open().get();
        assertControls(screen, context.getString(R.string.no_track), "0:00", "0:00", false);

        click(row(screen, 1));
        assertTrue(service.isPlaying());
        // Row 1 is the second track, and its 200000 ms total shows as "3:20".
        assertControls(screen, "Morning Classics, part 2", "0:00", "3:20", true);

        click(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertControls(screen, "Morning Classics, part 2", "0:00", "3:20", false);
        click(screen.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        assertControls(screen, "Morning Classics, part 2", "0:00", "3:20", true);

        click(screen.findViewById(R.id.next));
        assertControls(screen, "Morning Classics, part 3", "0:00", "3:20", true);
        click(screen.findViewById(R.id.prev));
        assertControls(screen, "Morning Classics, part 2", "0:00", "3:20", true);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag to 65000 ms would, which then shows as
        // "1:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(65000, service.getPosition());
        assertControls(screen, "Morning Classics, part 2", "1:05", "3:20", true);

        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        // After stop the title is empty, but the total keeps the last track's length.
        assertControls(screen, "", "0:00", "3:20", false);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreKeptForTheNextStart() throws Exception {
        ActivityController<Audio548427> first = open();
        Audio548427 screen = first.get();
        // Tapping the shuffle indicator turns shuffle on and shows a toast with the new state.
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(context.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The repeat indicator steps ALL_TRACKS to OFF here, and the next tap steps OFF to
        // ONE_TRACK.
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(context.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        close(first);
        // The restarted screen's menu checks show the modes chosen before closing, with ONE_TRACK
        // shown as the single-repeat item.
        Menu restarted = toolbarMenu(open().get());
        assertTrue(restarted.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(restarted.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsThePlayingTrackOrTheLongPressedRow() throws Exception {
        Audio548427 screen = open().get();
        click(row(screen, 0));
        menu(screen, R.id.share);
        assertEquals("Listening to Morning Classics, part 1", sharedText(screen));

        // Long-pressing row 3 opens a dialog of actions; the share entry is found by its label,
        // not by a fixed position.
        row(screen, 3).performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = contextMenu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(context.getString(R.string.audio_context_menu_share))) {
                shadowOf(contextMenu).clickOnItem(i);
            }
        }
        assertEquals("Listening to Live radio http://stream.example.com:8000/", sharedText(screen));
    }

    @Test
    public void refreshExpandsTheArraysAgainThroughTheManager() throws Exception {
        // Seeds an old one-track playlist under the same key, so the first open loads "Old list"
        // instead of expanding the arrays.
        Playlist.PlaylistExpander old = new Playlist.PlaylistExpander(Audio548427.class.getName(), Audio548427.class.getName());
        old.key = "Audio548427/playlist_0";
        new Playlist.PlaylistLoader(old.expand(new String[]{"track1.wav"}, new String[]{"Old list"}, new String[]{""},
                new String[]{"ASSET"}).build()).save(context, FILE);
        Audio548427 screen = open().get();
        assertRowTitles(screen, "Old list");

        deliveries.clear();
        // The click is made without running services, so the refresh item's action view can be
        // seen while the expansion is pending; it is gone once EXPANDED arrives.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(toolbarMenu(screen).findItem(R.id.refresh).getActionView());
        Host.runStartedServices(service);
        assertEquals(Arrays.asList(EXPANDED), deliveries);
        assertRowTitles(screen, context.getResources().getStringArray(R.array.Audio548427_track_titles));
        assertNull(toolbarMenu(screen).findItem(R.id.refresh).getActionView());
        assertEquals(5, savedPlaylist(context).size());
    }

    @Test
    public void gotoCurrentTrackWithNothingPlayingSaysSo() throws Exception {
        Audio548427 screen = open().get();
        menu(screen, R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows this toast.
        assertEquals(context.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
