package com.mivorio.dev614087.app990880;

final class Audio548427_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
    final Audio548427 outer;
    final AudioItem item;

    Audio548427_ShoutcastInfoCallback(Audio548427 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo loadedTrack) {
        outer.showTrackInfo(item, loadedTrack);
    }

    @Override
    public final void onError(String string, int etl) {
        // Only error codes -3 and -1 record the message; every other code is ignored.
        if (etl != -3 && etl != -1) return;
        outer.lastBadHtml = string;
    }
}
