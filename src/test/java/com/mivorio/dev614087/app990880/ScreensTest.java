/*
 * Runs the same user-level checks on each of eleven screen activities, chosen by class name. Each
 * screen must open with its title and track list, play and pause a row, start on a requested
 * track, and show a track's info dialog, including after being recreated mid-load. Each test gets
 * its own AudioService and a resumed activity, and Host.runStartedServices is called after every
 * step that starts the service and before its state is asserted. Media is faked: every source
 * reports a fixed duration, and track tags come from Robolectric's metadata retriever.
 */
package com.mivorio.dev614087.app990880;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The jobs every screen offers, on each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The name pattern labels each run by its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio548427"}, {"Audio548428"}, {"Audio548506"}, {"Audio548510"},
                {"Audio548513"}, {"Audio548521"}, {"Audio548529"}, {"Audio548544"}, {"Audio548552"}, {"Audio548621"},
                {"Audio548624"}});
    }

    private final String screen;
    private AudioService audioService;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView list;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Every data source reports a 60000 ms duration with no preparation delay, so any track
        // can start playing without real media.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = Host.bindAudioService();
        // The screen name is joined to this test's package to load the activity class; asSubclass
        // fails at once if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type).create().start().resume().visible();
        activity = controller.get();
        Host.runStartedServices(audioService);
        list = activity.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        audioService.onDestroy();
    }

    /**
     * Measuring and laying out first makes the RecyclerView create its row views; without this,
     * findViewHolderForAdapterPosition finds no holder.
     */
    private View row(int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithItsList() {
        // Resource ids follow the pattern screen name plus "_activity_title" or "_track_files", so
        // a screen lacking either resource fails here.
        int titleId = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
        int filesId = activity.getResources().getIdentifier(screen + "_track_files", "array", activity.getPackageName());
        assertEquals(activity.getString(titleId), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        assertEquals(activity.getResources().getStringArray(filesId).length, list.getAdapter().getItemCount());
    }

    @Test
    public void playsARowAndPauses() throws Exception {
        row(0).performClick();
        Host.runStartedServices(audioService);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        activity.findViewById(R.id.pause).performClick();
        Host.runStartedServices(audioService);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed time blinks.
        Set<Integer> seen = new HashSet<>();
        // Four samples 500 ms apart span two seconds, so a blinking field is seen both shown and
        // hidden, giving two distinct visibility values.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(2, seen.size());
    }

    @Test
    public void opensPlayingTheTrackItWasAskedFor() throws Exception {
        // The screen from setUp is torn down first, because the extra has to be in the intent that
        // creates the activity.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass(), new Intent(activity, activity.getClass())
                .putExtra("AutoPlayTrack", 1)).create().start().resume().visible();
        activity = controller.get();
        Host.runStartedServices(audioService);
        list = activity.findViewById(R.id.recycler);
        assertTrue(audioService.isPlaying());
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(1).title, audioService.getCurrentTitle());
    }

    @Test
    public void showsTheInfoOfATrack() throws Exception {
        openInfo();
        Dialog dialog = awaitInfo();
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(0).title, text(dialog, R.id.title_text));
        assertEquals("Anna Berg", text(dialog, R.id.artist_text));
        assertEquals("Dawn", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
    }

    @Test
    public void theInfoBeingLoadedShowsAfterTheScreenIsRecreated() throws Exception {
        openInfo();
        Bundle state = new Bundle();
        // State is saved while the info lookup started by openInfo is still pending, so the
        // recreated screen must carry that lookup over and still show row 0's result.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass()).create(state).start().restoreInstanceState(state)
                .resume().visible();
        activity = controller.get();
        // Android shows the saved progress dialog (id 3) again here; Robolectric keeps no managed dialogs.
        activity.showDialog(3);
        Host.runStartedServices(audioService);
        list = activity.findViewById(R.id.recycler);
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(0).title, text(awaitInfo(), R.id.title_text));
    }

    private void openInfo() {
        // Any track read through a file descriptor is keyed as "asset", so the tags added below
        // under that key are what bundled tracks return.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anna Berg");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        MenuItem info = null;
        // The info entry is matched by its displayed title; if several match, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.audio_context_menu_track_info).contentEquals(menu.getItem(i).getTitle())) {
                info = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(info);
    }

    private Dialog awaitInfo() {
        Dialog dialog = null;
        // Polls for up to five seconds of wall time, idling the main looper each round; a dialog
        // without a title_text view, such as a progress dialog, counts as not yet shown.
        for (long end = System.currentTimeMillis() + 5000; dialog == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            dialog = dialog == null || dialog.findViewById(R.id.title_text) == null ? null : dialog;
        }
        assertNotNull(dialog);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
