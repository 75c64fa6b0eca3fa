/*
 * Shoutcast metadata listener: a successful load hands the item and info to
 * Audio548621.showTrackInfo, while an error only records the url in the owner's lastBadHtml and
 * displays nothing.
 */
package com.mivorio.dev614087.app990880;

final class TrackInfoStreamListener implements ShoutcastMetadataTask.LoadCallback {
	private final Audio548621 owner;

	private final AudioItem item;

	TrackInfoStreamListener(Audio548621 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		Audio548621.showTrackInfo(owner, item, info);
	}

	@Override
	public final void onError(String url, int reason) {
		// Only reasons -3 and -1 keep the url; other errors leave lastBadHtml unchanged.
		if ((reason == -3) || (reason == -1)) {
			owner.lastBadHtml = url;
		}
	}
}
