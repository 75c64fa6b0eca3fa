/*
 * Runnable that shows track info from the item alone: it clears the owner's pending item and load
 * task, blanks artist, album, year and shoutcast fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev614087.app990880;

final class TrackInfoDefaultTask implements Runnable {
	private final Audio548621 owner;

	private final AudioItem item;

	TrackInfoDefaultTask(Audio548621 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio548621.clearPendingItem(owner);

		Audio548621.clearLoadTask(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio548621.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
