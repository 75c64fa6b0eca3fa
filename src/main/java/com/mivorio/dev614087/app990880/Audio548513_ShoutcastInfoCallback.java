package com.mivorio.dev614087.app990880;

/**
 * Forwards a loaded ShoutcastInfo for the given item to Audio548513.
 */
final class Audio548513_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {

    Audio548513_ShoutcastInfoCallback(Audio548513 audio548513, AudioItem audioitem) {

        outer = audio548513;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {

        outer.showTrackInfo(item, shoutcastinfo);
    }

    /**
     * Only codes -3 and -1 record the message. Every other error code is ignored.
     */
    @Override
    public final void onError(String message, int code) {

        if (code == -3 || code == -1) {

            outer.lastErrorMessage = message;
        }
    }

    final AudioItem item;
    final Audio548513 outer;

}
