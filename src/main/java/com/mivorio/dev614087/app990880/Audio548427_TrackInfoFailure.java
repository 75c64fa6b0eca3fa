/*
 * Closes dialog 3 on the Audio548427 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class Audio548427_TrackInfoFailure implements Runnable {
    final Audio548427 outer;

    Audio548427_TrackInfoFailure(Audio548427 audio) {
        outer = audio;
        
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
