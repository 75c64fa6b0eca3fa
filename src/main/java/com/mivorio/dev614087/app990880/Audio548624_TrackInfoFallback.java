package com.mivorio.dev614087.app990880;

/**
 * Shows dialog 2 with only the title and description of the item, all other fields empty.
 */
final class Audio548624_TrackInfoFallback implements Runnable {
    final Audio548624 this$0;
    final AudioItem val$item;

    Audio548624_TrackInfoFallback(final Audio548624 audio548624, final AudioItem audioItem) {
        this.this$0 = audio548624;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio548624.clearTrackInfo(this.this$0);
        // Here the dialog is prepared before the fields are filled, unlike the info callback;
        // updateTrackInfoViews then applies the new values.
        Audio548624.prepareTrackDialog(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoGenre = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio548624.updateTrackInfoViews(this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
