/*
 * Turns loaded metadata for one AudioItem into the outer object's track-info fields, clears the
 * pending item and task, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev614087.app990880;

final class Audio548552_TrackInfoCallback implements InfoCallback {
	final Audio548552 outer;
	final AudioItem item;
	
	Audio548552_TrackInfoCallback(Audio548552 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still opens dialog 2, just with empty artist, album and year.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.metadataTask = null;
		outer.showDialog(2);
	}
}
