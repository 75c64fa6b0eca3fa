package com.mivorio.dev614087.app990880;

/**
 * Forwards loaded track data to the screen and keeps the failed url for certain error codes.
 */
final class TrackInfoLoadListener implements ShoutcastMetadataTask.LoadCallback
{
  private final Audio548544 audio;
  private final AudioItem trackItem;
  
  TrackInfoLoadListener(Audio548544 audio, AudioItem trackItem)
  {
    this.audio = audio;
    this.trackItem = trackItem;
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    audio.showTrackInfo(trackItem, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 keep the url; every other error is dropped.
    if (errorCode == -3 || errorCode == -1)
    {
      audio.lastBadHtml = url;
    }
  }
}
