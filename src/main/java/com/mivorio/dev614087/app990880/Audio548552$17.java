package com.mivorio.dev614087.app990880;

final class Audio548552$17 implements InfoCallback {
	final /* synthetic */ Audio548552 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio548552$17(Audio548552 Audio548552, AudioItem audioItem) {
		this$0 = Audio548552;
		val$item = audioItem;
	}
	
	/**
	 * Fills the info fields from the track info, or blanks them when none arrived, then replaces
	 * dialog 3 with dialog 2.
	 */
	@Override
	public final void onInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio548552.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		} else {
			// Empty strings rather than null, so fields from an earlier item are not shown.
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audio548552.access$5100(this$0);
		this$0.showingInfo = true;
		Audio548552.access$5500(this$0);
		this$0.showDialog(2);
	}
}
