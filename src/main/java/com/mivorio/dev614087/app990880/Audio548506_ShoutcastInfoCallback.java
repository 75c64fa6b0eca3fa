package com.mivorio.dev614087.app990880;

final class Audio548506_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
    final Audio548506 owner;
    final AudioItem item;

    Audio548506_ShoutcastInfoCallback(Audio548506 audio548506, AudioItem audioItem) {
        this.owner = audio548506;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo track) {
        this.owner.showTrackInfoFor(this.item, track);
    }

    @Override
    public final void onError(String messageId, int messageThrowable) {
        // Only codes -3 and -1 keep the message on the owner; every other code is dropped without
        // changing loadMessage.
        if (messageThrowable == -3 || messageThrowable == -1) {
            this.owner.loadMessage = messageId;
        }
    }
}
