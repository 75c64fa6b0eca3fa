package com.mivorio.dev614087.app990880;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure as a toast.
 */
final class Audio548624_TrackInfoFailure implements Runnable {
    final Audio548624 this$0;

    Audio548624_TrackInfoFailure(final Audio548624 audio548624) {
        this.this$0 = audio548624;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
