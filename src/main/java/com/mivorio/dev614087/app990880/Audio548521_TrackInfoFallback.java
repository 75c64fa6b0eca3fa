/*
 * Shows track info when no result is available: it closes dialog 3, clears the pending item and
 * task, and shows dialog 2 with only the item's title and description, all other fields blank and
 * the scroll at zero.
 */
package com.mivorio.dev614087.app990880;

final class Audio548521_TrackInfoFallback
  implements Runnable
{
  final Audio548521 activity;
  final AudioItem item;

  Audio548521_TrackInfoFallback(Audio548521 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    this.activity.pendingTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
