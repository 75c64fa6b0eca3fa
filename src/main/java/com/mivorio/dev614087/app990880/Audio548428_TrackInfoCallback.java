/*
 * Receives tag metadata for one AudioItem on behalf of Audio548428 and closes dialog 3. It clears
 * trackInfoItem and takes the title and description from the item. Artist, album and year come
 * from trackInfo, or become empty strings when trackInfo is null. It then resets the scroll
 * offset, drops the metadataTask reference and opens dialog 2.
 */
package com.mivorio.dev614087.app990880;

final class Audio548428_TrackInfoCallback implements InfoCallback {
    final Audio548428 owner;
    final AudioItem item;

    Audio548428_TrackInfoCallback(Audio548428 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // showingTrackInfo is set only after every info field is filled, right before the dialog is
        // shown.
        this.owner.showingTrackInfo = true;
        this.owner.metadataTask = null;
        this.owner.showDialog(2);
    }
}
