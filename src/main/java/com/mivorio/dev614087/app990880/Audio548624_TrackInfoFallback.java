package com.mivorio.dev614087.app990880;

/**
 * Shows dialog 2 with only the title and description of the item, all other fields empty.
 */
final class Audio548624_TrackInfoFallback implements Runnable {
    final Audio548624 outer;
    final AudioItem item;

    Audio548624_TrackInfoFallback(final Audio548624 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first, so it and dialog 2 are never shown together.
        this.outer.removeDialog(3);
        Audio548624.clearPendingItem(this.outer);
        // Here the metadata task is cleared before the fields are filled, unlike the info callback;
        // resetTrackInfoScroll then puts the description back at its top.
        Audio548624.clearMetadataTask(this.outer);
        // Only title and description come from the item; every other field is emptied so no value
        // from a previous item remains.
        this.outer.infoTitle = this.item.title;
        this.outer.infoYear = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        Audio548624.resetTrackInfoScroll(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
