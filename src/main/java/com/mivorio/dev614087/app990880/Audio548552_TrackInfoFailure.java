package com.mivorio.dev614087.app990880;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio548552_TrackInfoFailure implements Runnable {
	final /* synthetic */ Audio548552 this$0;
	
	Audio548552_TrackInfoFailure(Audio548552 Audio548552) {
		this$0 = Audio548552;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
