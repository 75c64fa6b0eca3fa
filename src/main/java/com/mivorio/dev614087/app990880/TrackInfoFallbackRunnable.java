/*
 * Runnable that removes dialog 3, clears the pending item and metadata task, fills the track-info
 * fields with only the item's title and description, and shows dialog 2.
 */
package com.mivorio.dev614087.app990880;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio548529 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio548529 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run() {
                owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll resets to the top so the new info is not shown at an old offset.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
