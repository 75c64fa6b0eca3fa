/*
 * Handles fetched track info for one item: it closes dialog 3, clears the activity's pending item
 * and task, fills the track fields from the item and the result, resets the scroll, then shows
 * dialog 2.
 */
package com.mivorio.dev614087.app990880;

final class Audio548521_TrackInfoCallback
  implements InfoCallback
{
  final Audio548521 activity;
  final AudioItem item;

  Audio548521_TrackInfoCallback(Audio548521 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier item do not remain.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // The scroll restarts at the top for each newly shown item.
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoShowing = true;
    this.activity.pendingTask = null;
    this.activity.showDialog(2);
  }
}
