/*
 * Callback that receives the TrackInfo a metadata task has read.
 */
package com.mivorio.dev614087.app990880;

public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
