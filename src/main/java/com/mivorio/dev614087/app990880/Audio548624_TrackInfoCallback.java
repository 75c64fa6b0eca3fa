package com.mivorio.dev614087.app990880;

/**
 * Fills the track info fields from the result and shows dialog 2 in place of dialog 3.
 */
final class Audio548624_TrackInfoCallback implements InfoCallback {
    final Audio548624 this$0;
    final AudioItem val$item;

    Audio548624_TrackInfoCallback(final Audio548624 audio548624, final AudioItem audioItem) {
        this.this$0 = audio548624;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it and dialog 2 are never shown together.
        this.this$0.removeDialog(3);
        Audio548624.clearTrackInfo(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.year;
        }
        else {
            final Audio548624 this$0 = this.this$0;
            this.this$0.infoGenre = "";
            this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio548624.updateTrackInfoViews(this.this$0);
        this.this$0.showTrackInfo = true;
        Audio548624.prepareTrackDialog(this.this$0);
        // The fields are set and the views updated before the dialog is shown, so it opens with
        // current values.
        this.this$0.showDialog(2);
    }
}
