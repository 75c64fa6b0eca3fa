/*
 * Closes dialog 3, clears the outer pending item and metadata task, fills track info from the
 * item's title and description with artist, album, year and stream text empty, then shows dialog
 * 2.
 */
package com.mivorio.dev614087.app990880;

final class Audio548510_TrackInfoFallback implements Runnable {
	final Audio548510 outer;
	final AudioItem item;

	Audio548510_TrackInfoFallback(Audio548510 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearPendingItem();
		outer.clearMetadataTask();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.description = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
