/*
 * Turns a track info result for one AudioItem into the track-info dialog state of the outer
 * Audio548624. It removes dialog 3 and clears the pending item. It then copies title and
 * description from the item, and artist, album and year from the result. Finally it clears the
 * metadata task and shows dialog 2.
 */
package com.mivorio.dev614087.app990880;

final class Audio548624_TrackInfoCallback implements InfoCallback {
    final Audio548624 outer;
    final AudioItem item;

    Audio548624_TrackInfoCallback(final Audio548624 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio548624.clearPendingItem(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result is not treated as a failure: the dialog still opens, with empty artist,
        // album and year.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else {
            this.outer.infoYear = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        // Blanked on every call so a value left by an earlier stream does not show in this dialog.
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        Audio548624.resetTrackInfoScroll(this.outer);
        this.outer.showTrackInfo = true;
        Audio548624.clearMetadataTask(this.outer);
        // The fields are set and the scroll reset before the dialog is shown, so it opens with
        // current values.
        this.outer.showDialog(2);
    }
}
