package com.mivorio.dev614087.app990880;

final class Audio548552$18 implements Runnable {
	
	final /* synthetic */ Audio548552 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio548552$18(Audio548552 Audio548552, AudioItem audioItem) {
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
		Audio548552.access$5300(this$0);
		Audio548552.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audio548552.access$5100(this$0);
		this$0.showingInfo = true;
		this$0.showDialog(2);
	}
}
