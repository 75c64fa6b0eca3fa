/*
 * Shows a track's info without tags: it closes dialog 3, drops the pending item and task, and
 * fills title and description from the item. Artist, album, year and stream text are set empty,
 * and dialog 2 opens scrolled to the top.
 */
package com.mivorio.dev614087.app990880;

final class Audio548427_TrackInfoFallback implements Runnable {
    final Audio548427 outer;
    final AudioItem item;

    Audio548427_TrackInfoFallback(Audio548427 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTrackItem = null;
        outer.metadataTask = null;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
