/*
 * Closes the outer activity's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class Audio548510_TrackInfoFailure implements Runnable {
	final Audio548510 outer;

	Audio548510_TrackInfoFailure(Audio548510 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
