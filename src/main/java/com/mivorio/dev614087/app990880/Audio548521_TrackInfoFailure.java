package com.mivorio.dev614087.app990880;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched. Unlike the fallback, it changes no fields and opens no
 * dialog.
 */
final class Audio548521_TrackInfoFailure
  implements Runnable
{
  final Audio548521 activity;

  Audio548521_TrackInfoFailure(Audio548521 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The toast shows for the long duration; dialog 3 is closed first so that it does not stay
    // on screen.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
