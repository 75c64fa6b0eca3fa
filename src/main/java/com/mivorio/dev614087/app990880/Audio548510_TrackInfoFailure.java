package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class Audio548510_TrackInfoFailure implements Runnable {
	final /* synthetic */ Audio548510 val$audio;

	Audio548510_TrackInfoFailure(Audio548510 audio) {
		val$audio = audio;
	}

	@Override
	public final void run() {
		val$audio.removeDialog(3);
		// Info lookup failed: dialog 3 is closed and a long toast is shown instead of the details
		// dialog.
		Toast.makeText(val$audio, R.string.unable_to_get_track_info, 1).show();
	}
}
