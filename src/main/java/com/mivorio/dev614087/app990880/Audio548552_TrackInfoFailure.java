/*
 * Runnable that removes the outer object's dialog 3 and shows a long toast that track info was
 * unavailable.
 */
package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class Audio548552_TrackInfoFailure implements Runnable {
	final Audio548552 outer;
	
	Audio548552_TrackInfoFailure(Audio548552 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
