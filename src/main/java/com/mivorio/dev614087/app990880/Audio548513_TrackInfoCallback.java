package com.mivorio.dev614087.app990880;

/**
 * Fills the outer info fields from a TrackInfo and opens dialog 2. The fallback class fills the
 * same fields but leaves the track values empty.
 */
final class Audio548513_TrackInfoCallback implements InfoCallback {

    Audio548513_TrackInfoCallback(Audio548513 audio, AudioItem audioItem) {

        outer = audio;
        item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);
        outer.clearPendingItem();
        outer.infoTitle = item.title;
        // A null trackInfo gives empty fields, so values from a previously shown item do not carry
        // over.
        if (trackInfo != null) {

            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {


            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        // Details are always cleared. The description comes from the item, not from trackInfo.
        outer.infoDetails = "";
        outer.infoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingInfo = true;
        outer.clearMetadataTask();
        // Every info field is assigned before dialog 2 is shown, so it sees this item's values
        // rather than an earlier item's.
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio548513 outer;

}
