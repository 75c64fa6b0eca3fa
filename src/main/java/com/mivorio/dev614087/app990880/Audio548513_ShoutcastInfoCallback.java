/*
 * Receives the result of a Shoutcast metadata load for one item: a successful load forwards that
 * item and the loaded info to the outer object's showTrackInfo, and an error may record the url.
 */
package com.mivorio.dev614087.app990880;

final class Audio548513_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {

    Audio548513_ShoutcastInfoCallback(Audio548513 audio, AudioItem audioItem) {

        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {

        // The info is shown for the item this callback was built with.
        outer.showTrackInfo(item, info);
    }

    /**
     * Only codes -3 and -1 record the url. Every other error code is ignored.
     */
    @Override
    public final void onError(String url, int code) {

        if (code == -3 || code == -1) {

            outer.lastBadHtml = url;
        }
    }

    final AudioItem item;
    final Audio548513 outer;

}
