/*
 * Fills the screen's track info fields from a fetched TrackInfo and opens dialog 2. Title and
 * description always come from the track; artist, album and year come from info. A null info sets
 * those three to empty strings, so values from an earlier track do not remain. Dialog 3 is closed
 * first and dialog 2 is opened last.
 */
package com.mivorio.dev614087.app990880;

final class TrackInfoReadyCallback implements InfoCallback
{
  private final Audio548544 audio;
  private final AudioItem track;

  TrackInfoReadyCallback(Audio548544 audio, AudioItem track)
  {
    this.audio = audio;
    this.track = track;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(3);
    audio.pendingItem = null;
    audio.trackInfoTitle = track.title;
      if (info != null)
      {
        audio.trackInfoArtist = info.artist;
        audio.trackInfoAlbum = info.album;
        audio.trackInfoYear = info.year;
      }
      else
      {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = track.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.loadTask = null;
      audio.showDialog(2);
  }
}
