package com.mivorio.dev614087.app990880;

final class Audio548510_TrackInfoCallback implements InfoCallback {
	final /* synthetic */ Audio548510 val$audio;
	final /* synthetic */ AudioItem val$item;

	Audio548510_TrackInfoCallback(Audio548510 audio, AudioItem audioItem) {
		val$audio = audio;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 before showing dialog 2 with the track details.
		val$audio.removeDialog(3);
		val$audio.clearPendingItem();
		val$audio.width = val$item.title;
		if (trackInfo != null) {
			val$audio.album = trackInfo.artist;
			val$audio.coverBitmap = trackInfo.album;
			val$audio.genre = trackInfo.year;
		} else {
			// With no track info, album, cover and genre are reset to empty strings so no values
			// from the previous item remain.
			val$audio.album = "";
			val$audio.coverBitmap = "";
			val$audio.genre = "";
		}
		val$audio.composer = "";
		val$audio.description = val$item.description;
		val$audio.resetTrackInfoScroll();
		val$audio.coverImageLoaded = true;
		val$audio.clearMetadataTask();
		val$audio.showDialog(2);
	}
}
