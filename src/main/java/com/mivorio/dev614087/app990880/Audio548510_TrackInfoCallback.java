package com.mivorio.dev614087.app990880;

/**
 * Callback for a track lookup. Title and description always come from the item given at
 * construction, not from the result.
 */
final class Audio548510_TrackInfoCallback implements InfoCallback {
	final Audio548510 outer;
	final AudioItem item;

	Audio548510_TrackInfoCallback(Audio548510 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 before showing dialog 2 with the track details.
		outer.removeDialog(3);
		outer.clearPendingItem();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, artist, album and year are reset to empty strings so no values
			// from the previous item remain.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This path never carries stream statistics, so the Shoutcast field is always blanked.
		outer.trackInfoShoutcast = "";
		outer.description = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearMetadataTask();
		outer.showDialog(2);
	}
}
