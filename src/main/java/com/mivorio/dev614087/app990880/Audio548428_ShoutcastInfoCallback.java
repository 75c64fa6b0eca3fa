package com.mivorio.dev614087.app990880;

final class Audio548428_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
    final Audio548428 owner;
    final AudioItem item;

    Audio548428_ShoutcastInfoCallback(Audio548428 audio548428, AudioItem audioItem) {
        this.owner = audio548428;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo track) {
        this.owner.showTrackInfoFor(this.item, track);
    }

    @Override
    public final void onError(String messageId, int messageThrowable) {
        // Only codes -3 and -1 keep the message on the owner; every other code is dropped without
        // changing lastBadHtml.
        if (messageThrowable == -3 || messageThrowable == -1) {
            this.owner.lastBadHtml = messageId;
        }
    }
}
