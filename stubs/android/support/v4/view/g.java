package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.mivorio.dev614087.app990880.R;

/**
 * Stands in for support-v4's obfuscated menu item helper: starts and stops the refresh spinner
 * through MenuItem.setActionView.
 */
public final class g {

    public static void b(MenuItem item) {
        item.setActionView(R.layout.audio_refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }
}
