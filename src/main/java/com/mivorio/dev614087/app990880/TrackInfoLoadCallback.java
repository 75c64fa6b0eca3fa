/*
 * ShoutcastMetadataTask callback: on success it passes the item and fetched info to the owner's
 * showTrackInfo, and on some errors it records the failing url in lastBadHtml.
 */
package com.mivorio.dev614087.app990880;

final class TrackInfoLoadCallback implements ShoutcastMetadataTask.LoadCallback {
	final Audio548529 owner;
	final AudioItem item;
	TrackInfoLoadCallback(Audio548529 owner,
	  AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the url; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = url;
		}
	}
}
