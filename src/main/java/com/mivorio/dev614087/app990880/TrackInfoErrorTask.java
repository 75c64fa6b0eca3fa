/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio548621 owner;

	TrackInfoErrorTask(Audio548621 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
