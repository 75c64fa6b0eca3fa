package com.mivorio.dev614087.app990880;

final class Audio548428$18 implements Runnable {
    final Audio548428 owner;
    final AudioItem item;

    Audio548428$18(Audio548428 audio548428, AudioItem audioItem) {
        this.owner = audio548428;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This path fills only the item's title and description, leaving the other fields blank,
        // then shows dialog 2 as the track-info callback does.
        this.owner.removeDialog(3);
        Audio548428.access$5300(this.owner);
        Audio548428.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audio548428.access$5100(this.owner);
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}
