package com.mivorio.dev614087.app990880;

final class Audio548552_TrackInfoCallback implements InfoCallback {
	final /* synthetic */ Audio548552 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio548552_TrackInfoCallback(Audio548552 Audio548552, AudioItem audioItem) {
		this$0 = Audio548552;
		val$item = audioItem;
	}
	
	/**
	 * Fills the info fields from the track info, or blanks them when none arrived, then replaces
	 * dialog 3 with dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings rather than null, so fields from an earlier item are not shown.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.metadataTask = null;
		this$0.showDialog(2);
	}
}
