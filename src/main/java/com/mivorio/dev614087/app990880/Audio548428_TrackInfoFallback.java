/*
 * Shows a track's info when its tags cannot be read: it closes dialog 3 and clears trackInfoItem
 * and metadataTask. Title and description come from the item, while artist, album, year and stream
 * text are set empty. Dialog 2 then opens scrolled to the top.
 */
package com.mivorio.dev614087.app990880;

final class Audio548428_TrackInfoFallback implements Runnable {
    final Audio548428 owner;
    final AudioItem item;

    Audio548428_TrackInfoFallback(Audio548428 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoItem = null;
        this.owner.metadataTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
