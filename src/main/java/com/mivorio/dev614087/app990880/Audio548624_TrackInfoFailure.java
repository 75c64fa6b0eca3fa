/*
 * Closes dialog 3 on the outer Audio548624 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class Audio548624_TrackInfoFailure implements Runnable {
    final Audio548624 outer;

    Audio548624_TrackInfoFailure(final Audio548624 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
