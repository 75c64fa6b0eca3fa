/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class Audio548506_TrackInfoFailure implements Runnable {
    final Audio548506 owner;

    Audio548506_TrackInfoFailure(Audio548506 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
