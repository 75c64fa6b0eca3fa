/*
 * Runs when track info could not be fetched: it closes dialog 3 and shows a long toast saying the
 * info is unavailable.
 */
package com.mivorio.dev614087.app990880;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
  private final Audio548544 audio;
  
  TrackInfoFailureRunnable(Audio548544 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
