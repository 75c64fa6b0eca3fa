/*
 * Closes dialog 3 on the Audio548428 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class Audio548428_TrackInfoFailure implements Runnable {
    final Audio548428 owner;

    Audio548428_TrackInfoFailure(Audio548428 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
