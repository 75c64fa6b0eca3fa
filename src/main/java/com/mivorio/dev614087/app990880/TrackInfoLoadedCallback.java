/*
 * Callback that fills the owner's track info fields from the item's title and description plus the
 * fetched artist, album and year, clears pending state, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev614087.app990880;

final class TrackInfoLoadedCallback implements InfoCallback {
	private final Audio548621 owner;

	private final AudioItem item;

	TrackInfoLoadedCallback(Audio548621 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);

		Audio548621.clearPendingItem(owner);
		owner.trackInfoTitle = item.title;

		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio548621.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio548621.clearLoadTask(owner);
		owner.showDialog(2);
	}
}
