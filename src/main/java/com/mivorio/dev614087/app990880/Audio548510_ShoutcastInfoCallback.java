package com.mivorio.dev614087.app990880;

final class Audio548510_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
	final /* synthetic */ Audio548510 val$audio;
	final /* synthetic */ AudioItem val$item;

	Audio548510_ShoutcastInfoCallback(Audio548510 audio, AudioItem audioItem) {
		val$audio = audio;
		val$item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		val$audio.showTrackInfo(val$item, shoutcastInfo);
	}

	@Override
	public final void onError(String str, int i) {
		// Only error codes -3 and -1 keep the message; other codes are ignored without feedback.
		if (i == -3 || i == -1) {
			val$audio.errorMessage = str;
		}
	}
}
