/*
 * Opens dialog 2 using only the track's own title and description, with artist, album, year and
 * Shoutcast text blanked and scrolling reset to the top. It first closes dialog 3 and clears the
 * pending item and load task, and opens dialog 2 only after every field is set.
 */
package com.mivorio.dev614087.app990880;

final class TrackInfoFallbackTask implements Runnable
{
  private final Audio548544 audio;
  private final AudioItem track;
  
  TrackInfoFallbackTask(Audio548544 audio, AudioItem track)
  {
    this.audio = audio;
    this.track = track;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.pendingItem = null;
    // Unlike TrackInfoReadyCallback, this clears loadTask before the fields are assigned.
    audio.loadTask = null;
    audio.trackInfoTitle = track.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = track.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
  }
}
