package com.mivorio.dev614087.app990880;

/**
 * Load callback for the stream info of one item; the item is captured when the callback is
 * created.
 */
final class Audio548624_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
    final Audio548624 this$0;
    final AudioItem val$item;

    Audio548624_ShoutcastInfoCallback(final Audio548624 audio548624, final AudioItem audioItem) {
        this.this$0 = audio548624;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        Audio548624.applyShoutcastInfo(this.this$0, this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 record the message; other error codes are ignored silently.
        if (code == -3 || code == -1) {
            this.this$0.lastErrorMessage = message;
        }
    }
}
