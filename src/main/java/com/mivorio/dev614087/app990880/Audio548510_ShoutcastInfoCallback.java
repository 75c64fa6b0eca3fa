package com.mivorio.dev614087.app990880;

/**
 * Passes one item's Shoutcast result to the activity. The item is fixed when the callback is
 * built.
 */
final class Audio548510_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
	final Audio548510 outer;
	final AudioItem item;

	Audio548510_ShoutcastInfoCallback(Audio548510 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the url; other codes are ignored without feedback.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = url;
		}
	}
}
