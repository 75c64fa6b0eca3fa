package com.mivorio.dev614087.app990880;

final class Audio548427$17 implements TrackInfoCallback {
    final Audio548427 outer;
    final AudioItem item;

    Audio548427$17(Audio548427 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before the info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Audio548427.access$5300(outer);
        outer.infoTitle = this.item.title;
        // With no track info, the artist, album and year are set to empty strings so values from
        // an earlier track are not shown.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The genre is always blanked, even when track info is present.
        outer.infoGenre = "";
        outer.infoDescription = this.item.description;
        Audio548427.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio548427.access$5500(outer);
        outer.showDialog(2);
    }
}
