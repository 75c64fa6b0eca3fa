/*
 * Receives a ShoutcastMetadataTask result for one AudioItem: success passes the info to
 * outer.showTrackInfo, while an error with code -3 or -1 records the url in outer.lastBadHtml.
 */
package com.mivorio.dev614087.app990880;

final class Audio548552_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
	
	final Audio548552 outer;
	final AudioItem item;
	
	Audio548552_ShoutcastInfoCallback(Audio548552 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep their url; other codes are ignored.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = url;
		}
	}
}
