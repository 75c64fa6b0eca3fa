package com.mivorio.dev614087.app990880;

/**
 * Load callback that forwards stream info for the captured AudioItem to the owning Audio548552.
 */
final class Audio548552_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
	
	final /* synthetic */ Audio548552 this$0;
	final /* synthetic */ AudioItem val$ai;
	
	Audio548552_ShoutcastInfoCallback(Audio548552 Audio548552, AudioItem AudioItem) {
		this$0 = Audio548552;
		val$ai = AudioItem;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		this$0.showTrackInfo(val$ai, shoutcastInfo);
	}
	
	@Override
	public final void onError(String str, int i) {
		// Only error codes -3 and -1 keep their message; other codes are ignored.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = str;
		}
	}
}
