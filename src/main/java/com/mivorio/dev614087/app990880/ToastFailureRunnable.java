/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {
	final Audio548529 owner;
	ToastFailureRunnable(Audio548529 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
		  Toast.LENGTH_LONG).show();
	}
}
