package com.mivorio.dev614087.app990880;

final class TrackInfoStreamListener implements ShoutcastMetadataTask.LoadCallback {
	private final Audio548621 owner;

	private final AudioItem item;

	TrackInfoStreamListener(Audio548621 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo track) {
		Audio548621.showTrackInfo(owner, item, track);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the returned HTML; other errors leave lastBadHtml unchanged.
		if ((reason == -3) || (reason == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
