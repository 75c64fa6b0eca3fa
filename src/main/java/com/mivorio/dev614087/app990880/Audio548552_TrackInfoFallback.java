/*
 * Runnable that opens dialog 2 for one AudioItem with only its title and description, clearing the
 * outer object's pending item and task first.
 */
package com.mivorio.dev614087.app990880;

final class Audio548552_TrackInfoFallback implements Runnable {
	
	final Audio548552 outer;
	final AudioItem item;
	
	Audio548552_TrackInfoFallback(Audio548552 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.metadataTask = null;
		// Artist, album, year and Shoutcast fields are set empty so no values left from an earlier
		// lookup remain.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
