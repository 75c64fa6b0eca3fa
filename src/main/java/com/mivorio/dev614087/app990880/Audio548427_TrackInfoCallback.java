/*
 * Receives tag metadata for one AudioItem and closes dialog 3 on Audio548427. It fills the info
 * fields: title and description come from the item, and artist, album and year come from
 * trackInfo, or are empty strings when it is null. It then drops the pending item and task, resets
 * the scroll to the top and opens dialog 2.
 */
package com.mivorio.dev614087.app990880;

final class Audio548427_TrackInfoCallback implements InfoCallback {
    final Audio548427 outer;
    final AudioItem item;

    Audio548427_TrackInfoCallback(Audio548427 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The stream status text is always blanked, even when track info is present.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.metadataTask = null;
        outer.showDialog(2);
    }
}
