package com.mivorio.dev614087.app990880;

/**
 * Shows the same info dialog as the track-info callback, but with only the item's title and
 * description, and all track fields empty.
 */
final class Audio548513_TrackInfoFallback implements Runnable {

    Audio548513_TrackInfoFallback(Audio548513 audio, AudioItem audioItem) {

        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {

        // As in the failure path, dialog 3 is removed first so that it does not stay under dialog
        // 2.
        outer.removeDialog(3);
        // The same helper calls as the callback, but clearMetadataTask runs before the fields are filled
        // in here.
        outer.clearPendingItem();
        outer.clearMetadataTask();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoDetails = "";
        outer.infoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingInfo = true;
        // All six info fields are overwritten above, so nothing from an earlier item remains when
        // dialog 2 opens.
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio548513 outer;

}
