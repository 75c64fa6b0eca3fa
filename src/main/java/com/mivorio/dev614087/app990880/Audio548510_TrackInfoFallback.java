package com.mivorio.dev614087.app990880;

final class Audio548510_TrackInfoFallback implements Runnable {
	final /* synthetic */ Audio548510 val$audio;
	final /* synthetic */ AudioItem val$item;

	Audio548510_TrackInfoFallback(Audio548510 audio, AudioItem audioItem) {
		val$audio = audio;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only the item's own title and description, all fetched
		// fields cleared.
		val$audio.removeDialog(3);
		val$audio.clearPendingItem();
		val$audio.clearMetadataTask();
		val$audio.width = val$item.title;
		val$audio.album = "";
		val$audio.coverBitmap = "";
		val$audio.genre = "";
		val$audio.composer = "";
		val$audio.description = val$item.description;
		val$audio.resetTrackInfoScroll();
		val$audio.coverImageLoaded = true;
		val$audio.showDialog(2);
	}
}
