/*
 * Receives a Shoutcast metadata load result for one item: success passes the stored item and the
 * info to the activity's showTrackInfo, while an error may store the url in lastBadHtml.
 */
package com.mivorio.dev614087.app990880;

final class Audio548521_ShoutcastInfoCallback
  implements ShoutcastMetadataTask.LoadCallback
{
  final Audio548521 activity;
  final AudioItem item;

  Audio548521_ShoutcastInfoCallback(Audio548521 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Keep the url for the -3 and -1 codes
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = url;
  }
}
