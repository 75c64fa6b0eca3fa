/*
 * Copies a finished metadata lookup for one AudioItem into the owner's info fields and opens the
 * owner's dialog 2. It first removes dialog 3 and clears the pending item. A null TrackInfo leaves
 * artist, album and year as empty strings. Title and description always come from the item, and
 * infoShoutcast is always cleared.
 */
package com.mivorio.dev614087.app990880;

final class Audio548506_TrackInfoCallback implements InfoCallback {
    final Audio548506 owner;
    final AudioItem item;

    Audio548506_TrackInfoCallback(Audio548506 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearPendingItem();
        this.owner.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        // showingTrackInfo is set only after every info field is filled, right before the dialog is
        // shown.
        this.owner.showingTrackInfo = true;
        this.owner.clearMetadataTask();
        this.owner.showDialog(2);
    }
}
