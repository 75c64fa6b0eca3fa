package com.mivorio.dev614087.app990880;

final class Audio548427$18 implements Runnable {
    final Audio548427 outer;
    final AudioItem item;

    Audio548427$18(Audio548427 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    /**
     * Shows the info dialog with only the item's title and description, clearing every other
     * field.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio548427.access$5300(outer);
        Audio548427.access$5500(outer);
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoGenre = "";
        outer.infoDescription = this.item.description;
        Audio548427.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
