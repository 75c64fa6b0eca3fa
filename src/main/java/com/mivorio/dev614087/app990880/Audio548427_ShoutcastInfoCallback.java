/*
 * Forwards a ShoutcastMetadataTask result to an Audio548427 activity. Loaded info goes to
 * showTrackInfo for the stored item, and some failures store the url in lastBadHtml.
 */
package com.mivorio.dev614087.app990880;

final class Audio548427_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
    final Audio548427 outer;
    final AudioItem item;

    Audio548427_ShoutcastInfoCallback(Audio548427 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 record the url; every other code is ignored.
        if (code != -3 && code != -1) return;
        outer.lastBadHtml = url;
    }
}
