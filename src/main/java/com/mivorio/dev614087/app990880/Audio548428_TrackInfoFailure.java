package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class Audio548428_TrackInfoFailure implements Runnable {
    final Audio548428 owner;

    Audio548428_TrackInfoFailure(Audio548428 audio548428) {
        this.owner = audio548428;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the long toast, so the failure does not leave it open.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
