package com.mivorio.dev614087.app990880;

/**
 * Ties one item to a Shoutcast metadata load, so the result is shown for the item the load was
 * started for.
 */
final class Audio548506_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
    final Audio548506 owner;
    final AudioItem item;

    Audio548506_ShoutcastInfoCallback(Audio548506 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        this.owner.showTrackInfoFor(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url on the owner; every other code is dropped without
        // changing lastBadHtml.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
