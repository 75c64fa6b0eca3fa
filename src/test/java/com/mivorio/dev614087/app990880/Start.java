/*
 * Starts one screen under Robolectric and prints its action bar title and numbered rows, using a
 * row's URI when its title is empty. The screen is named by the screen system property and
 * defaults to Audio548427. AudioService is bound before the activity is built and the started
 * services are run afterwards, as in the other screen tests.
 */
package com.mivorio.dev614087.app990880;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen in its host, Robolectric, and prints what it shows:
 * mvn test -Dtest=Start -Dscreen=Audio548427
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio548427");
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        AudioService audioService = Host.bindAudioService();
        Activity activity = Robolectric.buildActivity(type).create().start().resume().visible().get();
        Host.runStartedServices(audioService);
        CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        System.out.println(screen + ": " + title);
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter rows = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            AudioItem item = rows.getItem(i);
            // Rows are numbered from 1 for reading.
            System.out.println("  " + (i + 1) + ". " + (item.title.isEmpty() ? item.uri : item.title));
        }
    }
}
