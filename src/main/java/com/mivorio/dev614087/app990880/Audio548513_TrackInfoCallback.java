package com.mivorio.dev614087.app990880;

final class Audio548513_TrackInfoCallback implements InfoCallback {

    Audio548513_TrackInfoCallback(Audio548513 audio548513, AudioItem audioitem) {

        outer = audio548513;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

        outer.removeDialog(3);
        outer.clearPendingItem();
        outer.infoTitle = item.title;
        // A null trackinfo gives empty fields, so values from a previously shown item do not carry
        // over.
        if (trackinfo != null) {

            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoComment = trackinfo.year;
        } else {


            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
        }

        // Details are always cleared. The description comes from the item, not from trackinfo.
        outer.infoDetails = "";
        outer.infoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingInfo = true;
        outer.clearMetadataTask();
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio548513 outer;

}
