/*
 * Runnable that removes the owner's dialog 3 and clears its pending item and metadata task. It
 * then fills the info fields from the item alone, leaving artist, album, year and infoShoutcast
 * empty, and finally resets the scroll and shows dialog 2.
 */
package com.mivorio.dev614087.app990880;

final class Audio548506_TrackInfoFallback implements Runnable {
    final Audio548506 owner;
    final AudioItem item;

    Audio548506_TrackInfoFallback(Audio548506 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearPendingItem();
        this.owner.clearMetadataTask();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
