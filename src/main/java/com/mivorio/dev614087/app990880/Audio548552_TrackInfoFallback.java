package com.mivorio.dev614087.app990880;

final class Audio548552_TrackInfoFallback implements Runnable {
	
	final /* synthetic */ Audio548552 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio548552_TrackInfoFallback(Audio548552 Audio548552, AudioItem audioItem) {
		this$0 = Audio548552;
		val$item = audioItem;
	}
	
	/**
	 * Fallback that shows only the item's own title and description, with every other info field
	 * cleared.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.pendingItem = null;
		this$0.metadataTask = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
