/*
 * Receives a TrackInfo for an item, removes dialog 3, fills the owner's track-info fields, clears
 * the shoutcast text and the metadata task, and shows dialog 2.
 */
package com.mivorio.dev614087.app990880;

final class TrackInfoResultCallback implements InfoCallback {
	final Audio548529 owner;
	final AudioItem item;

	TrackInfoResultCallback(Audio548529 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.metadataTask = null;
		owner.showDialog(2);

	}
}
