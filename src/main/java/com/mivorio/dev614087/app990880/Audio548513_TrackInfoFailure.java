/*
 * Runs when track info cannot be fetched: it removes dialog 3, then shows a long toast saying
 * track info is unavailable.
 */
package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class Audio548513_TrackInfoFailure implements Runnable {

    Audio548513_TrackInfoFailure(Audio548513 audio) {

        outer = audio;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio548513 outer;

}
