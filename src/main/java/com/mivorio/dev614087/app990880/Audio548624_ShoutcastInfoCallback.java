/*
 * Hands the result of a ShoutcastMetadataTask load for one AudioItem back to its Audio548624. A
 * loaded ShoutcastInfo goes to applyShoutcastInfo together with the item, and an error can at most
 * set lastBadHtml on the outer screen.
 */
package com.mivorio.dev614087.app990880;

final class Audio548624_ShoutcastInfoCallback implements ShoutcastMetadataTask.LoadCallback {
    final Audio548624 outer;
    final AudioItem item;

    Audio548624_ShoutcastInfoCallback(final Audio548624 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo info) {
        Audio548624.applyShoutcastInfo(this.outer, this.item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 record the url; other error codes are ignored silently.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = url;
        }
    }
}
